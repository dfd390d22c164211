/*
 * Holds fixed integer constants for drawables, dimensions and styleable attribute arrays, with
 * index constants naming positions in those arrays.
 */
package lib.common;

/** Resource IDs used by this library. */
public final class ResourceIds {

  public static final class Drawables {

    public static final int rgb = 2130837551;
    public static final int shadow = 2130837552;
  }

  public static final class Dimens {

    public static final int hue_panel_width = 2131361792;
    public static final int palette_circle_tracker_radius = 2131361794;
    public static final int panel_spacing = 2131361795;
    public static final int preferred_height = 2131361796;
    public static final int rectangle_tracker_offset = 2131361797;
  }

  public static final class Styleables {

    /**
     * Each index constant matches a position in the array of the same prefix; index 0 here is
     * android.R.attr.gravity in AutoSizedTextView.
     */
    public static final int AutoSizedTextView_android_gravity = 0;
    public static final int AutoSizedTextUniformSizeUtil_autoSizedTextViewArray = 0;
    public static final int[] AutoSizedTextUniformSizeUtil = { 2130771973 };
    public static final int AutoSizedTextView_text = 1;
    public static final int AutoSizedTextView_isBold = 2;
    public static final int AutoSizedTextView_isItalic = 3;
    /**
     * The second entry equals ColorButton's second entry, and both are read through an index named
     * text.
     */
    public static final int[] AutoSizedTextView = { android.R.attr.gravity,
      2130771969,
      2130771974,
      2130771975
    };
    public static final int ButtonLayout_backgroundColor = 0;
    /**
     * ButtonLayout and ColorButton start with the same value, read at index 0 as backgroundColor
     * in both.
     */
    public static final int[] ButtonLayout = { 2130771968 };
    public static final int ColorButton_backgroundColor = 0;
    public static final int ColorButton_text = 1;
    public static final int ColorButton_borderSize = 2;
    public static final int[] ColorButton = { 2130771968,
            2130771969,
            2130771976
    };
  }
}
