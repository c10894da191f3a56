/*
 * Creates the platform MediaCodec of a given name and wraps it in an adapter. The adapter forwards
 * each call unchanged to that codec, so a decoder is handed a MediaCodecWrapper instead of the
 * platform class.
 */
package org.norravo;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps the platform MediaCodec of the given name.
 */
class MediaCodecWrapperFactoryImpl implements MediaCodecWrapperFactory {
  private static class MediaCodecWrapperImpl implements MediaCodecWrapper {
    private final MediaCodec codec;

    MediaCodecWrapperImpl(MediaCodec codec) {
      this.codec = codec;
    }

    @Override
    public void configure(MediaFormat format, Surface surface) {
      // No crypto object and flags 0, which configures the codec as a decoder rather than an
      // encoder.
      codec.configure(format, surface, null, 0);
    }

    @Override
    public void start() {
      codec.start();
    }

    @Override
    public void stop() {
      codec.stop();
    }

    @Override
    public void release() {
      codec.release();
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
      return codec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
      return codec.getInputBuffer(index);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
      codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
      return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
      codec.releaseOutputBuffer(index, render);
    }
  }

  @Override
  public MediaCodecWrapper createByCodecName(String name) throws IOException {
    // MediaCodec.createByCodecName throws IOException when the codec cannot be created and
    // IllegalArgumentException for an unknown name; both reach the caller.
    return new MediaCodecWrapperImpl(MediaCodec.createByCodecName(name));
  }
}
