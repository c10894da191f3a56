/*
 * Runs a call's control overlay: a popup menu whose entries are handed to the host activity
 * through OnCallEvents, plus a layer of draggable floating buttons that act as an on-screen
 * keyboard and pad. The buttons are built from a JSON layout file or, if that yields nothing, from
 * shared preferences. Positions are stored as x | (y << 16) in a board coordinate space and scaled
 * to the screen. The lists mKeyList, mFBntList, mPosVector, mSizeVector, mOddEventVector and
 * mOEStatusVector share one index per button. Button touches and input in a hidden EditText become
 * IOEventJson motion events sent through myapp.rtc.SendMessage.
 */
package org.zenvenix;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norravo.IOEventJson;
import org.norravo.RendererCommon;
import org.zenvenix.view.FloatingButton;

/**
 * The host activity must implement OnCallEvents, because onAttach casts it. Most methods then
 * reach the activity by casting callEvents back to Activity, so they need the fragment to be
 * attached first.
 */
public class CallFragment extends Fragment {
  private TextView contactView;
  private ImageButton cameraSwitchButton;
  private ImageButton videoScalingButton;
  private ImageButton toggleMuteButton;
  private TextView captureFormatText;
  private SeekBar captureFormatSlider;
  private OnCallEvents callEvents;
  private RendererCommon.ScalingType scalingType;
  private boolean videoCallEnabled = true;

  /**
   * dX and dY hold the offset from the raw touch point to the view's top-left corner, taken at
   * ACTION_DOWN, so that a drag keeps the grab point under the finger.
   */
  private float dX;
  private float dY;
  private float downRawX;
  private float downRawY;
  private final float CLICK_DRAG_TOLERANCE = 10;

  private Toast logToast;
  /**
   * Cancels the previous toast so that a burst of messages replaces one another instead of
   * queueing. Nothing is shown before onAttach has set callEvents.
   */
  private void logAndToast(String msg) {
    if (callEvents == null) return;
    Activity mAct = (Activity) callEvents;
    if (logToast != null) {
            logToast.cancel();
    }
    logToast = Toast.makeText(mAct, msg, Toast.LENGTH_SHORT);
    logToast.show();
  }

  public MyApplication myapp = null;
  Context mContext = null;
  public FrameLayout mFragLayout2 = null;
  public FloatingActionButton mFBnt = null;
  public TextDrawable mTextDrawable = null;
  public List<FloatingActionButton> mFBntList = null;
  public List<String> mKeyList = null;
  public EditText mEditText = null;
  public Vector<Integer> mPosVector = null;
  public Vector<Integer> mSizeVector = null;
  public Vector<Boolean> mColorVector = null;
  public Vector<Boolean> mOddEventVector = null;
  public Vector<Boolean> mOEStatusVector = null; //odd event's status, true->down
  /**
   * The parsed keyboard JSON is cached here after the first load, so later loads reuse it instead
   * of re-reading the file.
   */
  public JSONObject mRoot = null;
  public String mKey = null;
  /**
   * Packed board size: the low 16 bits hold the board width and the upper bits hold the height.
   */
  public Integer mWH = null;
  public Integer mPos = null;

  /**
   * Only row 0 is used here: it holds the last raw touch point, so ACTION_MOVE can tell whether
   * the pointer actually moved.
   */
  private float[][] lastTouchMVXY = new float[2][2];
  private int mId = 0;
  private int mActivePointerId = -1;
  private int mSecondaryPointerId = -1;
  private int mMovePointerId = -1;

  /**
   * Filled from the display metrics and used by the touch listener to fit the video frame into the
   * screen.
   */
  private int screenWidth = 0;
  private int screenHeight = 0;

