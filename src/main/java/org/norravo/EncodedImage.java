/*
 * Holds one encoded frame's bytes and metadata together with a reference count. Builder sets the
 * fields, and they stay fixed once the image is built. The count starts at 1 for the creator, each
 * retain adds one and each release removes one. The release that brings the count to zero runs the
 * callback given with the buffer, so the owner of the buffer learns that no holder needs it any
 * more.
 */
package org.norravo;

import java.nio.ByteBuffer;

/**
 * One encoded video frame. It starts with one reference; the release callback runs when the last
 * reference is released.
 */
public class EncodedImage implements RefCounted {
  public enum FrameType { VideoFrameDelta }

  public final ByteBuffer buffer;
  public final int encodedWidth;
  public final int encodedHeight;
  public final long captureTimeNs;
  public final FrameType frameType;
  public final int rotation;
  /**
   * Boxed, so an unset quantizer stays null rather than reading as 0.
   */
  public final Integer qp;
  private final Runnable releaseCallback;
  /**
   * Guarded by this image's lock; it starts at 1 because the creator already holds a reference.
   */
  private int refCount = 1;

  private EncodedImage(Builder builder) {
    buffer = builder.buffer;
    encodedWidth = builder.encodedWidth;
    encodedHeight = builder.encodedHeight;
    captureTimeNs = builder.captureTimeNs;
    frameType = builder.frameType;
    rotation = builder.rotation;
    qp = builder.qp;
    releaseCallback = builder.releaseCallback;
  }

  @Override
  public synchronized void retain() {
    refCount++;
  }

  @Override
  public void release() {
    synchronized (this) {
      if (--refCount > 0) return;
    }
    // The callback runs after the lock is left, so other threads are never kept waiting in retain
    // or release while it works; it is skipped when the buffer was given a null callback.
    if (releaseCallback != null) releaseCallback.run();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private ByteBuffer buffer;
    private Runnable releaseCallback;
    private int encodedWidth;
    private int encodedHeight;
    private long captureTimeNs;
    private FrameType frameType;
    private int rotation;
    private Integer qp;

    /**
     * The buffer and its callback are set together because the callback is what frees this buffer.
     */
    public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) {
      this.buffer = buffer;
      this.releaseCallback = releaseCallback;
      return this;
    }

    public Builder setEncodedWidth(int encodedWidth) {
      this.encodedWidth = encodedWidth;
      return this;
    }

    public Builder setEncodedHeight(int encodedHeight) {
      this.encodedHeight = encodedHeight;
      return this;
    }

    public Builder setCaptureTimeNs(long captureTimeNs) {
      this.captureTimeNs = captureTimeNs;
      return this;
    }

    public Builder setFrameType(FrameType frameType) {
      this.frameType = frameType;
      return this;
    }

    public Builder setRotation(int rotation) {
      this.rotation = rotation;
      return this;
    }

    public Builder setQp(Integer qp) {
      this.qp = qp;
      return this;
    }

    public EncodedImage createEncodedImage() {
      return new EncodedImage(this);
    }
  }
}
