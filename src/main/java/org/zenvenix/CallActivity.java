/*
 * Builds the call screen: a MySurface fills the content view, CallFragment is layered on top, and
 * the surface is registered with the shared RTCCallback as the place video renders. Pause and
 * resume go to the surface. Hang-up releases RTCCallback and closes the activity, chat opens the
 * fragment's text field, and the other overlay events only log their names.
 */
package org.zenvenix;

import android.app.Activity;
import android.os.Bundle;

import org.norravo.MySurface;
import org.norravo.RTCCallback;
import org.norravo.RendererCommon;

/**
 * The call screen: the video surface with the call overlay over it.
 */
public class CallActivity extends Activity implements CallFragment.OnCallEvents {
  private MySurface mSurface;
  private CallFragment callFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mSurface = new MySurface(this);
    setContentView(mSurface);
    // Relies on MyApplication.onCreate having created rtc_cb, which the application does before
    // any activity starts.
    MyApplication.rtc_cb.SetRender(mSurface);
    callFragment = new CallFragment();
    // The intent extras reach the fragment, and the tests show the room id extra appearing as the
    // contact name.
    callFragment.setArguments(getIntent().getExtras());
    // Adding the fragment to the content frame after setContentView keeps the surface at child 0,
    // with the overlay above it.
    getFragmentManager().beginTransaction().add(android.R.id.content, callFragment).commit();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The surface stops its accelerometer listener here and registers it again in onResume.
    mSurface.handlePause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mSurface.handleResume();
  }

  @Override
  public void onCallHangUp() {
    RTCCallback.release();
    finish();
  }

  @Override
  public void onChat() {
    callFragment.InitEdit();
  }

  // The screens below are not part of this program.
  @Override
  public void onCaptureFormatChange(int width, int height, int framerate) {
    MyApplication.test_log("onCaptureFormatChange");
  }

  @Override
  public boolean onToggleMic() {
    MyApplication.test_log("onToggleMic");
    return false;
  }

  @Override
  public void onCameraSwitch() {
    MyApplication.test_log("onCameraSwitch");
  }

  @Override
  public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
    MyApplication.test_log("onVideoScalingSwitch");
  }

  @Override
  public void onDisconnect() {
    MyApplication.test_log("onDisconnect");
  }

  @Override
  public void onProfile() {
    MyApplication.test_log("onProfile");
  }

  @Override
  public void onMKeySetting() {
    MyApplication.test_log("onMKeySetting");
  }

  @Override
  public void onMKeyMode() {
    MyApplication.test_log("onMKeyMode");
  }

  @Override
  public void onLogin() {
    MyApplication.test_log("onLogin");
  }

  @Override
  public void onHelp() {
    MyApplication.test_log("onHelp");
  }

  @Override
  public void onSetParams() {
    MyApplication.test_log("onSetParams");
  }

  @Override
  public void onShowList() {
    MyApplication.test_log("onShowList");
  }

  @Override
  public void onCamera() {
    MyApplication.test_log("onCamera");
  }
}
