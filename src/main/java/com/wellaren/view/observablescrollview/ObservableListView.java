/*
 * Watches touches before the list handles them. On down it records the start y; each move reports
 * how far the finger has moved up since then; up or cancel reports a direction from the final
 * distance. The list itself still receives every event.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks about touch scrolls and, when the finger lifts, their
 * direction.
 */
public class ObservableListView extends ListView {
	public ObservableScrollViewCallbacks callbacks;
	public float downY;
	public boolean firstScroll;

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (callbacks != null) {
			// Positive when the finger is above the point where it went down: down at y 500 and
			// now at 420 gives 80, and lifting there reports UP.
			int moved = Math.round(downY - ev.getY());
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				firstScroll = true;
				callbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_MOVE:
				// firstScroll is true only for the first move after each down.
				callbacks.onScrollChanged(moved, firstScroll, true);
				firstScroll = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				callbacks.onUpOrCancelMotionEvent(moved > 0 ? ScrollState.UP : moved < 0 ? ScrollState.DOWN : ScrollState.STOP);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
