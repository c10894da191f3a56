/*
 * Names one codec, such as "H264" or "H265", which the factory matches exactly when it creates a
 * decoder.
 */
package org.norravo;

/**
 * A codec by its name, such as "H264" or "H265".
 */
public class VideoCodecInfo {
  private final String name;

  public VideoCodecInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
