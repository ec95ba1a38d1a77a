package game.shop;

import app.text.Rect;
import app.text.ResourceLoader;

import game.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 购买对话框 
 * Asks the user to confirm a purchase in two steps, then starts a
 * separate thread.
 * <p>
 * <li> State 1: show the query text
 * <li> State 2: show the second query text
 * <li> State 3: display the "请等待……" message and start the thread
 * <li> State 4: show the completed text
 * <li> State 5: display an error text with a retry button
 */
public abstract class DialogBox implements Runnable
{
	// flags
	private byte state;
	// record name
	protected String recordName;
	// bounds
	private int width,height;
	// is button swapped
	private boolean yesOnLeft;
	// text box 
	// text lines
	private String lines[];
	// vertical offset
	private int textY;
	// text pixel height
	private int textHeight;
	// text area and its clip area
	private Rect textArea,buttonArea;
	// is scrolling text
	private boolean scrollable;
	//query/second query/success/fail text
	protected String promptText,confirmText,finishText,cancelText;
	// flag if it's ok
	private boolean confirmed;
	
	/**
	 * 创建对话框,输入尺寸
	 * @param   width    App screen width
	 * @param   height   App screen height
	 * @param   align    Align position(left/right)
	 */
	public void setBounds(int width, int height, boolean align)
	{
		this.width = width;
		this.height = height;
		this.yesOnLeft = align;
		// Must run before show, because setText wraps into the textArea built here.
		layoutText();
	}
	
	public void show()
	{
		setState((byte)1);
	}
	
	/**
	 * The text is replaced before state is assigned. Each text must be non-null when its state is
	 * entered, since wrapText calls text.length().
	 */
	protected void setState(byte state)
	{
		switch (state)
		{
		case 1:
			setText(promptText);
			break;
		case 2:
			setText(confirmText);
			break;
		case 3:
			setText("请等待……");
			break;
		case 4:
			setText(finishText);
			break;
		case 5:
			setText(cancelText);
			break;
		}
		this.state = state;
	}
	
	public void update()
	{
		switch (state)
		{
		// room for a query
		case 1:
			// handleKeys runs first so scrolling works in every state that waits for input. State
			// 3 reads no keys; only finish moves it on.
			handleKeys();
			if (GameCanvas.isOkPressed())
			{
				setState((byte)2);
			}
			else if (GameCanvas.isCancelPressed())
			{
				// Cancel hands over to ShopCatalog but leaves the state at 1.
				stopSound();
			}
			break;
		// 2nd query
		case 2:
			handleKeys();
			if (GameCanvas.isOkPressed())
			{
				setState((byte)3) ;
				startThread();
			}
			else if (GameCanvas.isCancelPressed())
			{
				setState((byte)1) ;
			}
			break;
		// complete
		case 4:
			handleKeys();
			if (GameCanvas.isOkPressed())
			{
				playSound();
			}
			break;
		// error
		case 5:
			handleKeys();
			if (GameCanvas.isOkPressed())
			{
				// Retry restarts the thread from the waiting state, the same as confirming in
				// state 2.
				setState((byte)3);
				startThread();
			}
			else if (GameCanvas.isCancelPressed())
			{
				stopSound();
			}
			break;
		}
	}

