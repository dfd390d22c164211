/*
 * Drives several UI helpers under Robolectric with native graphics, so text measuring and bitmap
 * drawing give real pixels. It covers AutoSizedTextView inside the sk_s7 layout, RectView,
 * RandomFlipper over a ViewFlipper, and StringHash. layout() gives each view a fixed size at the
 * origin, and the sizing and drawing checks rely on that size.
 */
package lib.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.torlavia.always_on_display.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import lib.common.ui.AutoSizedTextView;
import lib.common.ui.RectView;
import lib.crypto.StringHash;

import static com.torlavia.always_on_display.AodHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

    /**
     * Exact specs force the given width and height, and layout then places the view at (0, 0),
     * before any text fitting or drawing is checked.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void autoSizedTextFitsAndTheUniformUtilGivesItsViewsOneSize() {
        LinearLayout parent = new LinearLayout(app());
        parent.setOrientation(LinearLayout.VERTICAL);
        View.inflate(app(), R.layout.sk_s7, parent);
        AutoSizedTextView hours = parent.findViewById(R.id.hours);
        AutoSizedTextView minutes = parent.findViewById(R.id.mins);
        // The two views get texts of one and four digits. The assertions expect both to end with
        // one text size, small enough that "1000" still fits its width.
        hours.setText("1");
        minutes.setText("1000");
        layout(parent, 400, 200);
        // This lone view has the same size as hours but is tied to no other view. It shows how
        // large "1" becomes when sized by itself.
        AutoSizedTextView alone = new AutoSizedTextView(app());
        alone.setText("1");
        layout(alone, hours.getWidth(), hours.getHeight());

        assertTrue(minutes.getTextBounds().width() <= minutes.getWidth());
        assertTrue(minutes.getTextSize() > 11f);
        assertEquals(minutes.getTextSize(), hours.getTextSize(), 0f);
        // Alone in a view of the same size, "1" grows larger.
        assertTrue(alone.getTextSize() > hours.getTextSize());
        // Limited by its height, "1" fills at least 90% of it.
        assertTrue(alone.getTextBounds().height() >= 0.9f * alone.getHeight());
    }

    @Test
    public void rectViewFillsItsFractionOfTheView() {
        RectView rect = new RectView(app());
        // Edges are fractions of the view size. Left 0.25 and right 0.75 of 200 give x 50 to 150,
        // and top 0.5 of 100 gives y 50. With no bottom set, the assertions expect the fill to
        // reach y 75. (100, 75) is red, while (40, 75), (160, 75) and (100, 25) fall outside.
        rect.setRectLeft(0.25f);
        rect.setRectRight(0.75f);
        rect.setRectTop(0.5f);
        rect.setRectColor(Color.RED);
        layout(rect, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        rect.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(100, 75));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(40, 75));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(160, 75));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 25));

        // Clipped to x 100..200, the edges are fractions of the clip: 125 to 175.
        Bitmap clipped = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clipped);
        canvas.clipRect(100, 0, 200, 100);
        rect.draw(canvas);
        // (110, 75) lies left of 125, so it stays clear, while 150 falls inside 125..175.
        assertEquals(Color.TRANSPARENT, clipped.getPixel(110, 75));
        assertEquals(Color.RED, clipped.getPixel(150, 75));
    }

    @Test
    public void randomFlipperShowsTheChildWithOrWithoutAnimation() {
        ViewFlipper views = new ViewFlipper(app());
        for (int i = 0; i < 3; i++) {
            views.addView(new View(app()));
        }
        // showChild with true sets a TranslateAnimation as the flipper's in animation. With false
        // it switches with no animation and leaves getInAnimation null.
        RandomFlipper flipper = new RandomFlipper(views);

        flipper.showChild(2, true);
        assertEquals(views.getChildAt(2), flipper.getCurrentView());
        assertTrue(views.getInAnimation() instanceof TranslateAnimation);
        flipper.showChild(1, false);
        assertEquals(1, views.getDisplayedChild());
        assertNull(views.getInAnimation());
    }

    @Test
    public void stringHashMixesNeighboursAndTreatsMissingOnesAsZero() {
        // The assertions fix the values: an empty string gives 4691 and "a" gives 4691 times the
        // char 'a'. A StringBuilder hashes like the equal String, and swapping two characters
        // changes the result.
        assertEquals(4691L, StringHash.hash(""));
        assertEquals(4691L * 'a', StringHash.hash("a"));
        assertEquals(StringHash.hash("always on"), StringHash.hash(new StringBuilder("always on")));
        assertNotEquals(StringHash.hash("ab"), StringHash.hash("ba"));
    }
}
