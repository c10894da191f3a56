// Stand-in for the native engine library p2prtc: RTCCallback.setClsRef, which hands the callback
// object to the engine, only prints itself here.
package org.norravo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCCallback.class)
public class ShadowRTCCallback {
  @Implementation
  protected void setClsRef() {
    System.out.println("p2prtc stand-in: setClsRef");
  }
}
