/*
 * Checks how MySurface turns touch events into touch messages for the engine. Each event is
 * dispatched to the activity's surface, and the engine calls are parsed back into action, pointer
 * id and point.
 */
package org.norravo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvenix.CallActivity;
import org.zenvenix.CallActivityStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MySurfaceTest {
  MySurface surface;

  @Before
  public void setUp() {
    surface = CallActivityStart.surface(Robolectric.buildActivity(CallActivity.class, new Intent()).setup().get());
    // Cleared after setup, so only the messages from this test's touches are compared.
    ShadowRTCEngine.calls.clear();
  }

  /** A touch event whose pointers have ids 0, 1, ... at the given x, y pairs. */
  void touch(int action, float... xy) {
    // Each x, y pair makes one pointer, and an odd trailing value is ignored.
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // The arguments after the coordinates are meta state, button state, x and y precision, device
    // id, edge flags, source and flags.
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /** The touches the engine was sent, each as "action pointerId x,y". */
  static List<String> sent() throws Exception {
    List<String> sent = new ArrayList<>();
    for (String call : ShadowRTCEngine.calls) {
      // Every recorded call must be a SendMessage with key "touch", or the parse or the assert
      // fails.
      JSONObject json = new JSONObject(call.substring("SendMessage: ".length()));
      assertEquals("touch", json.getString("key"));
      sent.add(json.getInt("action") + " " + json.getInt("pointerId") + " " + json.getInt("x") + "," + json.getInt("y"));
    }
    return sent;
  }

  @Test
  public void touchSendsDownMoveUp() throws Exception {
    touch(MotionEvent.ACTION_DOWN, 1000, 500);
    touch(MotionEvent.ACTION_MOVE, 1100, 520);
    touch(MotionEvent.ACTION_UP, 1100, 520);
    assertEquals(List.of("0 0 1000,500", "2 0 1100,520", "1 0 1100,520"), sent());
  }

  @Test
  public void moveAndPointerUpRules() throws Exception {
    touch(MotionEvent.ACTION_DOWN, 100, 500);
    touch(MotionEvent.ACTION_MOVE, 200, 500);
    // Pointer index 1 sits in the bits at ACTION_POINTER_INDEX_SHIFT, so this is the second finger
    // going down.
    touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 500, 1000, 600);
    touch(MotionEvent.ACTION_MOVE, 200, 500, 1050, 600);
    touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 500, 1050, 600);
    touch(MotionEvent.ACTION_UP, 200, 500);
    // Pointer-down and pointer-up come out as actions 0 and 1 with pointer id 1, and the second
    // finger's move is sent. Unlike in the first test, no move of pointer 0 is sent.
    assertEquals(List.of("0 0 100,500", "0 1 1000,600", "2 1 1050,600", "1 1 1050,600", "1 0 200,500"), sent());
  }
}