	/**
	 * 显示当前状态
	 */
	public void paint(Graphics g)
	{
		ResourceLoader.clearScreen(g);
		switch (state)
		{
		case 1:
		case 2:
			drawText(g,Graphics.TOP|Graphics.LEFT);
			drawButton(g,(byte)7,(byte)1);
			drawButton(g,(byte)5,(byte)2);
			break;
		case 3:
			drawText(g,Graphics.TOP|Graphics.HCENTER);
			break;
		case 4:
			drawText(g,Graphics.TOP|Graphics.HCENTER);
			drawButton(g,(byte)1,(byte)1);
			break;
		case 5:
			drawText(g,Graphics.TOP|Graphics.HCENTER);
			drawButton(g,(byte)6,(byte)1);
			drawButton(g,(byte)2,(byte)2);
			break;
		}
	}
	/**
	 * 绘制按钮
 	 */
	private void drawButton(Graphics g, byte button, byte align)
	{
		String prompt;
		int x, y, anchor;
		switch (align)
		{
		// Slots 1 and 2 sit in opposite bottom corners, 2 px in. yesOnLeft puts slot 1 on the
		// right.
		case 1:
			if (yesOnLeft)
			{
				x = width-2;
				anchor = Graphics.RIGHT|Graphics.BOTTOM;
			}
			else
			{
				x = 2;
				anchor = Graphics.LEFT|Graphics.BOTTOM;
			}
			break;
		case 2:
			if (yesOnLeft)
			{
				x = 2;
				anchor = Graphics.LEFT|Graphics.BOTTOM;
			}
			else
			{
				x = width-2;
				anchor = Graphics.RIGHT|Graphics.BOTTOM;
			}
			break;
		default:
			// unexpected buttons
			return;
		}
		// button position
		y = height - 2;
		// button text
		switch(button)
		{
		case 2:
			prompt = "取消";
			break;
		case 1:
			prompt = "确定";
			break;
		case 3:
			prompt = "是";
			break;
		case 4:
			prompt = "否";
			break;
		case 5:
			prompt = "返回";
			break;
		case 6:
			prompt = "重试";
			break;
		case 7:
			prompt = "确认";
			break;
		default:
			// unexpected push
			return;
		}
		g.setColor(0xFFD700);
		g.drawString(prompt, x, y, anchor);
	}
	
	// text area above the buttons at the bottom
	private void layoutText()
	{
		Font font = ResourceLoader.getFont();
		final int space = 5;
		int x, y, w, h;
		x=y=space;
		w=width-2*space;
		// E.g. 176x208 with a 16 px font gives textArea (5,5,166,183), since 3*5/2 is 7 in integer
		// math. The clip rect is (0,4,176,184).
		h=height-(font.getHeight()+2)-3*space/2;
		textArea=new Rect(x,y,w,h);
		y=textArea.y-1;
		buttonArea=new Rect(0,y,width,h+1);
	}
	// put some text lines to textbox
	private void setText(String text)
	{
		// Height is n lines plus 2 px gaps between them: 3 lines of a 16 px font give 52, the same
		// as computeLineHeight(16,2,3).
		Font font=ResourceLoader.getFont();
		// text box line height
		lines=wrapText(text,textArea.w,font,0);
		// re-calculate text height
		textHeight=(font.getHeight()+2)*(lines.length)-2;
		// reset scroll position and enable scrolling if it needs
		scrollable = scrollToEnd();
	}
	// text breaking realization
	private static String[] wrapText(String text, int maxWidth, Font font,int cx)
	{
		// maxWidth must be above 0, since it divides the text width for the initial Vector
		// capacity. cx is extra spacing added after each character.
		int width=0,chunkStart=0,pos=0,textLen=text.length();
		String chunk=null;
		Vector lines=new Vector(font.stringWidth(text)/maxWidth,4);
		while(pos<textLen)
		{
			// find # of chars that can be drawn within width
			while(pos<textLen)
			{
				char c=text.charAt(pos);
				if(c=='\n')break;
				int charWidth=font.charWidth(c);
				if(width+charWidth>maxWidth)break;
				width+=charWidth+cx;
				pos++;
			}
			// keep the breaking char for the next line unless it is '\n'
			boolean linebreak=false;
			// A '\n' is consumed; any other char that overflowed becomes the first char of the
			// next line. "ab\ncd" gives "ab","cd", a trailing '\n' adds no line, "\n\n" gives two
			// empty lines, and empty text gives none.
			if(pos<textLen)
			{
				char c=text.charAt(pos);
				switch(c)
				{
				case '\n':
					break;
				default:
					linebreak=true;
				}
			}
			chunk=(pos>chunkStart)?text.substring(chunkStart,pos):"";
			lines.addElement(chunk);
			chunkStart=++pos;
			if(linebreak)
			{
				chunkStart--; pos--;
			}
			width=0;
		}
		int numLines=lines.size();
		// store the substrings
		String [] ret=new String [numLines];
		for(int i=0;i<numLines;i++)ret[i]=(String)lines.elementAt(i);
		return ret;
	}	
	// test the text box is overflow or not
	private boolean scrollToEnd()
	{
		// Overflowing text starts at the top of the area and can scroll. Text that fits is centred
		// vertically and cannot.
		boolean overflow=false;
		if(textHeight>textArea.h)
		{
			textY=textArea.y;
			overflow=true;
		}
		else
		{
			textY= textArea.centerY()-textHeight/2;
		}	
		return overflow;
	}	
	private void handleKeys()
	{
		if(scrollable)
		{
			int scroll=0;
			// Prev moves the text down 4 px and next moves it up.
			if(GameCanvas.isPrevPressed())scroll=4;
			else if(GameCanvas.isNextPressed())scroll=-4;
			if(scroll!=0)scroll(scroll,true);
		}
	}
	
