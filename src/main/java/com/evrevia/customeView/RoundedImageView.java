/*
 * Draws the view's bitmap clipped to a circle: onDraw scales the bitmap to a square as wide as the
 * view's shorter side, then paints a circle filled by a shader over that square. Anything that
 * isn't a BitmapDrawable, or a view with no size yet, falls back to ImageView's own drawing.
 */
package com.evrevia.customeView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its bitmap as a circle.
 */
public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        // A zero size happens before layout, and createScaledBitmap throws for a zero width or
        // height.
        if (!(getDrawable() instanceof BitmapDrawable) || size == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getDrawable()).getBitmap(), size, size, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a 120x80 view gives size 80, so a circle of radius 40 centred at (40, 40), at
        // the view's left edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    }
}
