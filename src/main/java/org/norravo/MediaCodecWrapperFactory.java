package org.norravo;

import java.io.IOException;

/**
 * Lets callers choose how a codec wrapper is built from a codec name.
 */
interface MediaCodecWrapperFactory {
  // Creates MediaCodecWrapper with the provided codec name, could throw if failed to create. It's
  // on who call this method to handle exception.
  MediaCodecWrapper createByCodecName(String name) throws IOException;
}
