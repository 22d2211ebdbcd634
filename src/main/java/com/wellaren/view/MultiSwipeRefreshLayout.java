package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts only when none of the swipeable children that is shown
 * can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	public int[] swipeableChildren = new int[0];

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildren = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		for (int id : swipeableChildren) {
			View child = findViewById(id);
			if (child != null && child.isShown() && child.canScrollVertically(-1)) {
				return true;
			}
		}
		return false;
	}
}