  /**
   * The EditText and its three listeners are built only once. Later calls just re-add it when it
   * is no longer a child of mFragLayout2, so mFragLayout2 must already be non-null.
   */
  public void InitEdit() {
    if (mEditText == null) {
      Activity mAct = ((Activity) callEvents);
      mEditText = new EditText(mAct);
      mEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
              // A null event means the IME sent an editor action rather than a key, so the action
              // id is shown as a toast.
              if (event == null)
                logAndToast("actionId=" + actionId);
              InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Activity.INPUT_METHOD_SERVICE);
              // Returning false after hiding the keyboard lets the default handling of the action
              // run as well.
              if (actionId == EditorInfo.IME_ACTION_DONE) {
                  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                  return false;
              } else if (event != null) {
                  if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                      return false;
                  }
              }

              // Any other editor action is consumed.
              return true;
          }
      });

      mEditText.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View view, int i, KeyEvent keyEvent) {
              // Only the listed keycodes get a short name. Any other key leaves key empty and
              // sends nothing here; typed characters arrive through the TextWatcher below instead.
              String key = "";
              switch (i) {
                  case KeyEvent.KEYCODE_TAB:
                      key = "tab";
                      break;
                  case KeyEvent.KEYCODE_DEL:
                      key = "bak";
                      break;
                  case KeyEvent.KEYCODE_ALT_LEFT:
                      key = "alt";
                      break;
                  case KeyEvent.KEYCODE_ENTER:
                      key = "ent";
                      break;
                  case KeyEvent.KEYCODE_DPAD_CENTER:
                      key = "dpa";
                      break;
                  case KeyEvent.KEYCODE_DPAD_LEFT:
                      key = "<";
                      break;
                  case KeyEvent.KEYCODE_DPAD_RIGHT:
                      key = ">";
                      break;
                  case KeyEvent.KEYCODE_DPAD_UP:
                      key = "^";
                      break;
                  case KeyEvent.KEYCODE_DPAD_DOWN:
                      key = "v";
                      break;
                  case KeyEvent.KEYCODE_META_LEFT:
                      key = "com";
                      break;
                  case KeyEvent.KEYCODE_CTRL_LEFT:
                      key = "ctr";
                      break;
                  case KeyEvent.KEYCODE_ESCAPE:
                      key = "esc";
                      break;
              }

              if (!key.equals("")) {
                  IOEventJson rpi = new IOEventJson();
                  // Only a key-down counts as down. Every other key action, ACTION_MULTIPLE
                  // included, is sent as an up.
                  int act = keyEvent.getAction() == KeyEvent.ACTION_DOWN ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
                  int idx = mKeyList.indexOf(key);
                  // The toggle status is attached only when the key also has a floating button
                  // flagged as an odd event. For example, if "ctr" has a button whose flag is true
                  // and whose status is true, true is sent; a key with no button sends false.
                  boolean OddEvent = idx >= 0 && mOddEventVector.get(idx) ? mOEStatusVector.get(idx) : false;
                  String event = rpi.jsonMotionEvent(null, key, 0, 0, 0, 0, OddEvent, act, 0);
                  myapp.rtc.SendMessage(event);
              }
              // Returning false lets the EditText still handle the key, so DEL, for example, still
              // edits the text.
              return false;
          }
      });
      mEditText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (mEditText != null) {
                // The whole current text is sent as one key press, a down followed by an up, and
                // the field is then cleared. The setText("") call re-enters this callback with
                // empty text, which the empty check skips.
                String key = mEditText.getText().toString();
                if (!key.equals("")) {
                    IOEventJson rpi = new IOEventJson();
                    int idx = mKeyList.indexOf(key);
                    boolean OddEvent = idx >= 0 && mOddEventVector.get(idx) ? mOEStatusVector.get(idx) : false;
                    int act = MotionEvent.ACTION_DOWN;
                    String event = rpi.jsonMotionEvent(null, key, 0, 0, 0, 0, OddEvent, act, 0);
                    myapp.rtc.SendMessage(event);
                    act = MotionEvent.ACTION_UP;
                    event = rpi.jsonMotionEvent(null, key, 0, 0, 0, 0, OddEvent, act, 0);
                    myapp.rtc.SendMessage(event);
                    if (mEditText != null) {
                        mEditText.setText("");
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Clears any text still left after the change, so the field never builds up
            // characters.
            if (mEditText != null) {
                String key = mEditText.getText().toString();
                if (!key.equals("")) {
                    if (mEditText != null) {
                        mEditText.setText("");
                    }
                }
            }
        }
    });

      mFragLayout2.addView(mEditText);
    } else {
      if (mFragLayout2.indexOfChild(mEditText) < 0) {
        mFragLayout2.addView(mEditText);
      }
    }
  }

  /**
   * An empty file read returns false, so InitFloatBnt falls back to shared preferences. With
   * GameMode 1, the keys read are "IOWH1" and "IOGame1". A JSONException also returns false, but
   * any buttons added before the failure stay in the layout and the lists.
   */
  public boolean LoadFloatBntByJson() {
    String content = myapp.readJson(myapp.mKBfilePath);
    if (!content.equals("")) {
      try {
        if (mRoot == null) {
          mRoot = new JSONObject(content);
        }
        JSONObject kbmode = mRoot.getJSONObject("KBMode");
        String gs = Integer.toString(kbmode.getInt("GameMode"));
        mWH = kbmode.getInt("IOWH" + gs);
        // Example: mWH = 0x04380780 gives board_width 0x780 = 1920 and board_height 0x438 = 1080.
        int board_width = mWH & 0x0ffff;
        int board_height = mWH >> 16;

        Activity mAct=((Activity)callEvents);
        DisplayMetrics metrics = new DisplayMetrics();
        mAct.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        JSONArray IOGames = kbmode.getJSONArray("IOGame" + gs);
        for (int i = 0; i < IOGames.length(); i++) {
          JSONObject IOGame = (JSONObject) IOGames.opt(i);
          String key = IOGame.getString("key");
          Integer pos = IOGame.getInt("pos");
          int bntSize = IOGame.getInt("bntSize");
          boolean OddEvent = IOGame.getBoolean("oddEvent");

          int x = pos & 0x0ffff;
          int y = pos >> 16;
          // Board coordinates are scaled to screen pixels. For example, x = 960 on a 1920-wide
          // board with a 2400-pixel-wide screen becomes 960 / 1920 * 2400 = 1200.
          x = (int) ((float) x / board_width * width);
          y = (int) ((float) y / board_height * height);
          // CreateFloatBnt points mFBnt at either a new button or the existing one for this key.
          // Only a new button is added to the layout and to the lists, so a duplicate key keeps
          // its first position and the lists stay index-aligned.
          boolean newOne = CreateFloatBnt(key,bntSize,OddEvent);
          if (newOne) {
            mFragLayout2.addView(mFBnt);
            mFBnt.setX(x);
            mFBnt.setY(y);
            mFBntList.add(mFBnt);
            mKeyList.add(key);
            mPosVector.add(pos);
            mOddEventVector.add(OddEvent);
            mOEStatusVector.add(false);
          }
        }
        // Returns true even when the IOGame array is empty, which still stops the preferences
        // fallback.
        return true;

      } catch (JSONException e) {
        e.printStackTrace();
        return false;
      }
    }
    return false;
  }

  /**
   * Returns early unless the preferences, the container and the host activity are all present. A
   * stored IOWH value of 0 or less means no saved layout, and no buttons are made.
   */
  public void InitFloatBnt() {

    if (myapp.g_sp == null || mFragLayout2 == null || callEvents == null) return;
    if (LoadFloatBntByJson()) return;//bypass sp setting

    SharedPreferences sp = myapp.g_sp;
    String gs = Integer.toString(myapp.getGameMode());
    mWH = sp.getInt("IOWH" + gs, 0);
    if (mWH > 0) {

      Set<String> s = sp.getStringSet("IOGame" + gs, new HashSet<String>());
      if (s.size() > 0) {
        int board_width = mWH & 0x0ffff;
        int board_height = mWH >> 16;

        Activity mAct=((Activity)callEvents);
        DisplayMetrics metrics = new DisplayMetrics();
        mAct.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        for (String str : s) {
          // Each entry reads "key:pos[:size[:odd]]". For example, "a:6553800:80:1" gives key a,
          // pos 6553800 (x 200, y 100), size 80 and odd-event true. A non-numeric field throws
          // NumberFormatException, which is not caught here.
          String[] strArray = str.split(":");
          String key = str.split(":")[0];
          Integer pos = Integer.parseInt(str.split(":")[1]);
          int bntSize = 0;
          if (strArray.length > 2) {
            bntSize = Integer.parseInt(str.split(":")[2]);
          }
          boolean OddEvent = false;
          if (strArray.length > 3) {
            OddEvent = Integer.parseInt(str.split(":")[3]) == 1 ? true : false;
          }
          int x = pos & 0x0ffff;
          int y = pos >> 16;
          x = (int) ((float) x / board_width * width);
          y = (int) ((float) y / board_height * height);
          // CreateFloatBnt does not read its third argument. The odd-event flag that takes effect
          // for the button is the one appended to mOddEventVector below.
          boolean newOne = CreateFloatBnt(key,bntSize,false);
          if (newOne) {
            mFragLayout2.addView(mFBnt);
            mFBnt.setX(x);
            mFBnt.setY(y);
            mFBntList.add(mFBnt);
            mKeyList.add(key);
            mPosVector.add(pos);
            mOddEventVector.add(OddEvent);
            mOEStatusVector.add(false);
          }
        }
      }
    }
  }

  /**
   * Measures against the button last stored in mFBnt, whose centre is shifted 100 px to the right.
   * For a 100×100 button at (0,0) the centre is (150,50): a touch at (300,60) gives offset
   * (150,10) and returns "d", a touch at (160,-100) gives offset (10,-150) and returns "s". An
   * offset within 5 px on both axes returns "".
   */
  public String GetDirect(int x, int y) {
    int xx = (int)mFBnt.getX();
    int yy = (int)mFBnt.getY();
    int w = mFBnt.getWidth();
    int h = mFBnt.getHeight();
    int cx = xx + (w >> 1) + 100;
    int cy = yy + (h >> 1);
    x = x - cx;
    y = y - cy;
    int d = -1;
    if (Math.abs(x) >5 || Math.abs(y) > 5) {
      if (x > 0) d = 0;
      if (y > 0) d = x > y ? 0 : 1;
      if (x < 0) d = y > Math.abs(x) ? 1 : 2;
      // Each later test overrides the earlier ones, so the y < 0 test has the final say whenever
      // it applies.
      if (y < 0) d = Math.abs(x) > Math.abs(y) ? x < 0 ? 2 : 0 : 3;
    }

    String direct = "";
    switch (d) {
      case 0:
        direct = "d";
        break;
      case 1:
        direct = "w";
        break;
      case 2:
        direct = "a";
        break;
      case 3:
        direct = "s";
        break;
    }
    return direct;
  }



  /**
   * The mode value is used directly as the drawable's alpha, from 0 to 255.
   */
  public void HideBakground(int mode){
      Resources r = getResources();
      Drawable background = r.getDrawable(R.drawable.bg_1);
      background.setAlpha(mode); // 0 to 255
  }




  // Returns mode + 1 once any button was changed, 0 otherwise.
  public int HideFBnt(int mode) {
    // Mode 0 shows every button at half alpha with a one-second fade. Modes 1, 2 and 3 hide only
    // the buttons whose key is in mMKbd.mKeyList2, mKeyList0 and mKeyList1 respectively. Any other
    // mode touches nothing and returns 0.
    int keySize = mKeyList.size();
    int result = 0;
    FloatingActionButton fbnt = null;
    for (int i = 0; i < keySize; i++) {
      String key = mKeyList.get(i);

      fbnt = mFBntList.get(i);
      if (fbnt == null || mFragLayout2 == null) continue;
      if (mode == 0) {
        float endAlpha = 0.5f;
        fbnt.setAlpha(endAlpha);
        fbnt.show();
        ObjectAnimator fade = ObjectAnimator.ofFloat(fbnt, "alpha", endAlpha);
        fade.setDuration(1000);
        fade.start();
        result = mode + 1;
      } else if (mode == 1) {
        if (myapp.mMKbd.mKeyList2.indexOf(key) >= 0) {
          fbnt.hide();
        } else {
          continue;
        }
        result = mode + 1;
      } else if (mode == 2) {
        if (myapp.mMKbd.mKeyList0.indexOf(key) >= 0) {
          fbnt.hide();
        } else {
          continue;
        }
        result = mode + 1;
      } else if (mode == 3) {
        if (myapp.mMKbd.mKeyList1.indexOf(key) >= 0) {
          fbnt.hide();
        } else {
          continue;
        }
        result = mode + 1;
      }

    }
    return result;
  }

  /**
   * The two strings line up by position, each unshifted character over its shifted form. For
   * example, '1' at index 1 pairs with '!', and '/' at index 20 pairs with '?'.
   */
  public String specialKeys0 = "`1234567890-=[]\\;',./";
  public String specialKeys1 = "~!@#$%^&*()_+{}|:\"<>?";
  public void ChangeKeyFloatBnt(boolean upCase) {
    if (mKeyList == null || mFBntList == null) return;
    int keySize = mKeyList.size();
    FloatingActionButton fbnt = null;
    String key,key1;
    for (int i = 0; i < keySize; i++) {
      key = mKeyList.get(i);
      int idx = specialKeys0.indexOf(key);
      if (idx >= 0) {//is special key
        key1 = specialKeys1.substring(idx, idx+1);
        fbnt = mFBntList.get(i);
        if (fbnt == null || mFragLayout2 == null) continue;
        // Only the label changes. mKeyList keeps the unshifted key, and the touch listener maps a
        // shifted label back through specialKeys1 before looking it up.
        fbnt.setImageDrawable(new TextDrawable(upCase ? key1:key, 60, mFontColor));
      }
    }
  }

  /**
   * The tint reflects the key's state: mode 1 gives blue, mode 2 red, and any other mode green. An
   * unknown key or missing lists leave every button as it is.
   */
  public void RenewFloatBnt(String key,int mode) {
    if (mKeyList != null && mFBntList != null) {
      int idx = mKeyList.indexOf(key);
      MyApplication.test_log("RenewFloatBnt: key="+key+", idx="+Integer.toString(idx));
      if (idx < 0) return;

      FloatingActionButton fbnt = mFBntList.get(idx);
      if (fbnt != null) {
        if (mode == 1) {
          fbnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF0000FF")));
        } else if (mode == 2) {
          fbnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFF0000")));
        } else {

          fbnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF00CC00")));
        }
      }
    }
    MyApplication.test_log("RenewFloatBnt: end");
  }
  /**
   * Opaque black in ARGB, used for every button label.
   */
  final int mFontColor = 0xff000000;
  /**
   * The first call creates all the parallel lists. A new key returns true with mFBnt set to the
   * new button and only mSizeVector appended, so the caller must append to the other lists. A key
   * already present returns false and points mFBnt at its existing button.
   */
  public boolean CreateFloatBnt(String key, int bntSize, boolean OddEvent) {
    if (mFBntList == null) {
      mFBntList = new ArrayList<>();
      mKeyList = new ArrayList<>();
      mPosVector = new Vector<Integer>();
      mSizeVector = new Vector<Integer>();
      mOddEventVector = new Vector<Boolean>();
      mOEStatusVector = new Vector<Boolean>();
    }

    int idx = mKeyList.indexOf(key);
    if (idx < 0) {
      Activity mAct=((Activity)callEvents);
      mFBnt = new FloatingActionButton(mAct);
      int width = 100;
      int height = 100;
      // A size of 0 or less falls back to 100 px, and that 100 is what mSizeVector records.
      if (bntSize > 0) {
        width = bntSize;
        height = bntSize;
      } else {
        bntSize = 100;
      }
      mSizeVector.add(bntSize);

      ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(width, height);
      mFBnt.setLayoutParams(marginParams);
      mFBnt.setCompatElevation(5);
      mFBnt.setRippleColor(Color.parseColor("#FFFFFFFF"));
      mFBnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFFFF")));
      // IOMode 0 gets its own tint. "hid" is then tinted green whatever the mode.
      if (myapp.mIOMode == 0) {
        mFBnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF13C6DA")));
      }
      mFBnt.setSize(FloatingActionButton.SIZE_MINI);
      // Labels of one or two characters use size 60 and longer ones 30, except "ml", "mr" and
      // "mm", which use 40.
      int fontSize = 60;
      if (key.length() > 2)
        fontSize = 30;
      if (key.equals("ml") || key.equals("mr") || key.equals("mm"))
        fontSize = 40;
      if (key.equals("hid")) mFBnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF00CC00")));
      mTextDrawable = new TextDrawable(key, fontSize, mFontColor);
      mFBnt.setImageDrawable(mTextDrawable);
      mFBnt.setAlpha(0.5f);
      mFBnt.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
          boolean consume = false;
          // Fits the video frame into the screen while keeping its aspect ratio. For example, a
          // 2400×1080 screen (2.22) with a 1920×1080 frame (1.78) is wider, so w becomes 1920 *
          // 1080 / 1080 = 1920 and h stays 1080.
          int image_width = MyApplication.rtc_cb.mWidth;
          int image_height = MyApplication.rtc_cb.mHeight;
          int w = screenWidth;
          int h = screenHeight;
          if ((float) w / h > (float) image_width / image_height) {
            w = image_width * h / image_height;
          } else {
            h = image_height * w / image_width;
          }
          // Pointing mFBnt at the touched view is what lets GetDirect measure against this button.
          mFBnt = (FloatingActionButton) v;
          String key = ((TextDrawable) (((FloatingActionButton) v).getDrawable())).getText();
          int idx = specialKeys1.indexOf(key);
          if (idx >= 0) {
            key = specialKeys0.substring(idx, idx+1);
          }
          mKey = key;
          int idx0 = mKeyList.indexOf(key);
          // OddEvent0 starts as the current toggle status, and only for odd-event keys.
          boolean OddEvent = mOddEventVector.get(idx0);
          boolean OddEvent0 = false;
          if (OddEvent == true)
            OddEvent0 = mOEStatusVector.get(idx0);
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

          switch (event.getAction()) {
            // The drag offsets and the start of the move tracking are both recorded here.
            case MotionEvent.ACTION_DOWN:
              downRawX = event.getRawX();
              downRawY = event.getRawY();
              dX = v.getX() - downRawX;
              dY = v.getY() - downRawY;
              lastTouchMVXY[0][0] = downRawX;
              lastTouchMVXY[0][1] = downRawY;
              consume = true;
              int rawX = (int)downRawX;
              int rawY = (int)downRawY;
              // Each press flips an odd-event key's toggle: red while down, white while up.
              if (OddEvent == true) {
                OddEvent0 = !mOEStatusVector.get(idx0);
                if (OddEvent0 == true) {
                  mFBnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF0000")));
                } else {
                  mFBnt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFFFF")));
                }
                mOEStatusVector.set(idx0, OddEvent0);
              }
              // "hid" and "dpa" send nothing and only take part in dragging. A normal key always
              // sends its down. An odd-event key sends a down only when this press toggled it on.
              // Shift keys also switch the special-key labels to their shifted forms.
              if (idx0 >= 0 && !key.equals("hid") && !key.equals("dpa")) {
                if (OddEvent == false) OddEvent0 = true;
                IOEventJson rpi = new IOEventJson();
                String event0 = rpi.jsonMotionEvent(null, key, w, h, rawX, rawY, OddEvent, MotionEvent.ACTION_DOWN, 0);
                if (OddEvent0 == true) {
                  if (key.equals("shl") || key.equals("shr")) {
                    ChangeKeyFloatBnt(true);
                  }
                  myapp.rtc.SendMessage(event0);
                }
              } else if (key.equals("hid") || key.equals("dpa")) {
                consume = true;
              }
              break;

            case MotionEvent.ACTION_MOVE:
              // The new position is clamped to the parent's bounds less the margins. Only "hid"
              // and "dpa" are actually moved, and the move is instant because the duration is 0.
              int viewWidth2 = v.getWidth();
              int viewHeight2 = v.getHeight();

              View viewParent2 = (View) v.getParent();
              int parentWidth2 = viewParent2.getWidth();
              int parentHeight2 = viewParent2.getHeight();

              float newX2 = event.getRawX() + dX;
              newX2 = Math.max(params.leftMargin, newX2);

              newX2 = Math
                      .min(parentWidth2 - viewWidth2 - params.rightMargin, newX2);


              float newY2 = event.getRawY() + dY;
              newY2 = Math.max(params.topMargin, newY2);

              newY2 = Math.min(
                      parentHeight2 - viewHeight2 - params.bottomMargin, newY2);
              if (key.equals("ang") || key.equals("mm")) {
                // rawX and rawY are declared in the ACTION_DOWN branch; Java switch scope lets
                // this branch use them once they are assigned here.
                rawX = (int)event.getRawX();
                rawY = (int)event.getRawY();
                float deltaMVX = rawX - lastTouchMVXY[0][0];
                float deltaMVY = rawY - lastTouchMVXY[0][1];
                // A move event is sent only when the raw point changed since the last event, and
                // the last point is updated on every move.
                if (Math.abs(deltaMVX) > 0 || Math.abs(deltaMVY) > 0) {
                  IOEventJson rpi = new IOEventJson();
                  String event0 = rpi.jsonMotionEvent(null, key, w, h, rawX, rawY, OddEvent0, MotionEvent.ACTION_MOVE, 0);
                  myapp.rtc.SendMessage(event0);
                }
                consume = true;
              } else if (key.equals("hid") || key.equals("dpa")) {
                v.animate().x(newX2).y(newY2).setDuration(0).start();
                consume = true;
              }
              lastTouchMVXY[0][0] = event.getRawX();
              lastTouchMVXY[0][1] = event.getRawY();
              break;
            case MotionEvent.ACTION_UP:
              // Stores the button's position in screen pixels, packed the same way. For example,
              // (300,200) becomes 300 | (200 << 16) = 13107500.
              int xx = (int) v.getX();
              int yy = (int) v.getY();
              int mPos = xx | (yy << 16);
              if (idx0 >= 0) {
                mPosVector.set(idx0, mPos);
              }

              float x1 = event.getRawX();
              float y1 = event.getRawY();
              float deltaX = x1 - downRawX;
              float deltaY = y1 - downRawY;
              rawX = (int)x1;
              rawY = (int)y1;
              // A "dir" button sends w, a, s or d depending on where the finger lifts. A release
              // too near the centre gives "" and sends nothing.
              if (key.equals("dir")) {
                key = GetDirect(rawX, rawY);
                if (key.equals("")) idx0 = -1;
              }
              //send key
              if (idx0 >= 0 && !key.equals("hid") && !key.equals("dpa")) {
                // an odd-event key left in the down state sends no up event
                boolean sendUp = !(OddEvent == true && OddEvent0 == true);
                IOEventJson rpi = new IOEventJson();
                String event0 = rpi.jsonMotionEvent(null, key, w, h, rawX, rawY, OddEvent, MotionEvent.ACTION_UP, 0);
                // The odd-event state was settled on ACTION_DOWN. A key toggled off on this press
                // sends its up; normal keys always do.
                if (sendUp == true) {
                  if (key.equals("shl") || key.equals("shr")) {
                    ChangeKeyFloatBnt(false);
                  }
                  myapp.rtc.SendMessage(event0);
                }
                consume = true;
              } else if (key.equals("hid") || key.equals("dpa")) {
                // A tap, meaning less than 3 px of movement on both axes, on "hid" or "dpa" keeps
                // asking mMKbd.renewShow for a mode. The loop stops only when HideFBnt reports
                // that it changed at least one button.
                if (myapp.mMKbd != null && Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3) {
                  int mode = 0;
                  int finish = 0;
                  while (finish == 0) {
                    mode = myapp.mMKbd.renewShow(-1);
                    finish = HideFBnt(mode);
                  }
                }
              }
              break;
          }
          // Consuming ACTION_DOWN is what keeps the MOVE and UP events of the same gesture coming
          // to this listener.
          return consume;
        }
      });
      return true;
    } else {
      mFBnt = mFBntList.get(idx);
      return false;
    }

  }

  /**
   * Implemented by the host activity. The popup menu and the rest of the call UI reach the
   * activity only through these callbacks.
   */
  public interface OnCallEvents {
    void onCallHangUp();
    void onCaptureFormatChange(int width, int height, int framerate);
    boolean onToggleMic();
    void onCameraSwitch();
    void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);
    void onDisconnect();
    void onProfile();
    void onMKeySetting();
    void onMKeyMode();
    void onLogin();
    void onHelp();
    void onSetParams();

    void onShowList();

    void onCamera();

    void onChat();
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The container gets a new FrameLayout each time the view is inflated.
    View controlView = inflater.inflate(R.layout.fragment_call, container, false);

    // Create UI controls.
    contactView = controlView.findViewById(R.id.contact_name_call);

    FloatingButton mExitButton = controlView.findViewById(R.id.exitButton);
      mExitButton.setOnClickListener(v -> showMenu(v));

    // On view recreation the views of the old container move into the new one so its buttons
    // are not lost.
    FrameLayout oldLayout = mFragLayout2;
    mFragLayout2 = controlView.findViewById(R.id.buttons_call_container);
    while (oldLayout != null && oldLayout.getChildCount() > 0) {
      View child = oldLayout.getChildAt(0);
      oldLayout.removeView(child);
      mFragLayout2.addView(child);
    }

    // The screen size is measured here too, so the touch listener has it even when no button
    // loader runs.
    mContext = getActivity().getApplicationContext();
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;

    myapp = (MyApplication) mContext.getApplicationContext();
    // Without shared preferences, the overlay shows only the menu button and no floating buttons.
    if (myapp.g_sp == null) {
      return controlView;
    }

    // The keyboard JSON file is set up for the current screen size before InitFloatBnt may read
    // it.
    myapp.jsonKBfileInit(screenWidth, screenHeight);

    // Both branches call InitFloatBnt, so the IOMode value does not change what is loaded here.
    int ioMode = myapp.g_sp.getInt("IOMode", 0);
    if (ioMode == 1) {
      InitFloatBnt();
    } else {

      InitFloatBnt();

    }

    return controlView;
  }

  @Override
  public void onStart() {
    super.onStart();

    // When arguments are present, the room id is shown as the contact name, and a missing video
    // flag counts as a video call.
    Bundle args = getArguments();
    if (args != null) {
      String contactName = args.getString("org.appspot.apprtc.ROOMID");
      contactView.setText(contactName);
      videoCallEnabled = args.getBoolean("org.appspot.apprtc.VIDEO_CALL", true);
    }
    if (!videoCallEnabled && cameraSwitchButton != null) {
      cameraSwitchButton.setVisibility(View.INVISIBLE);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the activity does not implement OnCallEvents.
    callEvents = (OnCallEvents) activity;
  }

  private void showMenu(View v) {
    // Each menu item id is forwarded to its callback, and any id not listed also hangs up.
    // Returning true marks every click as handled.
    PopupMenu popupMenu = new PopupMenu(getActivity().getApplicationContext(), v);
    popupMenu.inflate(R.menu.popup_menu);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_profile:
            callEvents.onProfile();
            break;
          case R.id.menu_get_list:
            callEvents.onShowList();
            break;
          case R.id.menu_params:
            callEvents.onSetParams();
            break;
          case R.id.menu_io_define:
            callEvents.onMKeySetting();
            break;
          case R.id.menu_login:
            callEvents.onLogin();
            break;
          case R.id.menu_chat:
            callEvents.onChat();
            break;
          case R.id.menu_camera:
            callEvents.onCamera();
            break;
          case R.id.menu_help:
            callEvents.onHelp();
            break;
          case R.id.menu_exit:
            callEvents.onCallHangUp();
            break;
          default:
            callEvents.onCallHangUp();
        }
        return true;
      }
    });
    popupMenu.show();
  }
}
