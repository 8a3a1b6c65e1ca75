/*
 * A single shared builder whose setters store drawing settings and return it for chaining; into
 * then draws the text on a plain background in a new bitmap and sets that bitmap on an ImageView.
 * The settings stay on the shared instance between uses, so any value a caller does not set comes
 * from the previous caller.
 */
package com.norriria.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * 把验证码逐字画在一张图上（图片验证码）
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public enum ImageType {
        CODECHAR
    }

    private int backgroundColor;
    private int charCount;
    private int textSize;
    private int padding;
    private String text;
    private int width;
    private int height;
    private ImageType type;

    public static ImageLoader getInstance() {
        return instance;
    }

    public ImageLoader setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public ImageLoader setCharCount(int count) {
        charCount = count;
        return this;
    }

    public ImageLoader setTextSize(int size) {
        textSize = size;
        return this;
    }

    public ImageLoader setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public ImageLoader setText(String text) {
        this.text = text;
        return this;
    }

    public ImageLoader setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ImageLoader setType(ImageType type) {
        this.type = type;
        return this;
    }

    public void into(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        // The cell count is never below the text length, so longer text still fits the width.
        // Example: width 200, padding 10, charCount 4 and text "ab12" give a cell of 45 and x
        // positions 10, 55, 100 and 145.
        int cells = Math.max(charCount, text.length());
        float cell = (width - 2f * padding) / cells;
        for (int i = 0; i < text.length(); i++) {
            // The baseline y = (height + textSize) / 2 centres the text roughly: height 60 with
            // textSize 30 puts the baseline at 45.
            canvas.drawText(text.substring(i, i + 1), padding + i * cell, (height + textSize) / 2f, paint);
        }
        view.setImageBitmap(bitmap);
    }
}
