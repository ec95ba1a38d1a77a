package app.text;

/**
 * A rectangle by specifying its upper-left corner, width, and height.
 * <p>
 * This class represents a rectangle with integer coordinates.
 * 
 */
public final class Rect {
	/** origin x coordinate */
	public int x;

	/** origin y coordinate */
	public int y;

	/** width of the rectangle */
	public int w;

	/** Height of the rectangle */
	public int h;
	
	/**
	 * Create an empty frame rect
	 */
	public Rect() {
		
	}
	
	public Rect(int x_, int y_, int w_, int h_) {
		set(x_, y_, w_, h_);
	}
	
    public Rect(Rect src) {
        this(src.x, src.y, src.w, src.h);
    }

	/**
	 * Set the coordinates, width and height of this rectangle
	 * 
	 * @param x_ x coordinate
	 * @param y_ y coordinate
	 * @param w_ width
	 * @param h_ height
	 */
	public void set(int x_, int y_, int w_, int h_) {
		x = x_;
		y = y_;
		w = w_;
		h = h_;
	}
	
	/**
	 * 拷贝另一个矩形的属性 / copy another rectangle’s properties
	 *
	 * @param rect 待拷矩形框对象 / another rectangle to be copied
	 */
	public void copyFrom(Rect rect) {
		set(rect.x, rect.y, rect.w, rect.h);
	}
	
	/**
	 * 移动矩形框 / the function is used to move the rectangle
	 * 
	 * @param dx 水平移动距离 / horizontal movement distance
	 * @param dy 垂直移动距离 / vertical movement distance
	 */
	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}
	
	/**
	 * 点(x,y)是否在矩形区域内 / judge wherether the point (x,y) is in field
	 * 
	 * @param x x坐标 / x coordinate
	 * @param y y坐标 / y coordinate
	 * @return 如果点在矩形区域内，返回true；否则，返回false / return true if
	 * the point is in the rectangle;else return false
	 */
	public boolean containsPoint(int x, int y) {
		// Edges are inclusive on both sides, so the point (x + w, y + h) counts as inside.
		if (x < this.x || x > this.x + w || y < this.y || y > this.y + h)
			return false;

		return true;
	}

	/**
	 * 与另一个矩形框是否有重叠 / whether have intersection with another rectangle or not
	 *
	 * @param rect 另一个矩形框对象 / another rectangle
	 * @return true 相交；false 不相交 / true if intersects, otherwise false
	 */
	public boolean intersects(Rect rect) {
		// Rects that only share an edge count as intersecting, the same as containsPoint.
		if (rect.y + rect.h < y || rect.y > y + h || rect.x + rect.w < x
				|| rect.x > x + w)
			return false;
		return true;
	}
	
	/**
	 * 区域旋转或镜像 / Flip or rotate the field
	 * 
	 * @param transform 变换类型 0-7，其他值不改变区域 / transform type 0-7, other values leave the field unchanged
	 */
	public void transform(int transform) {
		int nx = 0, ny = 0;
		int nw = w, nh = h;
		
		switch (transform) {
		case 0:
			nx = x;
			ny = y;
			nw = w;
			nh = h;
			break;
		case 1:
			nx = x;
			// Flips mirror the rect about the axis through the origin: the far edge -(y + h)
			// becomes the new y.
			ny = -(h + y);
			nw = w;
			nh = h;
			break;
		case 2:
			nx = -(w + x);
			ny = y;
			nw = w;
			nh = h;
			break;
		case 3:
			nx = -(w + x);
			ny = -(h + y);
			nw = w;
			nh = h;
			break;
		case 4:
			// Cases 4 to 7 swap the axes, so width and height trade places as well.
			nx = y;
			ny = x;
			nw = h;
			nh = w;
			break;
		case 5:
			nx = -(h + y);
			ny = x;
			nw = h;
			nh = w;
			break;
		case 6:
			nx = y;
			ny = -(w + x);
			nw = h;
			nh = w;
			break;
		case 7:
			nx = -(h + y);
			ny = -(w + x);
			nw = h;
			nh = w;
			break;
		// Unknown transform values return early and leave the rect unchanged.
		default:
			return;
		}
		
		set(nx, ny, nw, nh);
	}
	
	/**
	 * 得到矩形中点的 x 坐标 / get the center x-axis coordinate of the rectangle
	 * 
	 * @return 矩形中点的 x 坐标 / the center x-axis coordinate of the rectangle
	 */
	public int centerX() {
		return x + (w >> 1);
	}
	
	/**
	 * 得到矩形中点的 y 坐标 / get the center y-axis coordinate of the rectangle
	 * 
	 * @return 矩形中点的 y 坐标 / the center y-axis coordinate of the rectangle
	 */
	public int centerY() {
		return y + (h >> 1);
	}
}
