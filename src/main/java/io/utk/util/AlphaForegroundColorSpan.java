/*
 * A text colour span that scales the colour's own alpha by a changeable factor, so text fades when
 * setAlpha is called and the text is redrawn.
 */
package io.utk.util;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * A text colour span whose opacity can be changed afterwards (for fading titles).
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan
{
    private float alpha = 1f;

    public AlphaForegroundColorSpan(int color)
    {
        super(color);
    }

    /**
     * 0 (invisible) to 1 (the colour's own opacity); values outside are clamped.
     */
    public void setAlpha(float alpha)
    {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    public float getAlpha()
    {
        return alpha;
    }

    @Override
    public int getForegroundColor()
    {
        final int color = super.getForegroundColor();
        // Example: a colour alpha of 200 with a factor of 0.5 gives an alpha of 100, and the RGB
        // channels stay unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        // The paint gets the faded colour instead of the span's fixed one.
        paint.setColor(getForegroundColor());
    }
}
