/*
 * Holds integer resource constants for the svg library: drawable ids, and styleable attribute
 * arrays paired with index constants that select an entry of each array.
 */
package lib.svg;

public final class ResourceIds {
	public static final class Drawables {
		public static final int circle_shadow = 2130837507;
		public static final int rgb = 2130837551;
		public static final int shadow = 2130837552;
	}


	/**
	 * Each index constant is a position in the int[] with the same prefix, as TypedArray expects.
	 * For example, AutoSizedTextView_isBold = 2 picks the third id of AutoSizedTextView, so
	 * reordering an array means renumbering its indexes.
	 */
	public static final class Styleables {
		public static final int AutoSizedTextUniformSizeUtil_autoSizedTextViewArray = 0;
		public static final int AutoSizedTextView_android_gravity = 0;
		public static final int AutoSizedTextView_isBold = 2;
		public static final int AutoSizedTextView_isItalic = 3;
		public static final int AutoSizedTextView_text = 1;
		public static final int ButtonLayout_backgroundColor = 0;
		public static final int ColorButton_backgroundColor = 0;
		public static final int ColorButton_borderSize = 2;
		public static final int ColorButton_text = 1;
		public static final int SvgButton_image = 0;
		public static final int ToggleButton_offImage = 1;
		public static final int ToggleButton_onImage = 0;
		public static final int[] AutoSizedTextUniformSizeUtil = new int[] { 2130771973 };
		public static final int[] AutoSizedTextView = new int[] { 16842927, 2130771969, 2130771974, 2130771975 };
		public static final int[] ButtonLayout = new int[] { 2130771968 };
		/**
		 * ColorButton starts with the same id as ButtonLayout, so both backgroundColor indexes are
		 * 0.
		 */
		public static final int[] ColorButton = new int[] { 2130771968, 2130771969, 2130771976 };
		public static final int[] SvgButton = new int[] { 2130771983 };
		public static final int[] ToggleButton = new int[] { 2130771984, 2130771985 };
	}

}
