/*
 * Draws a bitmap stretched to the drawable's bounds as a rounded rectangle through a BitmapShader,
 * whose matrix onBoundsChange keeps in step with the bounds. The first draw stamps the start time.
 * Each later draw, until 250 ms have passed, scales the paint alpha by the elapsed fraction and
 * invalidates itself to ask for another frame.
 */
package drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A bitmap drawn with rounded corners that fades in over its first draws.
 */
public class FadeInRoundedDrawable extends Drawable {
    private static final float FADE_MILLIS = 250f;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private long startTime = -1;
    /**
     * Set through setAlpha; the fade rises from 0 to this value.
     */
    private int alpha = 255;

    public FadeInRoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            // The shader maps bitmap pixels in canvas coordinates, so the bitmap is scaled to fill
            // the bounds without keeping its aspect ratio and moved to their top-left corner; a
            // 64x64 bitmap in 128x96 bounds is scaled by 2 and 1.5.
            m.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
            m.postTranslate(bounds.left, bounds.top);
            paint.getShader().setLocalMatrix(m);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        if (startTime < 0) {
            startTime = SystemClock.uptimeMillis();
        }
        // 125 ms after the first draw, progress is 0.5, so with alpha 255 the paint alpha is 127.
        float progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / FADE_MILLIS);
        paint.setAlpha((int) (alpha * progress));
        // The corner radius is an eighth of the shorter side: 12 px for 128x96 bounds.
        float radius = Math.min(rect.width(), rect.height()) / 8f;
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (progress < 1f) {
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners and the fade leave transparent pixels, so the drawable reports
        // itself translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Without a bitmap, -1 tells the view there is no intrinsic size.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }
}
