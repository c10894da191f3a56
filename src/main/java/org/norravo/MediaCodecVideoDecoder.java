/*
 * Runs one synchronous MediaCodec decoder that draws straight into a Surface. initDecode only
 * keeps the settings, while initDecode2 and setMyRender create the codec for the settings' width
 * and height. The settings must therefore be set before either of those two starts it. decode
 * feeds one frame and then renders every output buffer that is ready, and release stops and frees
 * the codec.
 */
package org.norravo;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Decodes with a MediaCodec configured for the frame size and renders every decoded buffer into
 * its output Surface.
 */
class MediaCodecVideoDecoder implements VideoDecoder {
  private static final String TAG = "MediaCodecVideoDecoder";
  /**
   * Half a second is the longest decode waits for a free input buffer.
   */
  private static final long DEQUEUE_INPUT_TIMEOUT_US = 500000;

  private final MediaCodecWrapperFactory codecFactory;
  private final String codecName;
  private final String mime;
  private Settings settings;
  /**
   * Null until a start succeeds, and again after release or a failed start; decode drops every
   * frame while it is null.
   */
  private MediaCodecWrapper codec;

  MediaCodecVideoDecoder(MediaCodecWrapperFactory codecFactory, String codecName, String mime) {
    this.codecFactory = codecFactory;
    this.codecName = codecName;
    this.mime = mime;
  }

  @Override
  public void initDecode(Settings settings, Callback decodeCallback) {
    this.settings = settings;
  }

  @Override
  public void initDecode2(Settings settings, Surface surface) {
    this.settings = settings;
    start(surface);
  }

  @Override
  public void setMyRender(SurfaceViewRenderer renderer) {
    start(renderer == null ? null : renderer.getHolder().getSurface());
  }

  private void start(Surface surface) {
    // Any running codec is freed first, so a restart never leaves two open.
    release();
    try {
      codec = codecFactory.createByCodecName(codecName);
      codec.configure(MediaFormat.createVideoFormat(mime, settings.width, settings.height), surface);
      codec.start();
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "start: " + codecName, e);
      codec = null;
    }
  }

  @Override
  public void decode(EncodedImage frame, DecodeInfo info) {
    if (codec == null || frame == null) return;
    int index = codec.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT_US);
    if (index < 0) {
      Log.e(TAG, "decode: no input buffer, frame dropped");
      return;
    }
    // Read before put, because put advances the frame's position to its limit.
    int size = frame.buffer.remaining();
    codec.getInputBuffer(index).put(frame.buffer);
    // The capture time goes from nanoseconds to microseconds; for example, 33,000,000 ns becomes
    // 33,000 us.
    codec.queueInputBuffer(index, 0, size, frame.captureTimeNs / 1000, 0);

    MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
    int out;
    // A zero timeout keeps the drain from blocking, and negative status codes other than try-again
    // are skipped.
    while ((out = codec.dequeueOutputBuffer(outInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
      if (out >= 0) codec.releaseOutputBuffer(out, true);
    }
  }

  @Override
  public void release() {
    if (codec == null) return;
    codec.stop();
    codec.release();
    codec = null;
  }
}
