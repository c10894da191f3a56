/*
 * Launches CallActivity as a device would. It also provides helpers the other tests share:
 * addDecoder registers device decoders, surface finds the activity's MySurface, and createSurface
 * runs the holder callbacks the system would. The start test then prints every call the engine
 * received and renders the decor view into a PNG.
 */
package org.zenvenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norravo.MySurface;
import org.norravo.ShadowRTCEngine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * Starts the app as a device would: declares the device's decoders, launches CallActivity on a
 * landscape 1920x1080 screen, fires the surface's surfaceCreated, then prints what the engine
 * stand-in received and writes target/call-screen.png.
 * Run: mvn -q test -Dtest=CallActivityStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallActivityStart {
  /** Declares a device decoder for mime. */
  public static void addDecoder(String name, String mime) {
    // A decoder entry with a 1920x1080 format and the flexible YUV 4:2:0 colour format, so
    // MediaCodecList(REGULAR_CODECS) lists it.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080)).setIsEncoder(false)
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
        .build());
  }

  /** The activity's video surface. */
  public static MySurface surface(CallActivity activity) {
    // Child 0, because CallActivity sets the surface as content before adding its fragment to the
    // same frame.
    return (MySurface) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Fires surfaceCreated and surfaceChanged on the activity's MySurface, as the system would. */
  public static MySurface createSurface(CallActivity activity) {
    MySurface surface = surface(activity);
    FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
    // surfaceCreated is called by hand on each callback, then emitSurfaceChanged reports a
    // 1920x1080 RGBA_8888 surface.
    for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080);
    return surface;
  }

  @Test
  public void start() throws Exception {
    addDecoder("c2.device.avc.decoder", "video/avc");
    addDecoder("c2.device.hevc.decoder", "video/hevc");
    // The ROOMID extra becomes the contact name on the overlay.
    Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CallActivity.class)
        .putExtra("org.appspot.apprtc.ROOMID", "Living room PC");
    // setup runs create, start and resume, so the fragment and its buttons exist before the
    // surface is created.
    ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
    createSurface(controller.get());

    System.out.println("The engine stand-in received:");
    for (String call : ShadowRTCEngine.calls) System.out.println("  " + call);

    View root = controller.get().getWindow().getDecorView();
    // Native graphics mode lets the draw below produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target folder must exist.
    try (FileOutputStream out = new FileOutputStream("target/call-screen.png")) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/call-screen.png");
  }
}
