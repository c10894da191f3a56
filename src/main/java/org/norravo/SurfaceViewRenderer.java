/*
 * A plain SurfaceView; setMyRender hands the Surface of its holder to the decoder as output.
 */
package org.norravo;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The view a decoder renders into, through the Surface of its holder.
 */
public class SurfaceViewRenderer extends SurfaceView {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }
}
