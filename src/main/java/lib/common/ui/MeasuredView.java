package lib.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that measures itself from the preferred size its subclass fills in. A side left at 0 has
 * no preference and takes the space the parent offers.
 */
public abstract class MeasuredView extends View {

	private final int[] preferredSize = { 0, 0 };

	public MeasuredView (Context context) {
		this(context, null);
	}

	public MeasuredView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fills dims[0] with the preferred width and dims[1] with the preferred height, in pixels.
	 */
	protected abstract void fillPreferredSize (int[] dims);

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		preferredSize[0] = 0;
		preferredSize[1] = 0;
		fillPreferredSize(preferredSize);
		setMeasuredDimension(resolve(preferredSize[0], widthMeasureSpec),
			resolve(preferredSize[1], heightMeasureSpec));
	}

	private static int resolve (int preferred, int measureSpec) {
		return preferred > 0 ? resolveSize(preferred, measureSpec) : getDefaultSize(0, measureSpec);
	}
}
