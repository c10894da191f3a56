/*
 * Drives CallActivity and CallFragment under Robolectric. Each test lays out buttons from a JSON
 * file or from the preferences, then taps them. It reads back the engine messages, button labels,
 * visibility and tints, and the log file. Positions and board sizes pack x in the low 16 bits and
 * y in the high bits. The static state in ShadowRTCEngine and RTCCallback is reset before each
 * test.
 */
package org.zenvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norravo.MySurface;
import org.norravo.RTCCallback;
import org.norravo.ShadowRTCEngine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class CallActivityTest {
  /**
   * The board equals the 1920x1080 screen, so preference layouts that use it are placed unscaled.
   */
  static final int BOARD = 1920 | (1080 << 16);
  MyApplication app;
  ActivityController<CallActivity> controller;
  CallFragment fragment;

  @Before
  public void setUp() {
    // The application's onCreate has already run, so its preferences and statics exist.
    app = (MyApplication) RuntimeEnvironment.getApplication();
    ShadowRTCEngine.calls.clear();
    RTCCallback.decoder = null;
  }

  static int pos(int x, int y) {
    // For example, pos(100, 200) = 100 + 200 * 65536 = 13107300, and an x above 65535 spills into
    // y.
    return x | (y << 16);
  }

  /** The key layout JSON for game mode 0 on a board of the given size. */
  void writeLayout(int board, String entries) throws Exception {
    // Written where jsonKBfileInit points mKBfilePath, in the game-mode 0 section with the board
    // size in IOWH0.
    Files.write(new File(app.getFilesDir(), "kbfile.json").toPath(), ("{\"KBMode\":{\"GameMode\":0,\"IOWH0\":"
        + board + ",\"IOGame0\":[" + entries + "]}}").getBytes(StandardCharsets.UTF_8));
  }

  static String entry(String key, int pos, boolean odd) {
    return "{\"key\":\"" + key + "\",\"pos\":" + pos + ",\"bntSize\":100,\"oddEvent\":" + odd + "}";
  }

  void setPrefs(String... entries) {
    // Each entry is "key:pos", optionally followed by more fields as in ":0:1"; commit writes
    // synchronously, so the fragment sees the entries at launch.
    app.g_sp.edit().putInt("IOWH0", BOARD).putStringSet("IOGame0", new HashSet<>(Arrays.asList(entries))).commit();
  }

  CallActivity launch() {
    Intent intent = new Intent(app, CallActivity.class).putExtra("org.appspot.apprtc.ROOMID", "Room 7");
    controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
    // The fragment was added to android.R.id.content, so it is found by that id.
    fragment = (CallFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    return controller.get();
  }

  FrameLayout container() {
    return controller.get().findViewById(R.id.buttons_call_container);
  }

  FloatingActionButton button(String key) {
    // mFBntList runs parallel to mKeyList, so the key's index picks its button.
    return fragment.mFBntList.get(fragment.mKeyList.indexOf(key));
  }

  List<String> labels() {
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < container().getChildCount(); i++) {
      View v = container().getChildAt(i);
      // The labels come from each button's TextDrawable, in container order.
      if (v instanceof FloatingActionButton) labels.add(((TextDrawable) ((FloatingActionButton) v).getDrawable()).getText());
    }
    return labels;
  }

  static void touch(View v, int action, float x, float y) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  /** Presses and releases the button of key, releasing at (x, y). */
  void tap(String key, float x, float y) {
    touch(button(key), MotionEvent.ACTION_DOWN, x, y);
    touch(button(key), MotionEvent.ACTION_UP, x, y);
    // Advances the main looper two seconds, so any delayed tasks the touch posted run before the
    // next step.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** The messages the engine was sent, each as "key action". */
  static List<String> sent() throws Exception {
    List<String> sent = new ArrayList<>();
    for (String call : ShadowRTCEngine.calls) {
      // Other engine calls, such as Connect, are skipped.
      if (!call.startsWith("SendMessage: ")) continue;
      JSONObject json = new JSONObject(call.substring("SendMessage: ".length()));
      sent.add(json.getString("key") + " " + json.getInt("action"));
    }
    return sent;
  }

  public static String log() throws Exception {
    // The file under RTCCallback.SDPATH where the logged lines, including the activity's event
    // names, end up.
    return new String(Files.readAllBytes(Paths.get(RTCCallback.SDPATH, "dev-java-log-cb.txt")), StandardCharsets.UTF_8);
  }

  static int tint(View v) {
    return v.getBackgroundTintList().getDefaultColor();
  }

  @Test
  public void startShowsSurfaceWithCallOverlay() {
    CallActivity activity = launch();
    assertNotNull(MyApplication.rtc);
    assertNotNull(RTCCallback.decoderFactory);
    View surface = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(surface instanceof MySurface);
    // The surface is the renderer that the activity gave to rtc_cb.
    assertSame(surface, MyApplication.rtc_cb.fullscreenRenderer);
    assertEquals("Room 7", ((TextView) activity.findViewById(R.id.contact_name_call)).getText().toString());
    assertTrue(activity.findViewById(R.id.exitButton).isShown());
  }

  @Test
  public void surfaceCreatedMakesDecoderThenConnects() {
    CallActivityStart.addDecoder("c2.avc", "video/avc");
    CallActivityStart.createSurface(launch());
    assertNotNull(RTCCallback.decoder);
    // A decoder exists once the surface is created, and the engine receives Connect before
    // SdlHide.
    assertTrue(ShadowRTCEngine.calls.get(0).startsWith("Connect: {\"addrs\""));
    assertEquals("SdlHide: 0", ShadowRTCEngine.calls.get(1));
  }

  @Test
  public void pauseAndResumeToggleAccelerometer() {
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // An accelerometer is added, so the surface has a sensor to register with.
    shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    MySurface surface = CallActivityStart.surface(launch());
    assertTrue(shadowOf(sm).hasListener(surface));
    // Pausing removes the surface's listener, and resuming adds it back.
    controller.pause();
    assertFalse(shadowOf(sm).hasListener(surface));
    controller.resume();
    assertTrue(shadowOf(sm).hasListener(surface));
  }

  @Test
  public void jsonLayoutPlacesScaledButtons() throws Exception {
    // A layout saved on a 960x540 board is scaled by 2 to the 1920x1080 screen, so 480,270 becomes
    // 960,540.
    writeLayout(pos(960, 540), entry("q", pos(480, 270), false));
    launch();
    assertEquals(Arrays.asList("q"), labels());
    assertEquals(960f, button("q").getX(), 0);
    assertEquals(540f, button("q").getY(), 0);
  }

  @Test
  public void preferencesLayoutPlacesButtons() {
    // The board equals the screen, so 100,200 is used as given.
    setPrefs("q:" + pos(100, 200));
    launch();
    assertEquals(Arrays.asList("q"), labels());
    assertEquals(100f, button("q").getX(), 0);
    assertEquals(200f, button("q").getY(), 0);
    // A recreated fragment view shows the buttons already built.
    controller.get().getFragmentManager().beginTransaction().detach(fragment).commitNow();
    controller.get().getFragmentManager().beginTransaction().attach(fragment).commitNow();
    assertEquals(Arrays.asList("q"), labels());
  }

  @Test
  public void layoutLoadingRules() throws Exception {
    // JSON wins over preferences, and a duplicate key makes no second button.
    setPrefs("p:" + pos(10, 10));
    writeLayout(BOARD, entry("q", pos(1, 1), false) + "," + entry("q", pos(5, 5), false));
    launch();
    assertEquals(Arrays.asList("q"), labels());
    // An entry without oddEvent stops the load; the buttons before it stay and the preferences add theirs.
    writeLayout(BOARD, entry("a", pos(1, 1), false) + ",{\"key\":\"b\",\"pos\":1,\"bntSize\":100},"
        + entry("c", pos(1, 1), false));
    launch();
    // Here the preferences' p follows a, whereas the first launch's complete JSON load left p out.
    assertEquals(Arrays.asList("a", "p"), labels());
  }

  @Test
  public void keyButtonTouchSendsKeys() throws Exception {
    setPrefs("q:" + pos(100, 100), "shl:" + pos(300, 100), "1:" + pos(500, 100), "ang:" + pos(700, 100));
    launch();
    tap("q", 150, 150);
    touch(button("shl"), MotionEvent.ACTION_DOWN, 350, 150);
    // While shl is held, the "1" button is relabelled "!", and releasing shl puts "1" back.
    assertTrue(labels().contains("!"));
    touch(button("shl"), MotionEvent.ACTION_UP, 350, 150);
    assertTrue(labels().contains("1"));
    touch(button("ang"), MotionEvent.ACTION_DOWN, 750, 150);
    touch(button("ang"), MotionEvent.ACTION_MOVE, 760, 150);
    touch(button("ang"), MotionEvent.ACTION_MOVE, 760, 150);
    // Action 0 is down, 1 is up and 2 is move; the second move to the same point sends nothing.
    assertEquals(Arrays.asList("q 0", "q 1", "shl 0", "shl 1", "ang 0", "ang 2"), sent());
  }

  @Test
  public void oddEventKeyLatches() throws Exception {
    // The ":0:1" suffix makes q an oddEvent key.
    setPrefs("q:" + pos(100, 100) + ":0:1");
    launch();
    tap("q", 150, 150);
    assertEquals(0xFFFF0000, tint(button("q")));
    // The first tap latches q down, so only action 0 is sent and the tint becomes 0xFFFF0000.
    assertEquals(Arrays.asList("q 0"), sent());
    tap("q", 150, 150);
    assertEquals(0xFFFFFFFF, tint(button("q")));
    // The second tap sends the up and restores the 0xFFFFFFFF tint.
    assertEquals(Arrays.asList("q 0", "q 1"), sent());
  }

  @Test
  public void directionKeyReleasePoint() throws Exception {
    setPrefs("dir:" + pos(100, 100));
    launch();
    // Centre: 100 + 50 + 100 = 250 across, 100 + 50 = 150 down.
    assertEquals("", fragment.GetDirect(254, 146));
    // Measured from the centre 250,150: 4 across and 4 up gives nothing, +50,+10 gives d, +10,+50
    // gives w, -50,+10 gives a and +10,-50 gives s.
    assertEquals("d", fragment.GetDirect(300, 160));
    assertEquals("w", fragment.GetDirect(260, 200));
    assertEquals("a", fragment.GetDirect(200, 160));
    assertEquals("s", fragment.GetDirect(260, 100));
    tap("dir", 252, 152);
    // Released 2,2 from the centre, the tap sends only the down.
    assertEquals(Arrays.asList("dir 0"), sent());
  }

  @Test
  public void hidTapCyclesDisplayModes() {
    setPrefs("hid:" + pos(100, 100), "1:" + pos(300, 100), "ml:" + pos(500, 100), "w:" + pos(700, 100));
    launch();
    // A long drag to the left is no tap, so the first tap below still makes the first change.
    touch(button("hid"), MotionEvent.ACTION_DOWN, 150, 150);
    touch(button("hid"), MotionEvent.ACTION_UP, 50, 150);
    // Each tap advances the mode. Mode 1 hides keyboard keys such as "1", mode 2 also hides mouse
    // keys such as "ml", mode 3 also hides direction keys such as "w", and mode 0 shows
    // everything. hid is never hidden.
    for (String shown : Arrays.asList("hid ml w", "hid w", "hid", "1 hid ml w")) {
      tap("hid", 150, 150);
      List<String> visible = new ArrayList<>();
      for (String key : fragment.mKeyList) if (button(key).getVisibility() == View.VISIBLE) visible.add(key);
      visible.sort(null);
      assertEquals(shown, String.join(" ", visible));
    }
  }

  PopupMenu openMenu() {
    // Clicking the exit button opens the popup menu.
    controller.get().findViewById(R.id.exitButton).performClick();
    return ShadowPopupMenu.getLatestPopupMenu();
  }

  void choose(PopupMenu menu, android.view.MenuItem item) {
    // Calls the menu's item listener directly with the item, as a choice in the menu would.
    Shadow.<ShadowPopupMenu>extract(menu).getOnMenuItemClickListener().onMenuItemClick(item);
  }

  @Test
  public void chatSendsTypedTextAndMappedKeys() throws Exception {
    setPrefs("q:" + pos(100, 100));
    launch();
    PopupMenu menu = openMenu();
    choose(menu, menu.getMenu().findItem(R.id.menu_chat));
    EditText edit = fragment.mEditText;
    // Choosing chat puts the text field into the button container.
    assertSame(container(), edit.getParent());
    edit.setText("x");
    // Typed text is sent at once as down and up messages, and the field is cleared.
    assertEquals("", edit.getText().toString());
    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    // Delete sends only a bak down.
    assertEquals(Arrays.asList("x 0", "x 1", "bak 0"), sent());
    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(edit, 0);
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // The done action hides the soft keyboard.
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }

  @Test
  public void menuItemsReachActivity() throws Exception {
    CallActivityStart.addDecoder("c2.avc", "video/avc");
    CallActivity activity = launch();
    // The surface is created so that a decoder exists for the hang-up to clear.
    CallActivityStart.createSurface(activity);
    PopupMenu menu = openMenu();
    choose(menu, menu.getMenu().findItem(R.id.menu_help));
    assertTrue(log().contains("onHelp"));
    // Help only logs and leaves the activity open.
    assertFalse(activity.isFinishing());
    choose(menu, menu.getMenu().add(0, 1, 0, "other"));
    assertTrue(ShadowRTCEngine.calls.contains("Close"));
    assertEquals(null, RTCCallback.decoder);
    // Any other item hangs up: the engine gets Close, the decoder is cleared and the activity
    // finishes.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void renewFloatBntRecolours() {
    setPrefs("q:" + pos(100, 100));
    launch();
    fragment.RenewFloatBnt("q", 1);
    // Each mode sets its own tint, read back as the default colour of the button's tint list.
    assertEquals(0xFF0000FF, tint(button("q")));
    fragment.RenewFloatBnt("q", 2);
    assertEquals(0xFFFF0000, tint(button("q")));
    fragment.RenewFloatBnt("q", 0);
    assertEquals(0xFF00CC00, tint(button("q")));
    fragment.RenewFloatBnt("z", 1);
    // An unknown key leaves q's tint as it was.
    assertEquals(0xFF00CC00, tint(button("q")));
  }

  @Test
  public void hideBackgroundSetsAlpha() {
    launch();
    fragment.HideBakground(77);
    // The alpha is read back through a new getDrawable call for bg_1.
    assertEquals(77, app.getResources().getDrawable(R.drawable.bg_1, null).getAlpha());
  }
}
