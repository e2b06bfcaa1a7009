package com.caltania.diablo2;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/** Makes clickable views focusable and draws a focus frame on them. */
abstract class FocusHighlighter {

	/** Decorates the tree on every global layout. */
	static void decorateOnLayout(View root) {
		// The listener is never removed and runs on every layout pass. decorateTree skips views
		// that already carry a FocusDrawable.
		root.getViewTreeObserver().addOnGlobalLayoutListener(() -> decorateFromLayout(root));
	}

	/** Views that get no focus frame. */
	interface HighlightExempt {}

	static View styleFocusable(View view) {
		view.setFocusable(true);
		// The system focus highlight is turned off so only the drawn frame shows.
		view.setDefaultFocusHighlightEnabled(false);
		view.setForeground(new FocusFrameRenderer.FocusDrawable(view.getResources().getDisplayMetrics().density));
		return view;
	}

	/** Runs the change and puts the focus back on the element at the same position in the focus order. */
	static void runKeepingFocus(View root, Runnable logic) {
		View before = root.findFocus();
		ArrayList<View> order = root.getFocusables(View.FOCUS_FORWARD);
		int position = before != null ? order.indexOf(before) : -1;
		logic.run();
		// If nothing had focus before, focus is left where the change put it.
		if (position < 0) return;
		decorateTree(root);
		ArrayList<View> newOrder = root.getFocusables(View.FOCUS_FORWARD);
		if (!newOrder.isEmpty()) {
			// If the list shrank, focus goes to the last focusable. For example, position 5 with 3
			// focusables selects index 2.
			newOrder.get(Math.min(position, newOrder.size() - 1)).requestFocus();
		}
	}

	private static void decorateFromLayout(View root) {
		decorateTree(root);
	}

	static void decorateTree(View view) {
		if (view.isClickable() && view.getVisibility() == View.VISIBLE && !(view instanceof HighlightExempt)
			&& !(view.getForeground() instanceof FocusFrameRenderer.FocusDrawable)) {
			styleFocusable(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				decorateTree(group.getChildAt(i));
			}
		}
	}
}
