/*
 * Picasso transformation that copies the picture onto a new bitmap of the same size, clipped to a
 * rounded rectangle through a bitmap shader.
 */
package com.ixtafen.ixtafen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that gives a message bubble's picture rounded corners.
 */
public class PicassoMessagingImageView implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Corner radius is 20 pixels on each axis, whatever the picture's size.
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), 20, 20, paint);
        // Picasso requires the source to be recycled when a transform returns a new bitmap.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The key keeps Picasso's cached results for this transform apart from other transforms.
        return "messaging";
    }
}
