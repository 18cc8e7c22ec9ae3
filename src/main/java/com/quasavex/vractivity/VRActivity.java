package com.quasavex.vractivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.psmart.aosoperation.SysActivity;
import com.psmart.vrlib.QuasavexSDK;
import com.psmart.vrlib.VRDataUtils;

public class VRActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "VRActivity";
    static String bitmapPath = "/sdcard/input.bmp";
    protected SurfaceView MySurfaceView;
    public long nativePtr;
    public Bitmap bt;
    public static MyHandler mHandler;
    private static final String SEETHROUGH_SETTING_PACKAGE_NAME = "com.pvr.seethrough.setting";
    private boolean SeeThroughSettingExist = false;
    private int globalBoundaryStatus = -1;
    private int appBoundaryStatus = -1;
    public static VRActivity activitypico;

    protected void hideBottomUIMenu() {
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * init your program vars here
     */
    public void QuasaVexInit() {

        Log.i(TAG, "globalBoundaryStatusToC = " + VRDataUtils.getGlobalBoundaryEnableStatus());
        Log.i(TAG, "globalBoundaryStatusToB = " + VRDataUtils.get2BGlobalBoundaryEnableStatus());
        if (VRDataUtils.get2BGlobalBoundaryEnableStatus() == 0 || VRDataUtils.getGlobalBoundaryEnableStatus() == 0) {
            globalBoundaryStatus = 0;
        }

        appBoundaryStatus = VRDataUtils.getAppBoundaryEnableStatus(this);
        Log.i(TAG, "appBoundaryStatus = " + appBoundaryStatus);
        mHandler=new MyHandler();
        activitypico=this;
    }

    /**
     * This is used for SDK, do not modify this function!!!
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep a pointer to the C++ instance of this app class,
        // received in onCreate.
        super.onCreate(savedInstanceState);
        QuasaVexInit();
        Log.i(TAG, "  onCreate begin! " + QuasavexSDK.getSDKVersion());
        LinearLayout mFrameLayout = new LinearLayout(this);
        LinearLayout.LayoutParams mFrameLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mFrameLayout.setBackgroundColor(Color.WHITE);
        MySurfaceView = new SurfaceView(this);
        SurfaceHolder mSurfaceHolder = MySurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        LinearLayout.LayoutParams mSurfaceViewParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFrameLayout.addView(MySurfaceView, mSurfaceViewParam);
        setContentView(mFrameLayout, mFrameLayoutParams);
        MySurfaceView.requestFocus();
        nativePtr = getNativePtr();
        hideBottomUIMenu();
        Log.i(TAG, "  onCreate end!");

    }

    /**
     * This is used for SDK, do not modify this function!!!
     */
    protected void onDestroy() {
        Log.i(TAG, "  onDestroy begin!");
        nativeDestroy(nativePtr);
        if (activitypico == this) {
            mHandler.removeMessages(3);
            activitypico = null;
        }
        Log.i(TAG, "  onDestroy end!");
        super.onDestroy();
    }

    /**
     * This is used for SDK, do not modify this function!!!
     */
    protected void onPause() {
        Log.i(TAG, "  onPause begin!");
        nativePause(nativePtr);
        Log.i(TAG, "  onPause end!");
        super.onPause();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (QuasavexSDK.isunitylogo) {
                this.finish();
            }
        }

        int dialogShow = QuasavexSDK.GetDialogState();
        Log.i(TAG, "onKeyDown KeyCode = " + event.getKeyCode() + " dialogShow = " + dialogShow);
        if (SeeThroughSettingExist) {
            // stop the default action.
            if (dialogShow >= 0) {
                Log.i(TAG, "onKeyDown return false");
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int dialogShow = QuasavexSDK.GetDialogState();
        Log.i(TAG, "onKeyUp KeyCode = " + event.getKeyCode() + " dialogShow = " + dialogShow);
        if (SeeThroughSettingExist) {
            // stop the default action.
            if (dialogShow >= 0) {
                int midres = event.getKeyCode() + QuasavexSDK.GetIntConfig(CALL_BY_CONFIRMKEY) * 999;
                int extra_type = -1;//-1 : notset,adjust; 0:adjust; 1:virtual; 2:translucence;
                if (midres == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    //―
                    extra_type = 1;

                }
                if (midres == KeyEvent.KEYCODE_VOLUME_UP) {
                    // ＋
                    extra_type = 0;
                }

                if (midres == KeyEvent.KEYCODE_BUTTON_A + 999) {
                    // confirm key
                    extra_type = 2;
                }


                Log.i(TAG, "onKeyUp midres = " + midres + ". finally, extra_type = " + extra_type);
                //call the see through setting app
                VRDataUtils.Pvr_callSeeThroughSetting(this, extra_type);
                if (extra_type != -1) {
                    Log.i(TAG, "onKeyUp return false");
                    return false;
                }
            }
        } else {
            Log.e(TAG, "onKeyUp Boundary Call SeeThrough Setting failed, is there this app?: " + SeeThroughSettingExist + ".   Is diaglog showed?: " + (dialogShow >= 0));
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * This is used for SDK, do not modify this function!!!
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "  onResume begin!");
        nativeResume(nativePtr);
        hideBottomUIMenu();
        SeeThroughSettingExist = VRDataUtils.getSeeThroughSettingExist();
        Log.i(TAG, "  onResume end!");
        globalBoundaryStatus = VRDataUtils.get2BGlobalBoundaryEnableStatus() & VRDataUtils.getGlobalBoundaryEnableStatus();
        Log.i(TAG, "globalBoundaryStatusToC = " + VRDataUtils.getGlobalBoundaryEnableStatus());
        Log.i(TAG, "globalBoundaryStatusToB = " + VRDataUtils.get2BGlobalBoundaryEnableStatus());
        Log.i(TAG, "globalBoundaryStatus = " + globalBoundaryStatus);
        if (globalBoundaryStatus != 0 && appBoundaryStatus != 0) {
            SeeThroughSettingExist = VRDataUtils.getSeeThroughSettingExist();
            boolean isHead6dofReset = SysActivity.isHead6dofReset(this);
            boolean isService6dofStopped = SysActivity.isService6dofStopped(this);

            if (isHead6dofReset || isService6dofStopped) {
                Log.i(TAG, "Boundary isHead6dofReset = ," + isHead6dofReset) ;
                Log.i(TAG, "Boundary service6dofStopped = ," + isService6dofStopped) ;
                Message message = new Message();
                message.what = 3;
                mHandler.sendMessageDelayed(message, 500);

            } else {
                Log.i(TAG, "Boundary isHead6dofReset = " + isHead6dofReset + ", service6dofStopped = " + isService6dofStopped + "." );
            }
        }
    }

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "  surfaceCreated begin!");
        nativesurfaceCreated(nativePtr);
        Log.i(TAG, "  surfaceCreated end!");
    }

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "  surfaceChanged begin!");
        nativesurfaceChanged(nativePtr);
        Log.i(TAG, "  surfaceChanged end!");
    }

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "  surfaceDestroyed begin!");
        nativesurfaceDestroyed(nativePtr);
        Log.i(TAG, "  surfaceDestroyed end!");
    }

    /**
     *
     * please do not use this function!
     */
    public void setRt() {
        bt = BitmapFactory.decodeFile(bitmapPath);
        if (bt == null)
            Log.d("xx", " " + bitmapPath + " open failed");
        else {
            Log.d("xx", " " + bitmapPath + " open succussed");
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bt, 0);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent e = null;
        int n = event.getAction();
        if (event.getKeyCode() == 1001) {
            e = new KeyEvent(n, KeyEvent.KEYCODE_BUTTON_A);
        } else {
            e = event;
        }

        return super.dispatchKeyEvent(e);
    }

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native long getNativePtr();

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativesurfaceCreated(long dwpActivityPtr);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativesurfaceChanged(long dwpActivityPtr);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativeDestroy(long dwpActivityPtr);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativePause(long dwpActivityPtr);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativeResume(long dwpActivityPtr);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativesurTouchEvent(long dwpActivityPtr);


    public native String stringFromJNI();

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativesurfaceDestroyed(long dwpActivityPtr);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativeSetMultisamples(long dwpActivityPtr, int samples);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public native void nativeRenderEventPush(long ptr, int event);

    /**
     * This is used for SDK, do not modify this function!!!
     */
    public void RenderEventPush(int event) {
        Log.d("VRActivity", "UER_EVENT1" + " " + event);
        nativeRenderEventPush(nativePtr, event);
        Log.d("VRActivity", "UER_EVENT2" + " " + event);
    }


    public class MyHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 3:
                    if (SeeThroughSettingExist)
                        VRDataUtils.Pvr_callSeeThroughSetting(activitypico);
                    break;
                case 4:
                    if (SeeThroughSettingExist)
                        VRDataUtils.Pvr_callSeeThroughSetting(activitypico, 2);
                    break;

            }
        }
    }


    private static final int CALL_BY_CONFIRMKEY = 53;

}
