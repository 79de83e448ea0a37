/*
 * Picasso transformation that cuts the centred square out of the picture and paints it through a
 * shader into a circle on a new bitmap.
 */
package com.ixtafen.ixtafen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the picture to a circle over its centred square.
 */
public class PicassoRoundImageView implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // For a 300x200 picture, size is 200 and the square starts at x=50, y=0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // When the picture is already square, createBitmap can return the source itself, so the
        // check stops the same bitmap being recycled twice.
        if (squared != source)
            squared.recycle();
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "round";
    }
}
