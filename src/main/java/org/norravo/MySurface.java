/*
 * Displays decoded video and sends touch input to the remote session. When the surface is created
 * it hands the Surface to MyApplication.rtc_cb.InitDecode2, calls MyApplication.rtc.Connect with a
 * fixed JSON configuration, and then calls SdlHide(0). Touches become JSON strings built by
 * IOEventJson and sent through MyApplication.rtc.SendMessage. At most two pointers are tracked, a
 * first and a second finger, and each one's last position is kept so that moves can be filtered.
 * Key events are not consumed, and the accelerometer listener is switched on in handleResume and
 * off in handlePause.
 */
package org.norravo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import org.zenvenix.MyApplication;

public class MySurface extends SurfaceViewRenderer implements SurfaceHolder.Callback,
        View.OnKeyListener, View.OnTouchListener, SensorEventListener {

    protected Display mDisplay;
    protected SensorManager mSensorManager;
    protected float mWidth, mHeight;
    public boolean mIsSurfaceReady;
    /**
     * Static, so each constructor overwrites it with its own application context; surfaceCreated
     * connects only when it is non-null.
     */
    public static MyApplication myapp = null;

    /**
     * Row 0 holds the last x,y of the first pointer and row 1 those of the second pointer; they
     * are written on down and on every move, so each move's delta is measured from the previous
     * event.
     */
    private float [][] lastTouchMVXY = new float[2][2];
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Pointer id sent with the next message; it persists across events, so it holds whichever id
     * was last assigned.
     */
    private int mId = 0;
    /**
     * -1 means no pointer has gone down yet; these ids are not cleared on up, so ACTION_MOVE looks
     * them up with findPointerIndex and skips any that are absent from the event.
     */
    private int mActivePointerId = -1;
    private int mSecondaryPointerId = -1;
    private int mMovePointerId = -1;

    public MySurface(Context context) {
        super(context);
        myapp = (MyApplication)context.getApplicationContext();
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(this);
        setOnTouchListener(this);
        // Used here only to log the display refresh rate in surfaceCreated.
        mDisplay = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Placeholder size until surfaceChanged stores the real pixel size.
        mWidth = 1.0f;
        mHeight = 1.0f;
        mIsSurfaceReady = false;
    }

    public void handlePause() {
        enableSensor(Sensor.TYPE_ACCELEROMETER, false);
    }

    public void handleResume() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(this);
        setOnTouchListener(this);
        // Registers for the default accelerometer at SENSOR_DELAY_GAME; handlePause undoes this.
        enableSensor(Sensor.TYPE_ACCELEROMETER, true);
    }

    public Surface getNativeSurface() {
        return getHolder().getSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("SDL_dev", "surfaceCreated()");
        if (myapp != null){
            // The decoder is bound to this surface before Connect starts the session.
            MyApplication.rtc_cb.InitDecode2(holder.getSurface());
            Log.v("SDL_dev", "getRefreshRate" + mDisplay.getRefreshRate());
            // Connection settings passed unchanged to Connect as one JSON string: address map,
            // share id, type and an app payload.
            String playCfg = "{\"addrs\":{\"203.0.113.10\":10088}, \"shareId\": 0," +
                    " \"type\": 2, \"payload\":{\"packageName\":\"yuanshen\", " +
                    "\"appChannel\": \"aliyun\", \"noOperationTime\": 300 }}";
            MyApplication.rtc.Connect(playCfg);

            MyApplication.rtc.SdlHide(0);
            Log.v("SDL_dev", "SdlHide(0)");
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("SDL_dev", "surfaceDestroyed()");


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("SDL", "surfaceChanged()");

        mWidth = width;
        mHeight = height;



    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int deviceId = event.getDeviceId();
        if (event.getSource() == InputDevice.SOURCE_UNKNOWN) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if (dev != null) {
                dev.getSources();
            }
        }

        // Keys are left to Android
        return false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = -1, pointerId = -1;
        float x = 0, y = 0;
        boolean post_ev = false;

        int mPositionDelta = 1;
        int mTouchSlop = 0;
        // Masking removes the pointer-index bits, so a second finger's down and up still match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            {
                final int index = event.getActionIndex();
                mId = mActivePointerId = event.getPointerId(index);
                x = event.getX(index) ;
                y = event.getY(index);
                lastTouchMVXY[0][0] =  x ;
                lastTouchMVXY[0][1] =  y ;
                action = MotionEvent.ACTION_DOWN;
                post_ev = true;

                break;
            }
            case MotionEvent.ACTION_UP:
            {
                final int index = event.getActionIndex();
                mId = event.getPointerId(index);
                x = event.getX(index);
                y = event.getY(index);
                post_ev = true;
                action = MotionEvent.ACTION_UP;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                final int index = event.getActionIndex();
                mId = mSecondaryPointerId = event.getPointerId(index);
                x = event.getX(index);
                y = event.getY(index);
                lastTouchMVXY[1][0] =  x ;
                lastTouchMVXY[1][1] =  y ;
                post_ev = true;
                // A second finger's down is sent as a plain ACTION_DOWN; only pointerId tells it
                // apart from the first finger.
                action = MotionEvent.ACTION_DOWN;

                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                final int index = event.getActionIndex();
                mId = event.getPointerId(index);
                x = event.getX(index) ;
                y = event.getY(index) ;
                // Every release is reported, a moved pointer's too, so the engine lets it go
                post_ev = true;
                action = MotionEvent.ACTION_UP;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Current indices of the two tracked pointers in this event, or -1 when the
                // pointer is not in it.
                int i=-1, j=-1;
                if (mActivePointerId >= 0)
                    i = event.findPointerIndex(mActivePointerId);
                if (mSecondaryPointerId >= 0)
                    j = event.findPointerIndex(mSecondaryPointerId);
                if (i >= 0)
                {

                    x = event.getX(i);
                    y = event.getY(i);

                    // mPositionDelta is 1, so this is a plain difference, and mTouchSlop is 0, so
                    // any change counts: for example, last x 1000 and new x 1003 give a delta of 3
                    // > 0, and since 1003 > 960 the move is sent.
                    final float deltaX = x - lastTouchMVXY[0][0] * mPositionDelta;
                    final float deltaY = y - lastTouchMVXY[0][1] * mPositionDelta;
                    if (Math.abs(deltaX) > mTouchSlop ||
                            Math.abs(deltaY) > mTouchSlop) {
                        // Only moves right of x = 960 are sent
                        if (x > 960) {
                            mId = mActivePointerId;
                            post_ev = true;
                        }
                    }
                    // Saved even when nothing is sent, so the next delta is taken from this event.
                    lastTouchMVXY[0][0] =  x ;
                    lastTouchMVXY[0][1] =  y ;

                }
                // If both pointers qualify, this block overwrites x, y and mId, and only the
                // second pointer's move is sent for this event.
                if (j >= 0) {
                    float x1 = event.getX(j);
                    float y1 = event.getY(j);

                    final float deltaX = x1 - lastTouchMVXY[1][0] * mPositionDelta;
                    final float deltaY = y1 - lastTouchMVXY[1][1] * mPositionDelta;
                    if (Math.abs(deltaX) > mTouchSlop ||
                            Math.abs(deltaY) > mTouchSlop) {

                        if (x1 > 960) {
                            mId = mSecondaryPointerId;
                            x = x1;
                            y = y1;
                            post_ev = true;
                        }
                    }
                    lastTouchMVXY[1][0] =  x1 ;
                    lastTouchMVXY[1][1] =  y1 ;
                }
                action = MotionEvent.ACTION_MOVE;
            }
        }
        // A negative id would be sent as 0.
        pointerId = mId;
        if (pointerId < 0)
            pointerId = 0;
        // Only events that set post_ev produce a message, but every touch returns true and is
        // consumed by this view.
        if (post_ev) {
            String str = new IOEventJson().jsonMotionEvent(null, "touch", 0, 0 , x, y, false,action, pointerId);
            MyApplication.rtc.SendMessage(str);
        }
        return true;
    }

    /**
     * Uses only the default sensor of the given type for both register and unregister.
     */
    public void enableSensor(int sensorType, boolean enabled) {
        // TODO: This uses getDefaultSensor - what if we have >1 accels?
        if (enabled) {
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(sensorType),
                    SensorManager.SENSOR_DELAY_GAME, null);
        } else {
            mSensorManager.unregisterListener(this,
                    mSensorManager.getDefaultSensor(sensorType));
        }
    }

    // Sensor events
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        event.sensor.getType();
    }

    /**
     * Captured pointer events are reported as not handled.
     */
    public boolean onCapturedPointerEvent(MotionEvent event) {
        event.getActionMasked();
        return false;
    }
}
