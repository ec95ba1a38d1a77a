package app.text;

/**
 * A scrolling window
 * 
 */
public final class ScrollWindow {

	/**
	 * 每项的宽度 / the width of each item
	 */
	public int mItemWidth;

	/**
	 * 间隔 / the gap of items
	 */
	public int mGap;

	/**
	 * 开始X坐标 / the starting X coordinates
	 */
	public int mStartX;

	/**
	 * 中心X坐标 / the center X coordinates
	 */
	public int mCenterX;

	/**
	 * mTopIndex 是当前列表显示区域的第一项的索引号
	 * 第一项X坐标是 mStartX
	 * 列表是水平方向滚动的
	 * mTopIndex is the first item’s index in the item list which will be shown
	 * first projection X is mStartX
	 * List horizontally scrolls
	 */
	public int mTopIndex;

	/**
	 * mLastIndex 是当前列表显示区域的最后一项的索引号
	 * mLastIndex is the last item’s index in the item list which will be shown
	 */
	public int mLastIndex;

	/**
	 * 当前选中项的索引 / the index of the selected item
	 */
	public int mSelectedIndex;

	/** 项数 / items count */
	private int mItemCount; 

	/**
	 * 一次显示的项数 / the number of items to display once
	 */
	private int mShowcase;

	/** 
	 * 内容宽度，显示区域的所有项组成的矩形框的宽度
	 * the width of the content, the width of the rectangular box formed by all the items in the
	 * display area
	 */
	public int mContentWidth;

	/**
	 * 设置显示的总项数和一次显示的项数，这里不添加列表的内容，所以调用的时候不需要内容
	 * set the number of total items and the showcase items, but don't add any item contents here,
	 * so no content needed while calling
	 *
	 * @param totalItems 总项数 - Total items
	 * @param showcase 一次显示的项数 - The number of items to display once
	 */
	public void setLimits(int totalItems, int showcase) {
		mItemCount = totalItems;
		mShowcase = Math.min(totalItems, showcase);
		reset();
	}

	/**
	 * 添加列表，并对列表进行布局
	 * Add list and perform layout operation based on contents of the list
	 * 
	 * @param layoutRect 布局矩形框，用于设置列表的坐标和大小 / Rectangular box, using to set the position
	 * and size of the list
	 * @param totalItems 项总数 / total number of items
	 * @param itemWidth 每项的宽度 / the width of each item 
	 * @param gap 相邻两项的间隔 / the gap between adjacent items
	 */
	public void layout(Rect layoutRect, int totalItems, int itemWidth, int gap) {
		mItemWidth = itemWidth;
		mGap = gap;

		// Items fit when n*itemWidth + (n-1)*gap <= span, so n = (span + gap) / (itemWidth + gap);
		// e.g. span 100, width 20, gap 5 gives 105/25 = 4.
		int showcase = (layoutRect.h + gap) / (itemWidth + gap);
		showcase = Math.min(showcase, totalItems);
		// The trailing gap after the last item is dropped, so 4 items of width 20 with gap 5 give
		// 95.
		mContentWidth = (itemWidth + gap) * showcase - gap;

		mCenterX = layoutRect.x + layoutRect.w / 2;
		// Centers the content inside the span, so mStartX is the left edge of item mTopIndex.
		mStartX = layoutRect.y + (layoutRect.h - mContentWidth) / 2;

		mItemCount = totalItems;
		mShowcase = Math.min(totalItems, showcase);
		reset();
	}

	/**
	 * 获取指定索引项的X坐标
	 * Get the X-axis coordinate by given an item index
	 *
	 * @param index 项索引号 / item’s index
	 * @return 指定项的 x 坐标 / the specified item X center projection point
	 */
	public int positionOf(int index) {
		// Returns the item's center: its left edge plus half the width. Indices outside
		// mTopIndex..mLastIndex give points outside the content area.
		return mStartX + (index - mTopIndex) * (mItemWidth + mGap) + (mItemWidth >> 1);
	}

	/**
	 * 获取mSelectedIndex项的 x 坐标 / get the item’s center X projection of mSelectedIndex
	 * 
	 * @return mSelectedIndex项的 x 坐标 / item’s center X projection of mSelectedIndex
	 * 
	 */
	public int currentPosition() {
		return positionOf(mSelectedIndex);
	}

	/**
	 * 重置窗口到最「左」边，即选中项置为第一项（由上至下显示的第一项）
	 * Reset this window to the "left" side, the selected item is the first item(the first displayed
	 * item from up to down)
	 */
	public void reset() {
		setTopIndex(0);
		mSelectedIndex = 0;
	}

	/**
	 * 后一项 / The next item
	 *
	 */
	public void moveNext() {
		// With one item, wrapping and window changes are skipped and the selection stays on item
		// 0.
		if(mItemCount == 1) {
			mSelectedIndex = 0;
			return;
		}
		mSelectedIndex++;
		if (mSelectedIndex >= mItemCount) {
			// Wrapping past the end sends the selection to 0 and moves the window back to the
			// start.
			mSelectedIndex %= mItemCount;
			setTopIndex(mSelectedIndex);
		} else if (mSelectedIndex > mLastIndex) {
			setLastIndex(mSelectedIndex);
		}
	}

	/**
	 * 前一项
	 */
	public void movePrevious() {
		if(mItemCount == 1) {
			mSelectedIndex = 0;
			return;
		}
		// At the top of a window that is not at 0, the whole window slides back by one and the
		// selection follows it.
		if (mSelectedIndex == mTopIndex && mTopIndex != 0) {
			--mTopIndex;
			mSelectedIndex = mTopIndex;
			--mLastIndex;
		} else {
			mSelectedIndex--;
			if (mSelectedIndex < 0) {
				// Wrapping below 0 selects the last item, and the window is aligned so that item
				// is at its end.
				mSelectedIndex %= mItemCount;
				mSelectedIndex += mItemCount;
				setLastIndex(mSelectedIndex);
			} else if (mSelectedIndex < mTopIndex) {
				setTopIndex(mSelectedIndex);
			}
		}
	}

	/**
	 * 设置最上端索引，当前显示区域的第一项（由上至下）
	 */
	private void setTopIndex(int newTopIndex) {
		mTopIndex = newTopIndex;
		mLastIndex = mTopIndex + mShowcase - 1;
		// Clamps the window at the list end, so its size stays mShowcase when there are enough
		// items.
		if (mLastIndex > mItemCount - 1) {
			mLastIndex = mItemCount - 1;
			mTopIndex = mLastIndex - mShowcase + 1;
		}
	}

	/**
	 * 设置最后一项索引，当前显示区域的最后一项（由上至下）
	 */
	private void setLastIndex(int newLastIndex) {
		mLastIndex = newLastIndex;
		mTopIndex = mLastIndex - mShowcase + 1;
		// Clamps the window at the list start, so it still spans mShowcase items.
		if (mTopIndex < 0) {
			mTopIndex = 0;
			mLastIndex = mTopIndex + mShowcase - 1;
		}
	}
}
