/*
 * Decodes resource bitmaps once and returns the same instance on later calls, keyed only by
 * resource id.
 */
package lib.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/** Cheap and dirty bitmap cache that never gets cleared. */
public final class BitmapCache {

  private static final Map<Integer, Bitmap> cache = new HashMap<>(100);

  public static Bitmap loadBitmap(int imageId, Resources resources) {
    Bitmap bmp = cache.get(imageId);
    if (bmp == null) {
      bmp = BitmapFactory.decodeResource(resources, imageId);
      // A failed decode stores null, which reads back as a miss, so that id is decoded again on
      // the next call.
      cache.put(imageId, bmp);
    }
    return bmp;
  }
}
