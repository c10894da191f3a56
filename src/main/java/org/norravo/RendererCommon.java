package org.norravo;

/**
 * Types shared by the video renderers.
 */
public class RendererCommon {
  /** How a video frame is fitted into its view. */
  public enum ScalingType {}
}
