/*
 * A Java face for a native engine. The static block loads three native libraries in order; if
 * loading fails, the error is written to logcat and to a file on external storage and is not
 * rethrown. The constructor calls the native create() and keeps the handle it returns. Each
 * remaining method is a native call: session setup, Connect and Close, message sending, stats and
 * info queries, and stream control.
 */
package org.norravo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.FileWriter;
import java.io.IOException;

public class RTCEngine {
    private static final String TAG = "RTCEngine";
    public static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    //define the file-writer reference
    static java.io.FileWriter g_fp=null;

    /**
     * Handle returned by create(), fixed for the object's lifetime.
     */
    private final long nativeRTCEngine;

    static {
        try {
            //libc++_shared
            System.loadLibrary("c++_shared");
            System.loadLibrary("SDL2");
            System.loadLibrary("p2prtc");
        } catch (UnsatisfiedLinkError ule) {
            Log.v(TAG, "ule.getMessage(): " + ule.getMessage());
            String sFilePathName = SDPATH + "/dev-java-log-loadlib.txt";
            String str = ule.getMessage() + " \n";
            try {
                // The writer is opened once and kept open in the static field.
                if (g_fp == null)
                    g_fp = new FileWriter(sFilePathName);
                g_fp.write(str);
                g_fp.flush();
                // Write to file
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public RTCEngine() {
        nativeRTCEngine = create();
    }

    private static native long create();

    public native int CreateRTCClient();
    public native void register(Context context);
    public native void unRegister();
    public native int setAssetManager(AssetManager assetMgr);
    public native int setFilePath(String path);
    public native int regVip(int vip_type, String vipKey);
    public native String getRTCVersion();
    public native int Connect(String params);
    public native int Close();
    public native int CallBackTest();
    public native int RegisterCb(String params);
    public native int SetSurface(Surface surface);
    public native int SetWind(SurfaceView[] views);
    public native int SendMessage(String params);
    public native String GetStats();
    public native String GetInfoAPI();

    public native String GetSessionList();
    public native String GetRtcInfo(int params);
    public native int CloudGameAPI(String params);
    public native int ChangeCamera(int changeCamera);
    public native int GetState();
    public native int MuteRemoteStream();
    public native int ResumeRemoteStream();
    public native int StartStreaming();
    public native int SendMessageData(byte[] buffer);
    public native int setRandId(String randId);
    public native int setIOMode(int iomode);
    public native int setIntIp(String intip);
    public native int setPassWord(String password);
    public native int setVipType(int vipType);
    public native int setLoginId(String loginid);
    public native int setName(String name);
    public native int setPort(int port);
    public native int SetShareId(int shareId);
    public native int setMacAddr(String macAddr);

    public native int SdlHide(int hideflag);

}
