/*
 * Makes a rounded-corner copy of a bitmap and leaves the input unchanged.
 */
package com.norriria.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * 圆角副本
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The rounded rectangle is drawn first as a mask, with the same corner radius in pixels on
        // both axes.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
        // SRC_IN keeps the bitmap's pixels only where the mask was drawn, so the corners of the
        // ARGB_8888 output stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
