/*
 * An invisible view that makes a group of AutoSizedTextView instances share one text size: the
 * smallest size any of them would choose alone. Its constructor reads view ids from an array
 * resource named in the layout attributes, except in edit mode. Each measure pass looks those ids
 * up from the root view, links each AutoSizedTextView it finds back to this object and registers
 * it. After that, a linked view that re-sizes itself calls applyUniformSize, which sizes every
 * registered view and then applies the minimum to all of them.
 */
package lib.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

import lib.common.ResourceIds.Styleables;

public final class AutoSizedTextUniformSizeUtil extends View {

	private final Collection<AutoSizedTextView> views = new ArrayList<AutoSizedTextView>(
		10);
	private int[] viewIds = null;

	@Override
	protected void onMeasure (int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		// viewIds stays null when the attribute is absent, and then only explicit register calls
		// add views.
		if (viewIds != null) {
			final View rootView = getRootView();
			for (final int viewId : viewIds) {
				final View view = rootView.findViewById(viewId);
				if (view instanceof AutoSizedTextView) {
					final AutoSizedTextView autoSizedTextView = (AutoSizedTextView) view;
					// Linking makes the view's autoSizeText(true) call applyUniformSize instead of
					// setting its own size.
					autoSizedTextView.setUniformSizeUtil(this);
					register(autoSizedTextView);
				}
			}
		}
	}

	public AutoSizedTextUniformSizeUtil (Context context) {
		this(context, null);
	}

	public AutoSizedTextUniformSizeUtil (Context context,
										 AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.INVISIBLE);

		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(
				attrs, Styleables.AutoSizedTextUniformSizeUtil);

			final int viewArrayId = a.getResourceId(
				Styleables.AutoSizedTextUniformSizeUtil_autoSizedTextViewArray, -1);
			if (viewArrayId != -1 && !isInEditMode()) {
				final TypedArray viewArray = getResources()
					.obtainTypedArray(viewArrayId);
				viewIds = new int[viewArray.length()];
				for (int i = 0, l = viewIds.length; i < l; i++) {
					viewIds[i] = viewArray.getResourceId(i, -1);
				}
				viewArray.recycle();
			}
			a.recycle();
		}
	}

	public void register (AutoSizedTextView view) {
		// onMeasure runs on every layout pass, so this check keeps the same view from being added
		// again each time.
		if (!views.contains(view)) {
			views.add(view);
		}
	}

	void applyUniformSize () {
		// A view that cannot be sized reports Float.MAX_VALUE, so it never lowers the minimum. For
		// example, sizes of 24 and 18 give 18 for every view.
		float size = Float.MAX_VALUE;
		for (final AutoSizedTextView view : views) {
			// Passing false keeps each view from calling back into this method, which would
			// recurse.
			view.autoSizeText(false);
			size = Math.min(size, view.getTextSize());
		}

		for (final AutoSizedTextView view : views) {
			// setTextSize also re-measures the view's text bounds, which its onDraw uses for
			// placement.
			view.setTextSize(size);
			view.invalidate();
		}
	}

}
