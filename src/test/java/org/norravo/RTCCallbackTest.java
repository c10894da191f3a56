/*
 * Tests RTCCallback's static engine callbacks. OnDecode picks or remakes a decoder by frame size
 * and codec type and feeds frames into device codecs whose input is recorded. A surface's decoder
 * is released when the surface is made again. The connect, error, message, stats and close
 * callbacks log, return their length and tear down.
 */
package org.norravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.zenvenix.CallActivity;
import org.zenvenix.CallActivityStart;
import org.zenvenix.CallActivityTest;
import org.zenvenix.MyApplication;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class RTCCallbackTest {
  /** The bytes each device codec was given, as "codec:bytes". */
  final List<String> decoded = new ArrayList<>();
  CallActivity activity;

  void addDecoder(String name, String mime) {
    CallActivityStart.addDecoder(name, mime);
    // Each codec declared through ShadowMediaCodec uses 64-byte buffers and copies its input to
    // its output, recording the bytes under its name.
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
      byte[] bytes = new byte[in.remaining()];
      in.get(bytes);
      decoded.add(name + ":" + new String(bytes, StandardCharsets.UTF_8));
      out.put(bytes);
    }));
  }

  @Before
  public void setUp() {
    // The decoder is a static field, so it is cleared here or the previous test's decoder would
    // carry over.
    RTCCallback.decoder = null;
    addDecoder("c2.avc", "video/avc");
    addDecoder("c2.hevc", "video/hevc");
    // The decoders are declared before the activity starts, so the factory's MediaCodecList query
    // finds them.
    activity = Robolectric.buildActivity(CallActivity.class, new Intent()).setup().get();
  }

  /** Decodes frame at width by width * 9 / 16. */
  static void decode(String frame, int width, int type) {
    byte[] bytes = frame.getBytes(StandardCharsets.UTF_8);
    // The height keeps 16:9, so 1280 gives 720 and 640 gives 360; OnDecode returns the length it
    // was given.
    assertEquals(bytes.length, RTCCallback.OnDecode(bytes, bytes.length, width, width * 9 / 16, type, 1000));
  }

  @Test
  public void onDecodeRendersFrames() {
    decode("f1", 1280, 0);
    decode("f2", 1280, 0);
    assertEquals(List.of("c2.avc:f1", "c2.avc:f2"), decoded);
  }

  @Test
  public void onDecodeRemakesDecoderOnChange() {
    decode("a", 1280, 0);
    VideoDecoder first = RTCCallback.decoder;
    decode("b", 1280, 0);
    assertSame(first, RTCCallback.decoder);
    decode("c", 1280, 1);
    assertNotSame(first, RTCCallback.decoder);
    decode("d", 640, 1);
    decode("e", 640, 2);
    // The same size and type reuse the decoder. Type 1 moves to the H265 codec and type 2 back to
    // H264, and a size change within type 1 still decodes on the hevc codec.
    assertEquals(List.of("c2.avc:a", "c2.avc:b", "c2.hevc:c", "c2.hevc:d", "c2.avc:e"), decoded);
    assertEquals(640, MyApplication.rtc_cb.mWidth);
    assertEquals(2, MyApplication.rtc_cb.mCodecType);
  }

  @Test
  public void surfaceDecoderIsReleasedAndGivesWayToFrameCodec() {
    CallActivityStart.createSurface(activity);
    VideoDecoder first = RTCCallback.decoder;
    // The surface is destroyed and created again, as when the app returns from the background.
    CallActivityStart.createSurface(activity);
    // That decoder was released when the surface was made again, so its codec is null and "x"
    // never reaches a device codec.
    first.decode(EncodedImage.builder().setBuffer(ByteBuffer.wrap(new byte[] {'x'}), null).createEncodedImage(), null);
    // The surface's decoder is the last listed codec, H265; an H264 frame at 1920x1080 replaces it.
    decode("a", 1920, 0);
    assertEquals(List.of("c2.avc:a"), decoded);
  }

  @Test
  public void engineCallbacksLogAndReturnLen() throws Exception {
    assertEquals(3, RTCCallback.OnConnected("connected-1", 3));
    assertEquals(4, RTCCallback.OnError("error-1", 4));
    assertEquals(2, RTCCallback.OnMessage(new byte[] {7, 8}, 2));
    assertEquals(5, RTCCallback.OnStats("stats", 5));
    // The connect and error texts are logged with a trailing space, and a message is logged as its
    // size and its byte list.
    assertTrue(CallActivityTest.log().contains("connected-1 \nerror-1 \nOnMessage: size=2message=[7, 8]"));
    decode("a", 1280, 0);
    RTCCallback.OnClose("closed", 6);
    assertTrue(ShadowRTCEngine.calls.contains("Close"));
    assertNull(RTCCallback.decoder);
  }
}
