/*
 * Receives the session's static callbacks and turns incoming video frames into decoder calls. Most
 * callbacks append their text to a log file on external storage through test_log. OnDecode
 * compares each frame's size and codec type with the values stored on MyApplication.rtc_cb. It
 * rebuilds the shared static decoder through InitDecode when they differ or when no decoder
 * exists, then wraps the frame and decodes it. InitDecode2 builds a decoder that draws to a
 * Surface instead of a renderer. release closes MyApplication.rtc, frees the decoder, and is
 * called by OnClose.
 */
package org.norravo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zenvenix.MyApplication;

public class RTCCallback implements Serializable {
    private final Context context;

    private static final String TAG = "RTCCallback";
    /**
     * Resolved once, when the class loads.
     */
    public static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    //define the file-writer reference
    static java.io.FileWriter g_fp=null;
    /**
     * Static and set by the constructor; release closes the session only when it is non-null.
     */
    public static MyApplication myapp = null;

    public native void setClsRef();
    /**
     * Must be set before InitDecode or InitDecode2, which both call getSupportedCodecs on it.
     */
    public static VideoDecoderFactory decoderFactory=null;
    /**
     * Single decoder shared by OnDecode, both init methods and release; null means the next
     * OnDecode builds a new one.
     */
    public static VideoDecoder decoder=null;
    private static final int ENCODE_TIMEOUT_MS = 1000;
    private static final int DECODE_TIMEOUT_MS = 1000;
    /** The queue of encoded frames. */
    private static BlockingQueue<EncodedImage> frameQueue = new LinkedBlockingQueue<>();
    public SurfaceViewRenderer fullscreenRenderer=null;
    /**
     * Size and codec type the current decoder was built for; 0 selects H264 and 1 selects H265 in
     * InitDecode.
     */
    public  int mWidth = 1920;
    public  int mHeight = 1080;
    public int mCodecType = 0;


