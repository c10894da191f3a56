/*
 * Checks the device's codec list for a decoder of each known MIME type and reports the names that
 * have one. On request it builds a MediaCodecVideoDecoder bound to the first device decoder for
 * that type.
 */
package org.norravo;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers "H264" and "H265", each when the device has a decoder for its MIME type.
 */
public class MediaCodecVideoDecoderFactory implements VideoDecoderFactory {
  /**
   * Pairs of codec name and MIME type; getSupportedCodecs lists them in this order.
   */
  private static final String[][] CODECS = {{"H264", "video/avc"}, {"H265", "video/hevc"}};

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    for (String[] codec : CODECS) {
      if (findCodecName(codec[1]) != null) codecs.add(new VideoCodecInfo(codec[0]));
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    for (String[] codec : CODECS) {
      if (codec[0].equals(info.getName())) {
        return new MediaCodecVideoDecoder(
            new MediaCodecWrapperFactoryImpl(), findCodecName(codec[1]), codec[1]);
      }
    }
    // A name that is not in CODECS gets no decoder.
    return null;
  }

  /** The name of the device's first decoder for mime, or null. */
  private static String findCodecName(String mime) {
    // Encoders are skipped, MIME types are compared ignoring case, and the first matching decoder
    // in list order wins.
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (info.isEncoder()) continue;
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase(mime)) return info.getName();
      }
    }
    return null;
  }
}
