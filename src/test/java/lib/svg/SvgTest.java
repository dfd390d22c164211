/*
 * Renders SVG resources with native graphics and checks single pixels. SvgRenderer draws a square
 * resource at a set size and offset, and SvgButton is checked both for its click rule and for how
 * it draws.
 */
package lib.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torlavia.always_on_display.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicInteger;

import lib.svg.ui.SvgButton;

import static com.torlavia.always_on_display.AodHost.app;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgTest {

    @Test
    public void rendererDrawsTheSvgResourceAtTheGivenSize() {
        SvgRenderer face = new SvgRenderer(app(), R.raw.sk_gs2_green_circle);
        assertEquals(1f, face.getAspectRatio(), 0f);
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // A 100 by 100 draw at (20, 20) covers 20 to 120 of the 120 px bitmap. The centre (70, 70)
        // and (70, 25) near the top edge take the circle's colour. (22, 22), a corner outside the
        // circle, stays transparent, and so does (10, 70), left of the offset.
        face.setDimensions(100, 100, 0);
        face.draw(new Canvas(bitmap), 20, 20);

        assertEquals(0xFF1B5E20, bitmap.getPixel(70, 70));
        assertEquals(0xFF1B5E20, bitmap.getPixel(70, 25));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(22, 22));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 70));
    }

    @Test
    public void buttonShowsItsSvgAndClicksOnReleaseInside() {
        SvgButton button = new SvgButton(app());
        button.setSvg(R.raw.sk_gs2_h_arrow);
        final AtomicInteger clicks = new AtomicInteger();
        button.setOnClickListener(view -> clicks.incrementAndGet());
        button.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 100, 100);

        long now = SystemClock.uptimeMillis();
        // The first press releases at (50, 50), inside the button, and clicks. The second releases
        // at (150, 50), beyond the 100 px width, and does not, so one click is counted.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 50, 0));
        assertEquals(1, clicks.get());

        // Clickable, it is drawn over its press shadow.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        // The centre is white from the SVG, and (98, 98) near the corner shows the press shadow at
        // 0x60000000.
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
        assertEquals(0x60000000, bitmap.getPixel(98, 98));
    }
}
