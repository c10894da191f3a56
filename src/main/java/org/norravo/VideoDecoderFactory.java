/*
 * Reports which codecs can be decoded and makes a decoder for a chosen one.
 */
package org.norravo;

/**
 * Lists the codecs that can be decoded and creates a decoder for one of them.
 */
public interface VideoDecoderFactory {
  VideoCodecInfo[] getSupportedCodecs();

  VideoDecoder createDecoder(VideoCodecInfo info);
}