    public RTCCallback(Context context) {
        this.context = context;
        setClsRef();

        myapp = ((MyApplication)context.getApplicationContext());
    }
    /**
     * Opens the file on first use, which truncates any existing file. It then writes each line
     * followed by " \n" and flushes it; an IOException is printed and the line is lost.
     */
    public static void test_log(String str) {
        String sFilePathName = SDPATH + "/dev-java-log-cb.txt";
        try {
            if (g_fp == null)
                g_fp = new FileWriter(sFilePathName);
            str += " \n";
            g_fp.write(str);
            g_fp.flush();
            // Write to file
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each callback returns len unchanged to its caller.
     */
    public static int  OnConnected(String params, int len){test_log(params); return len;}
    public static int  OnStreaming(String params, int len){test_log(params); return len;}
    public static int  OnMuted(String params, int len){test_log(params);return len;}
    public static int  OnResumed(String params, int len){test_log(params);return len;}
    public static int  OnClose(String params, int len){test_log(params); release(); return len;}
    public static int  OnError(String params, int len){test_log(params);return len;}
    /**
     * Stats go to logcat at error level, not to the file.
     */
    public static int  OnStats(String params, int len){
        Log.e(TAG, "OnStats: params= " + params);
        return len;
    }
    public static int  OnMessage(byte[] message, int len){
        // Arrays.toString prints every byte as a signed decimal; len is logged as given and is not
        // checked against the array length.
        String byte_str = Arrays.toString(message);

        String str = "OnMessage: size=" + len + "message="
                + byte_str;
        test_log(str);
        return len;
    }

    public static int  OnDecode(byte[] frame, int length, int width, int height, int codec_type,
                                long use_time_ns){

        if (decoder != null) {
            int width0 = MyApplication.rtc_cb.mWidth;
            int height0 = MyApplication.rtc_cb.mHeight;
            int codec_type0 = MyApplication.rtc_cb.mCodecType;

            // Example: stored 1920x1080 with type 0 and a frame of 1280x720 with type 0; the width
            // differs, so the decoder is released and set to null and the next block rebuilds it.
            if (width0 != width || height0 != height || codec_type0 != codec_type) {
                String str = "OnDecode: width0=" + Integer.toString(width0) + ", ";
                str += "height0=" + Integer.toString(height0) + ", ";
                str += "codec_type0=" + Integer.toString(codec_type0) + ", ";
                test_log(str);

                str = "OnDecode: width=" + Integer.toString(width) + ", ";
                str += "height=" + Integer.toString(height) + ", ";
                str += "codec_type=" + Integer.toString(codec_type) + ", ";
                test_log(str);

                decoder.release();
                decoder=null;
            }
        }

        if (decoder == null) {
            // Builds the decoder on the renderer given to SetRender, then stores this frame's
            // values so that matching frames reuse it.
            MyApplication.rtc_cb.InitDecode(MyApplication.rtc_cb.fullscreenRenderer, width, height,
                    codec_type);
            MyApplication.rtc_cb.mWidth = width;
            MyApplication.rtc_cb.mHeight = height;
            MyApplication.rtc_cb.mCodecType = codec_type;

            String str = "OnDecode: 0: width=" + Integer.toString(width) + ", ";
            str += "height=" + Integer.toString(height) + ", ";
            str += "codec_type=" + Integer.toString(codec_type) + ", ";
            test_log(str);
        }

        if (decoder != null) {
            // The buffer wraps the caller's array without copying it.
            ByteBuffer buf = ByteBuffer.wrap(frame);
            // Every frame is marked as a delta frame with rotation 0 and qp 25, and its capture
            // time is set to use_time_ns.
            frameQueue.offer(
                    EncodedImage.builder()
                            .setBuffer(buf, null)
                            .setEncodedWidth(width)
                            .setEncodedHeight(height)
                            .setCaptureTimeNs(use_time_ns)
                            .setFrameType(EncodedImage.FrameType.VideoFrameDelta)
                            .setRotation(0)
                            .setQp(25)
                            .createEncodedImage());

            EncodedImage image = null;
            try {
                // The offer just made to the unbounded queue does not block, so this poll normally
                // returns at once rather than waiting the 1000 ms timeout.
                image = frameQueue.poll(DECODE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                decoder.decode(image, new VideoDecoder.DecodeInfo(false, 0));


            } catch (InterruptedException e) {
                String str = "OnDecode: e=" + e;
                test_log(str);
                // An interrupt is logged and then rethrown unchecked to the caller.
                throw new RuntimeException(e);
            }
        }
        // Returns length whether or not a frame was decoded.
        return length;
    }

    public void SetRender(SurfaceViewRenderer fullscreenRenderer){
        this.fullscreenRenderer = fullscreenRenderer;
    }

    public int InitDecode(SurfaceViewRenderer fullscreenRenderer, int width, int height,
                          int codec_type)
    {
        test_log("InitDecode: ");

        VideoCodecInfo videoCodecInfo = null;
        VideoCodecInfo[] vdecCodecInfo = decoderFactory.getSupportedCodecs();

        // Stays 0 when no name matches or codec_type is neither 0 nor 1, so the first supported
        // codec is used; when several names match, the last one wins. Example: with [A, H264,
        // H265] and type 1, codec_idx becomes 2.
        int codec_idx = 0;
        int idx = 0;

        for (VideoCodecInfo codecInfo : vdecCodecInfo) {
            String name = codecInfo.getName();

            if (codec_type == 0) {
                if ("H264".equals(name))
                    codec_idx = idx;
            }
            else if (codec_type == 1) {
                if ("H265".equals(name))
                    codec_idx = idx;
            }

            String str = "startCall: name=" + name + "; i=" + idx;
            test_log(str);
            idx += 1;
        }
        String str = "InitDecode: codec_type= " + codec_type + "; codec_idx=" + codec_idx;
        test_log(str);

        videoCodecInfo = vdecCodecInfo[codec_idx];

        decoder = decoderFactory.createDecoder(videoCodecInfo);
        VideoDecoder.Settings settings =
                new VideoDecoder.Settings(1, width, height);
        test_log("InitDecode: createDecoder ok");

        // Initialized with null, then given the renderer that frames are drawn on.
        decoder.initDecode(settings, null);
        decoder.setMyRender(fullscreenRenderer);

        test_log("InitDecode: initDecode ok");
        return 0;
    }

    public int InitDecode2(Surface surface)
    {
        test_log("InitDecode: ");

        VideoCodecInfo videoCodecInfo = null;
        VideoCodecInfo[] vdecCodecInfo = decoderFactory.getSupportedCodecs();
        int len = vdecCodecInfo.length;

        for (VideoCodecInfo codecInfo : vdecCodecInfo) {
            test_log("startCall: name=" + codecInfo.getName());
        }

        // Always takes the last supported codec, so the list must not be empty.
        videoCodecInfo = vdecCodecInfo[len - 1];

        // The stored size and codec type describe this decoder, so OnDecode replaces it for a
        // frame that differs. A codec that is neither H264 nor H265 stores -1.
        String name = videoCodecInfo.getName();
        mCodecType = "H264".equals(name) ? 0 : "H265".equals(name) ? 1 : -1;
        mWidth = 1920;
        mHeight = 1080;

        // A decoder from an earlier Surface is released before it is replaced.
        if (decoder != null)
            decoder.release();
        decoder = decoderFactory.createDecoder(videoCodecInfo);
        VideoDecoder.Settings settings =
                new VideoDecoder.Settings(1, mWidth, mHeight);
        test_log("InitDecode: createDecoder ok");

        decoder.initDecode2(settings, surface);

        test_log("InitDecode2: initDecode2 ok");
        return 0;
    }

    /**
     * Static so that OnClose can call it; it closes MyApplication.rtc only when myapp and rtc are
     * both set, and nulls the decoder so a later OnDecode rebuilds it.
     */
    public static void release(){

        if (myapp != null){
            if (MyApplication.rtc != null)
                MyApplication.rtc.Close();
        }

        if (decoder != null) {
            decoder.release();
            decoder=null;
        }
    }
}