	// text scroll realization
	private void scroll(int pixels,boolean restrict)
	{
		textY += pixels;
		if (restrict)
		{
			//restrict scrolling between top and bottom of text
			if(pixels>0)
			{
				// Keeps the first line no lower than the area top and the last no higher than the
				// area bottom. E.g. area y 5, height 183, text 300 px keeps textY between -112 and
				// 5.
				if(textY>textArea.y)textY=textArea.y;
			}
			else if(pixels<0)
			{
				if((textY+textHeight)<(textArea.y+textArea.h))
				{
					textY=(textArea.y+textArea.h)-textHeight;
				}		
			}
		}
	}
	
	/**
	 * 判断是否操作了确认键
	 */
	public boolean isConfirmed()
	{
		return confirmed;
	}
	protected void finish(boolean success)
	{
		if (success)
		{
			confirmed = true;
			// Only a successful finish stores a result and shows the finish text; a failure shows
			// the error text with retry.
			saveResult();
		}
		setState(success ? (byte)4 : (byte)5);
	}
	//保存状态
	private void saveResult()
	{
		// One byte under recordName, 1 for confirmed and 0 otherwise.
		byte data[] = new byte[1];
		data[0] =(byte)(confirmed ? 1: 0);
		ResourceLoader.saveRecord(recordName,data);
	}
	/**
	 * 启动线程
	 */
	private void startThread()
	{
		new Thread(this).start();
	}
	// hand over to ShopCatalog after the finish text is confirmed
	private void playSound()
	{
		ShopCatalog.openPurchaseList();
	}
	
	// hand over to ShopCatalog when the dialog is cancelled
	private void stopSound()
	{
		ShopCatalog.refreshPurchaseList();
	}
	/**
	 * Draw a text block line-by-line.
	 */
	public static void drawLines(Graphics g, String lines[], int x, int y, int flags,int lineHeight,int gap)
	{
		int n = lines.length;
		//set horizontal alignment
		int hAnchor = Graphics.LEFT;
		// LEFT is tested before HCENTER and TOP before BOTTOM. BOTTOM is turned into TOP by moving
		// y up by the block height.
		if((flags&Graphics.LEFT)!=0)hAnchor=Graphics.LEFT;
		else if((flags&Graphics.HCENTER)!=0)hAnchor=Graphics.HCENTER;
		else if((flags&Graphics.RIGHT)!=0)hAnchor=Graphics.RIGHT;
		//set vertical alignment
		int vAnchor = Graphics.TOP;
		if((flags&Graphics.TOP)!=0)vAnchor=Graphics.TOP;
		else if((flags&Graphics.BOTTOM)!=0)
		{
			vAnchor=Graphics.TOP;
			y -= computeLineHeight(lineHeight,gap,n);
		}
		int anchor = hAnchor | vAnchor;
		//cycle through array of lines
		int lineHeightWithGap = lineHeight + gap;
		for(int i = 0;i<n;i++)
		{
			// null lines are skipped and take no vertical space.
			if(lines[i]!=null)
			{
				g.drawString(lines[i],x,y,anchor);
				y += lineHeightWithGap;
			}
		}
	}
	/**
	 * 计算要绘制的文本的高度
	 */
	public static int computeLineHeight(int lineHeight,int gap,int n)
	{
		// Gaps sit only between lines: 3 lines of 16 px with a 2 px gap give 52. n=0 gives -gap.
		return (lineHeight+gap) * n - gap;
	}	
	
	//draw text.
	private void drawText(Graphics g,int align)
	{
		// save current clip region
		ResourceLoader.pushClip(g);
		// clip text to appropriate area
		ResourceLoader.setClip(g,buttonArea);
		// draw text inside clip region
		g.setColor(0xFFD700);
		int x = textArea.x;
		if((align&Graphics.HCENTER)!=0)x=textArea.centerX();
		int y = textY;
		drawLines(g,lines,x,y,align,g.getFont().getHeight(),2);
		// Restores the clip saved by pushClip; the two calls must stay paired.
		ResourceLoader.popClip(g);
	}
}
