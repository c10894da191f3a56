// Stand-in for the native engine library p2prtc (the maker's, not available here): a Robolectric
// shadow of RTCEngine's called native methods. It connects to nothing; it prints each call and
// keeps it in calls, "Name: argument", so a run can show what the engine was sent.
package org.norravo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCEngine.class)
public class ShadowRTCEngine {
  public static final List<String> calls = new ArrayList<>();

  private static int record(String call) {
    System.out.println("p2prtc stand-in: " + call);
    calls.add(call);
    return 0;
  }

  @Implementation
  protected static long create() {
    record("create");
    return 1;
  }

  @Implementation
  protected int Connect(String params) {
    return record("Connect: " + params);
  }

  @Implementation
  protected int SendMessage(String params) {
    return record("SendMessage: " + params);
  }

  @Implementation
  protected int SdlHide(int hideflag) {
    return record("SdlHide: " + hideflag);
  }

  @Implementation
  protected int Close() {
    return record("Close");
  }
}
