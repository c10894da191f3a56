/*
 * Describes a decoder that takes encoded frames and renders them into a Surface. Settings carries
 * the frame size, and DecodeInfo carries details that travel with each frame.
 */
package org.norravo;

import android.view.Surface;

/**
 * Decodes encoded frames into a Surface.
 */
public interface VideoDecoder {
  class Settings {
    public final int numberOfCores;
    public final int width;
    public final int height;

    public Settings(int numberOfCores, int width, int height) {
      this.numberOfCores = numberOfCores;
      this.width = width;
      this.height = height;
    }
  }

  class DecodeInfo {
    public final boolean isMissingFrames;
    public final long renderTimeMs;

    public DecodeInfo(boolean isMissingFrames, long renderTimeMs) {
      this.isMissingFrames = isMissingFrames;
      this.renderTimeMs = renderTimeMs;
    }
  }

  /** Receives decoded frames; this program passes none and renders into a Surface instead. */
  interface Callback {}

  /** Keeps the settings; setMyRender then starts decoding into the renderer's Surface. */
  void initDecode(Settings settings, Callback decodeCallback);

  /** Starts decoding into the given Surface. */
  void initDecode2(Settings settings, Surface surface);

  /**
   * Starts decoding into the renderer's Surface, or with no Surface when renderer is null.
   */
  void setMyRender(SurfaceViewRenderer renderer);

  /**
   * info may be null, and the MediaCodec decoder never reads it.
   */
  void decode(EncodedImage frame, DecodeInfo info);

  void release();
}
