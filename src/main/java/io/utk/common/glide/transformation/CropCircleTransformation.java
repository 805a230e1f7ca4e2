/*
 * Picasso transformation that cuts the centred largest square out of a bitmap and paints it as an
 * anti-aliased circle on a transparent background.
 */
package io.utk.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropCircleTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        // For a 200x100 source, size is 100, x is 50 and y is 0, so the shader shifts left by 50
        // and the radius-50 circle shows source columns 50 to 149.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate((float)(-x), (float)(-y));
            shader.setLocalMatrix(matrix);
        }

        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = (float)size / 2.0F;
        canvas.drawCircle(r, r, r, paint);
        // Picasso expects the source to be recycled whenever a new bitmap is returned.
        source.recycle();
        return target;
    }

    @Override
    public String key() {
        return "CropCircleTransformation()";
    }
}
