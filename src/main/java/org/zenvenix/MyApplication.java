/*
 * Runs once at process start. It loads the preferences and the IO mode, makes the key-group holder
 * and installs the decoder factory on RTCCallback. It then creates the engine and its callback in
 * static fields that activities read. It also reads the game mode from the preferences, and
 * locates and reads the key-layout file.
 */
package org.zenvenix;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.norravo.MediaCodecVideoDecoderFactory;
import org.norravo.RTCCallback;
import org.norravo.RTCEngine;

/**
 * Creates the engine, its callback object and the decoder factory, and holds the preferences and
 * the key-layout file.
 */
public class MyApplication extends Application {
  /**
   * Static, so activities reach the engine and its callback without a reference to the
   * application; both stay null until onCreate runs.
   */
  public static RTCEngine rtc = null;
  public static RTCCallback rtc_cb = null;
  public SharedPreferences g_sp = null;
  public int mIOMode = 0;
  public String mKBfilePath = null;
  public MKbd mMKbd = null;

  @Override
  public void onCreate() {
    super.onCreate();
    g_sp = PreferenceManager.getDefaultSharedPreferences(this);
    mIOMode = g_sp.getInt("IOMode", 0);
    mMKbd = new MKbd();
    RTCCallback.decoderFactory = new MediaCodecVideoDecoderFactory();
    rtc = new RTCEngine();
    rtc_cb = new RTCCallback(this);
  }

  public static void test_log(String str) {
    RTCCallback.test_log(str);
  }

  public int getGameMode() {
    // Read on each call, so a changed preference takes effect at once.
    return g_sp.getInt("GameMode", 0);
  }

  /**
   * Points mKBfilePath at the key-layout JSON file in the files folder. No layout is written, so
   * an absent file leaves the buttons to the preferences.
   */
  public void jsonKBfileInit(int width, int height) {
    mKBfilePath = new File(getFilesDir(), "kbfile.json").getPath();
  }

  /** The file's text, or "" when it cannot be read. */
  public String readJson(String fn) {
    try {
      return new String(Files.readAllBytes(new File(fn).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // An absent file and an unreadable one both give "", so callers cannot tell the two apart.
      return "";
    }
  }
}
