/*
 * Labels a floating action button with its content description, drawn as white text instead of an
 * icon.
 */
package org.zenvenix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.zenvenix.TextDrawable;

/**
 * A floating action button labelled with its content description.
 */
public class FloatingButton extends FloatingActionButton {
  public FloatingButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    // 14 density-independent pixels converted to pixels, giving 28 at density 2; a missing
    // description shows as "null".
    setImageDrawable(new TextDrawable(String.valueOf(getContentDescription()),
        (int) (14 * getResources().getDisplayMetrics().density), Color.WHITE));
  }
}
