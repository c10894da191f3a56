/*
 * Draws a single line of text in a chosen size and colour, centred in its bounds in both
 * directions; alpha and the colour filter go to its Paint.
 */
package org.zenvenix;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws its text centred in its bounds.
 */
public class TextDrawable extends Drawable {
  private final String text;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public TextDrawable(String text, int fontSize, int color) {
    this.text = text;
    paint.setTextSize(fontSize);
    paint.setColor(color);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  public String getText() {
    return text;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect r = getBounds();
    // Ascent is negative and descent positive, so subtracting their mean centres the glyphs
    // vertically. For example, ascent -14 and descent 4 give (4 - 14) / 2 = -5, which puts the
    // baseline 5 below the centre.
    canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
