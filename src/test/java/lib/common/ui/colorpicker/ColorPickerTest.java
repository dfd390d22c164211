/*
 * Checks ColorPickerView's touch handling on a 400 by 200 layout, and ColorPickerDialog's hex
 * field and preview. Each listener call is recorded as the colour in hex plus the manual flag.
 * touch() sends one event at a point with the current uptime and returns whether the view handled
 * it.
 */
package lib.common.ui.colorpicker;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torlavia.always_on_display.AodHost.app;
import static com.torlavia.always_on_display.AodHost.findIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void panelReportsTheColourPickedOnTheHueBarAndTheSquare() {
        ColorPickerView panel = new ColorPickerView(app());
        final List<String> changes = new ArrayList<>();
        panel.setOnColorChangedListener((color, manual) -> changes.add(Integer.toHexString(color) + " " + manual));
        // The width is exactly 400 and the height is unspecified, so the panel chooses 200 itself.
        panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, panel.getMeasuredHeight());
        panel.layout(0, 0, 400, 200);

        // setColor reports with manual false. Every touch that picks a colour reports true.
        panel.setColor(0xFFFF0000);
        // The hue bar's middle is cyan; the square's top left corner white, its bottom right black.
        assertTrue(touch(panel, MotionEvent.ACTION_DOWN, 383, 100));
        assertTrue(touch(panel, MotionEvent.ACTION_UP, 383, 100));
        // The DOWN at (5, 5) picks white. The MOVE to (390, 199) still lands on the square that
        // took the DOWN and gives black, even though x 390 is over the hue bar.
        assertTrue(touch(panel, MotionEvent.ACTION_DOWN, 5, 5));
        assertTrue(touch(panel, MotionEvent.ACTION_MOVE, 390, 199));
        // Between the two parts nothing is picked.
        assertFalse(touch(panel, MotionEvent.ACTION_DOWN, 360, 100));

        assertEquals(Arrays.asList("ffff0000 false", "ff00ffff true", "ff00ffff true", "ffffffff true", "ff000000 true"), changes);
    }

    @Test
    public void dialogPicksTheColourTypedInItsHexField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> selected = new ArrayList<>();
        ColorPickerDialog dialog = new ColorPickerDialog(activity, 0xFF00FF00, selected::add);
        dialog.show();
        EditText hex = findIn(dialog.getWindow().getDecorView(), EditText.class);
        ColorButton preview = findIn(dialog.getWindow().getDecorView(), ColorButton.class);
        // The field holds the RGB digits without leading zeros, so 0xFF00FF00 shows as FF00.
        // Typing FF gives 0x0000FF with alpha FF, which is 0xFF0000FF.
        assertEquals("FF00", hex.getText().toString());

        // "zz" is not hex and is refused, leaving both the field and the preview unchanged.
        hex.setText("zz");
        assertEquals("FF00", hex.getText().toString());
        assertEquals(0xFF00FF00, preview.getColor());
        hex.setText("FF");
        assertEquals(0xFF0000FF, preview.getColor());

        // Clicking the preview reports its colour once and closes the dialog.
        preview.performClick();
        assertEquals(Arrays.asList(0xFF0000FF), selected);
        assertFalse(dialog.isShowing());
    }
}
