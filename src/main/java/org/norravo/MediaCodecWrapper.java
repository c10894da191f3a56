/*
 * Lists the MediaCodec operations a decoder uses, so MediaCodecVideoDecoder works through this
 * interface rather than through the platform class.
 */
package org.norravo;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The MediaCodec calls a decoder makes, behind an interface.
 */
interface MediaCodecWrapper {
  void configure(MediaFormat format, Surface surface);

  void start();

  void stop();

  void release();

  int dequeueInputBuffer(long timeoutUs);

  ByteBuffer getInputBuffer(int index);

  void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

  /**
   * Returns an output buffer index, or a negative MediaCodec status such as INFO_TRY_AGAIN_LATER.
   */
  int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

  void releaseOutputBuffer(int index, boolean render);
}
