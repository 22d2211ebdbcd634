package com.wellaren.view.observablescrollview;

public interface ObservableScrollViewCallbacks {

	/**
	 * While dragging: scrollY is how far the finger moved up since it went down.
	 */
	void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	void onDownMotionEvent();

	void onUpOrCancelMotionEvent(ScrollState scrollState);
}
