/*
 * Static client for a controller service that is reached over an AIDL binder.
 * bindControllerService registers one shared ServiceConnection. Once msCVService is non-null and
 * bound is true, each service wrapper forwards a single call, and most return a fixed default
 * (zeros, -1, 0 or false) or only log when unbound or when the call fails.
 * getControllerKeyEventUnityExt merges the two raw key arrays into a per-key table of press,
 * release, long-press and quick-release flags, then appends a swipe direction and a rocker zone.
 * It derives these from pad coordinates, using per-side state kept in swipeDataHelpers,
 * lastKeyStates and pressTimes, so its results depend on being called once per poll. Volume steps,
 * a home-launcher intent, a running-service check and a reflective system property read round out
 * the class.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;

import java.lang.reflect.Method;
import java.util.List;

public class ControllerClient {

    public static final String TAG = "ControllerClient";

    /**
     * Package given to the bind intent through setPackage, and matched against the running
     * services in isControllerServiceExisted.
     */
    public static final String CONTROLLER_SERVICE_PACKAGE_NAME = "com.quasavex.picovrlib.cvcontroller";

    /**
     * Class name that isControllerServiceExisted compares, together with the package, against each
     * running service.
     */
    public static final String CONTROLLER_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerService";

    /**
     * Action of the bind intent. Pairing it with setPackage makes the intent explicit, which
     * bindService needs because current Android releases reject purely implicit service intents.
     */
    public static final String ACTION_CONTROLLER_SERVICE = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";

    /**
     * Extra set to true on the home intent that startLauncher builds.
     */
    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";

    public static final String ACION_CONTROLLER_SERVICE_BINDED = "com.quasavex.picovrlib.broadcast.controller.service.binded";

    public static final String ACION_CONTROLLER_SERVICE_UNBINDED = "com.quasavex.picovrlib.broadcast.controller.service.unbinded";


    /**
     * Binder proxy used by every service wrapper. This class never assigns it, so each wrapper
     * calls it only when it is non-null and bound is true.
     */
    public static CVControllerAIDLService msCVService = null;

    /**
     * Created lazily from the first Context passed to turnUpVolume or turnDownVolume, then reused
     * for every later volume step.
     */
    private static AudioManager audioManager;
    /**
     * Previous combined key values, one row per side and one column per key. Row 0 is for
     * controllerIndex 0 and row 1 for any other index. The 13 columns match the 9 + 4 merged key
     * array, and each poll compares against them to find press and release edges.
     */
    static int[][] lastKeyStates = new int[2][13];

    /**
     * Time in milliseconds of the last press for each side and key. A value of 0 means no press is
     * pending, and both the quick-release check and the long-press check rely on that.
     */
    static long[][] pressTimes = new long[2][13];

    static String unityObjectName = "";
    /**
     * Checked together with msCVService before every service call. unbindControllerService clears
     * it, and this class never sets it to true.
     */
    static boolean bound = false;
    // Set while the connection is registered, from bindService until unbindService, connected or not.
    static boolean bindRequested = false;

    /**
     * Context stored by bindControllerService and unbindControllerService. startLauncher starts
     * its activity through it, so one of those methods must have run first.
     */
    public static Context mContext;

    /**
     * Holds the last callback passed to registerBindCallback; a new registration replaces the old
     * one.
     */
    static BindControllerCallback bindCallback;


    /**
     * Swipe state per touch source. Indices 0 and 1 hold CV2_TYPE positions, which
     * getControllerSwipeEvent reads by side. Indices 2 and 3 hold CV1_TYPE positions, which
     * getTouchSwipeDirection reads as 2 + side.
     */
    static Utils.SwipeDataHelper[] swipeDataHelpers = new Utils.SwipeDataHelper[4];

    static {
        swipeDataHelpers[0] = new Utils.SwipeDataHelper(Utils.Position.CV2_TYPE);
        swipeDataHelpers[1] = new Utils.SwipeDataHelper(Utils.Position.CV2_TYPE);
        swipeDataHelpers[2] = new Utils.SwipeDataHelper(Utils.Position.CV1_TYPE);
        swipeDataHelpers[3] = new Utils.SwipeDataHelper(Utils.Position.CV1_TYPE);
    }


    /**
     * Checks the position against four boxes that span 0 to 255, in the order right, left, top,
     * bottom. The edges at 82 and 172 belong to two boxes, so the first matching check wins: (172,
     * 82) is right, (82, 82) is left and (82, 0) is top. The centre, e.g. (128, 128), and the
     * corners, e.g. (0, 0), return 0, as does any position when valid is 0.
     */
    private static int getRockerZone(int valid, int x, int y) {//0=none, 1=right, 2=left, 3=top, 4=bottom;
        if (valid == 0x00) {
            return 0;
        }
        if ((x >= 172) && (x <= 255) && (y >= 82) && (y <= 172)) { //right
            return 1;
        }
        if ((x >= 0) && (x <= 82) && (y >= 82) && (y <= 172)) { //left
            return 2;
        }
        if ((x >= 82) && (x <= 172) && (y >= 0) && (y <= 82)) { //top
            return 3;
        }
        if ((x >= 82) && (x <= 172) && (y >= 172) && (y <= 255)) { //bottom
            return 4;
        }
        return 0;
    }

    /**
     * Per-poll swipe detector for the CV1_TYPE helper at 2 + controllerIndex. While the pad reads
     * non-zero, it captures the first touch time and position and keeps updating the last
     * position. Only a zero reading judges the gesture, so a direction is returned on release and
     * never during the touch.
     */
    private static int getTouchSwipeDirection(int pad_x, int pad_y, int controllerIndex) {//0=none, 1=up, 2=down, 3=left, 4=right;

        int direction = 0;
        Utils.Position position = new Utils.Position(pad_x, pad_y, Utils.Position.CV1_TYPE);
        swipeDataHelpers[2 + controllerIndex].touchPosition = position;
        // A zero position is taken as the finger lifted, and that reading closes the gesture.
        if (!swipeDataHelpers[2 + controllerIndex].touchPosition.isZeroValue()) {
            // touchClock marks that the start time and down position are already captured for this
            // touch, so later touched polls only move touchUpPosition.
            if (!swipeDataHelpers[2 + controllerIndex].touchClock) {
                swipeDataHelpers[2 + controllerIndex].startTime = System.currentTimeMillis();
                swipeDataHelpers[2 + controllerIndex].touchDownPosition = swipeDataHelpers[2 + controllerIndex].touchPosition;
                swipeDataHelpers[2 + controllerIndex].touchClock = true;
            }
            swipeDataHelpers[2 + controllerIndex].touchUpPosition = swipeDataHelpers[2 + controllerIndex].touchPosition;
        } else {
            // This branch runs on every zero reading, idle polls with no touch in progress
            // included, and the helper is reset at its end each time.
            swipeDataHelpers[2 + controllerIndex].endTime = System.currentTimeMillis();
            if (swipeDataHelpers[2 + controllerIndex].endTime - swipeDataHelpers[2 + controllerIndex].startTime <= 270) {//判断滑动事件，小于270毫秒, 放开执行事件
                // The swipe vector is the last position minus the first. For example, down at
                // (100, 50) and up at (140, 70) gives (40, 20).
                swipeDataHelpers[2 + controllerIndex].swipeData = swipeDataHelpers[2 + controllerIndex].touchUpPosition.sub(swipeDataHelpers[2 + controllerIndex].touchDownPosition);
                // Both components must exceed 10 in magnitude before the flags are recomputed. A
                // swipe such as (40, 0) fails this test and leaves isVertical and isHorizontal as
                // they stood.
                if ((Math.abs(swipeDataHelpers[2 + controllerIndex].swipeData.x) > 10) && (Math.abs(swipeDataHelpers[2 + controllerIndex].swipeData.y) > 10)) {
                    float tan = (float) swipeDataHelpers[2 + controllerIndex].swipeData.y / swipeDataHelpers[2 + controllerIndex].swipeData.x;
                    // 1.732 is tan 60°. Example: a swipe of (20, 40) gives a ratio of 2.0, counts
                    // as horizontal, and has y > 0, so it returns 4. A swipe of (40, 20) gives
                    // 0.5, counts as vertical, and has x > 0, so it returns 1. The sign of the
                    // ratio plays no part: (-20, 40) counts as horizontal too.
                    if (Math.abs(tan) >= 1.732) {//判断水平滑动和垂直滑动 在60度
                        swipeDataHelpers[2 + controllerIndex].isVertical = false;
                        swipeDataHelpers[2 + controllerIndex].isHorizontal = true;
                    } else {
                        swipeDataHelpers[2 + controllerIndex].isVertical = true;
                        swipeDataHelpers[2 + controllerIndex].isHorizontal = false;
                    }
                }
                //上下滑动
                if ((swipeDataHelpers[2 + controllerIndex].swipeData.x > 0) && swipeDataHelpers[2 + controllerIndex].isVertical) {
                    // Up means a positive x change, not y. With the vertical flag set, x > 0 gives
                    // 1 and x < 0 gives 2, while a zero x, or neither flag set, leaves 0.
                    direction = 1; //up
                } else if ((swipeDataHelpers[2 + controllerIndex].swipeData.x < 0) && swipeDataHelpers[2 + controllerIndex].isVertical) {
                    direction = 2; //down
                }

                //左右滑动
                else if ((swipeDataHelpers[2 + controllerIndex].swipeData.y > 0) && swipeDataHelpers[2 + controllerIndex].isHorizontal) {
                    // Right means a positive y change. A horizontal swipe with y < 0 falls through
                    // to the next branch and returns 3.
                    direction = 4; //right
                } else if ((swipeDataHelpers[2 + controllerIndex].swipeData.y < 0) && swipeDataHelpers[2 + controllerIndex].isHorizontal) {
                    direction = 3; //left
                }
            }
            // Clearing the helper after each zero reading lets the next non-zero reading begin a
            // new gesture with a fresh start time.
            swipeDataHelpers[2 + controllerIndex].reset();
        }
        return direction;
    }

    /**
     * Returns the service's type code. It returns 3 when unbound or when the call throws any
     * Exception. getControllerKeyEventUnityExt takes the CV2 swipe path only when this returns 4.
     */
    public static int getType() {
        int type = 3;
        if ((msCVService != null) && bound) {
            try {
                type = msCVService.getType();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return type;
    }


    /**
     * Edge-zone detector for the CV2_TYPE helper indexed directly by controllerIndex, which is 0
     * or 1 when called from the key-event method. A touch within 30 of a border sets a sticky zone
     * that is reported on release. While the touch stays at an edge, the method also repeats the
     * direction each time the rtime countdown runs out.
     */
    public static int getControllerSwipeEvent(int pad_x, int pad_y, int controllerIndex) {//0=none, 1=up, 2=down, 3=left, 4=right;

        int direction = 0;
        Utils.Position position = new Utils.Position(pad_x, pad_y, Utils.Position.CV2_TYPE);

        swipeDataHelpers[controllerIndex].touchPosition = position;

        if (!swipeDataHelpers[controllerIndex].touchPosition.isZeroValue()) {
            if (!swipeDataHelpers[controllerIndex].touchClock) {
                swipeDataHelpers[controllerIndex].startTime = System.currentTimeMillis();
                swipeDataHelpers[controllerIndex].touchDownPosition = swipeDataHelpers[controllerIndex].touchPosition;
                swipeDataHelpers[controllerIndex].touchClock = true;
            }

            swipeDataHelpers[controllerIndex].touchUpPosition = swipeDataHelpers[controllerIndex].touchPosition;

            // The y tests come first, so y wins at a corner: (240, 10) gives 3, not 1. Once
            // rockerState is set, moving back toward the centre keeps the last zone instead of
            // clearing it.
            if (swipeDataHelpers[controllerIndex].touchUpPosition.y >= 225) {
                swipeDataHelpers[controllerIndex].swipeDirectionState = 4;
                swipeDataHelpers[controllerIndex].rockerState = true;
            } else if (swipeDataHelpers[controllerIndex].touchUpPosition.y <= 30) {
                swipeDataHelpers[controllerIndex].swipeDirectionState = 3;
                swipeDataHelpers[controllerIndex].rockerState = true;
            } else if (swipeDataHelpers[controllerIndex].touchUpPosition.x >= 225) {
                swipeDataHelpers[controllerIndex].swipeDirectionState = 1;
                swipeDataHelpers[controllerIndex].rockerState = true;
            } else if (swipeDataHelpers[controllerIndex].touchUpPosition.x <= 30) {
                swipeDataHelpers[controllerIndex].swipeDirectionState = 2;
                swipeDataHelpers[controllerIndex].rockerState = true;
            } else {
                // Only a touch that never reached an edge keeps state 0, and so reports 0 on
                // release.
                if (!swipeDataHelpers[controllerIndex].rockerState) {
                    swipeDataHelpers[controllerIndex].swipeDirectionState = 0;
                }
            }

            // Countdown that drops 0.015 per touched poll and reloads to 0.5 when it reaches zero.
            // After a reload it takes 34 polls to reach zero or below (33 leave 0.005), so a held
            // edge touch repeats its direction about every 34 polls.
            swipeDataHelpers[controllerIndex].rtime -= 0.015;
            if (swipeDataHelpers[controllerIndex].rtime <= 0) {
                swipeDataHelpers[controllerIndex].rtime = 0.5f;

                // The repeat reads the current position, not the sticky state, so a held touch
                // that has moved back to the centre emits 0 at the reload.
                if (swipeDataHelpers[controllerIndex].touchUpPosition.y >= 225) {

                    direction = 4;
                } else if (swipeDataHelpers[controllerIndex].touchUpPosition.y <= 30) {

                    direction = 3;
                } else if (swipeDataHelpers[controllerIndex].touchUpPosition.x >= 225) {
                    direction = 1;
                } else if (swipeDataHelpers[controllerIndex].touchUpPosition.x <= 30) {

                    direction = 2;
                }

            }

        } else {
            swipeDataHelpers[controllerIndex].endTime = System.currentTimeMillis();
            // The zone report is skipped when the captured down position is itself zero. Otherwise
            // the last sticky zone is returned, e.g. 1 after the touch passed x >= 225.
            if (swipeDataHelpers[controllerIndex].touchDownPosition.isZeroValue() == false) {
                direction = swipeDataHelpers[controllerIndex].swipeDirectionState;
            }
            swipeDataHelpers[controllerIndex].reset();
        }
        return direction;
    }

    public static void registerBindCallback(BindControllerCallback bindCallback) {
        ControllerClient.bindCallback = bindCallback;
        Log.i(TAG, "register bind callback");
    }

    /**
     * One-way request to the service that only logs when unbound. As in the other wrappers below,
     * a RemoteException is printed and not rethrown.
     */
    public static void setStationRestart() {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client setStationRestart");
                msCVService.setStationRestart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setStationRestart cause CvService not binded.");
        }
    }

    /**
     * Returns seven zeros when unbound or on RemoteException. This method is also the fallback for
     * getControllerSensorStateWithHeadDataAndPreTime.
     */
    public static float[] getControllerSensorStateWithTransfer(int controllerIndex) {
        float[] fdata = {0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                fdata = msCVService.getControllerSensorDataTransfer(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return fdata;
    }

    /**
     * On RemoteException this calls SetCenterTransfer instead of only logging. It passes a zero
     * vector first, headsensor second and mode 3. That call checks the binding again and swallows
     * its own RemoteException.
     */
    public static void SetHeadDataAndPreTime(float[] headsensor, float preTime) {
        if ((msCVService != null) && bound) {
            try {
                msCVService.SetHeadDataAndPreTime(headsensor, preTime);
            } catch (RemoteException e) {
                SetCenterTransfer(new float[]{0f, 0f, 0f}, headsensor, 3);
            }
        } else {
            Log.d(TAG, "Can not SetHeadDataAndPreTime cause CvService not binded.");
        }
    }

    /**
     * Falls back in two steps. On RemoteException it asks getControllerSensorStateWithTransfer,
     * which in turn yields seven zeros if that call fails too.
     */
    public static float[] getControllerSensorStateWithHeadDataAndPreTime(int controllerIndex) {
        float[] fdata = {0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                fdata = msCVService.getControllerSensorStateWithHeadDataAndPreTime(controllerIndex);
            } catch (RemoteException e) {
                fdata = ControllerClient.getControllerSensorStateWithTransfer(controllerIndex);
            }
        }
        return fdata;
    }

    /**
     * Seven zeros are returned unless the bound service answers without a RemoteException.
     */
    public static float[] getController6dofPose(int controllerIndex) {
        float[] fdata = {0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                fdata = msCVService.getController6dofPose(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return fdata;
    }

    /**
     * Lowers STREAM_MUSIC by one step and plays the feedback sound. The Context is used only to
     * create audioManager when it is null. If getSystemService returns null, the field stays null
     * and the next call tries again.
     */
    public static void turnDownVolume(Context mContext) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager != null) {
            Log.d(TAG, " Volume Down ");
            //降低音量，播放提示音
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Mirrors turnDownVolume with ADJUST_RAISE; the two methods share the one cached AudioManager.
     */
    public static void turnUpVolume(Context mContext) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager != null) {
            Log.d(TAG, " Volume Up ");
            //升高音量，播放提示音
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Builds a MAIN intent in the home category with FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when an activity is started from a non-Activity Context. mContext must be non-null
     * when this runs.
     */
    static public void startLauncher() {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
        Intent home = new Intent(Intent.ACTION_MAIN, null);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The extra goes onto a copy made by the Intent copy constructor, so home itself is left
        // without it.
        Intent intent = new Intent(home);
        intent.putExtra(EXTRA_FROM_HOME_KEY, true);
        mContext.startActivity(intent);
    }


    /**
     * Index and type are logged and forwarded unchanged; no range check happens here.
     */
    public static void startControllerThread(int controllerIndex, int type) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client startControllerThread(" + controllerIndex + "," + type + ")");
                msCVService.startCVControllerThread(controllerIndex, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startControllerThread cause CvService not binded.");
        }
    }

    /**
     * Counterpart of startControllerThread, taking the same arguments and following the same
     * unbound and failure handling.
     */
    public static void stopControllerThread(int controllerIndex, int type) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client stopControllerThread(" + controllerIndex + "," + type + ")");
                msCVService.stopCVControllerThread(controllerIndex, type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not stopControllerThread cause CvService not binded.");
        }
    }


    static public void setRFFixedFrequency(int channel) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client setRFFixedFrequency");
                msCVService.setRFFixedFrequency(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setRFFixedFrequency cause CvService not binded.");
        }
    }

    /**
     * Returns the service's value straight from the try block. -1 marks an unbound client or any
     * Exception, not only RemoteException.
     */
    static public int getControllerChannel(int controllerIndex) {
        int channel = -1;
        if ((msCVService != null) && bound) {
            try {
                return msCVService.getCtrChannel(controllerIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerChannel cause CvService not binded.");
        }
        return channel;
    }

    /**
     * Returns nothing: this method only issues the request, and it logs when unbound.
     */
    static public void getControllerSnCode(int controllerIndex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getControllerSnCode(" + controllerIndex + ")");
                msCVService.getControllerSn(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
    }

    /**
     * Issues queryControllerVersionSN and returns nothing, like getControllerSnCode.
     */
    static public void getControllerVersionAndSN(int controllerIndex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getControllerVersionAndSN");
                msCVService.queryControllerVersionSN(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerVersionAndSN cause CvService not binded.");
        }
    }

    /**
     * Unlike the per-controller queries, this passes no index, and it returns nothing.
     */
    static public void getControllerUniqueID( ) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getControllerUniqueID");
                msCVService.queryUniqueIdentifier();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerUniqueID cause CvService not binded.");
        }
    }

    /**
     * The strength is forwarded without clamping or validation.
     */
    static public void vibrateControllerStrength(int controllerIndex, int vibrate_strength) {
        if ((msCVService != null) && bound) {
            try {
                msCVService.vibrateControllerStrength(controllerIndex, vibrate_strength);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not vibrateControllerStrength cause CvService not binded.");
        }

    }

    /**
     * deltatime is handed to the service as given. The returned array replaces the seven-zero
     * default only when the call succeeds.
     */
    static public float[] getControllerSensorState(int controllerIndex, float[] deltatime) {
        float[] sensorState = {0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                sensorState = msCVService.getControllerSensorData(controllerIndex, deltatime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorState;
    }

    /**
     * Same contract as the two-argument overload, with lowpass forwarded as well.
     */
    static public float[] getControllerSensorStatePredict(int controllerIndex, float[] deltaime, float lowpass) {
        float[] sensorState = {0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                sensorState = msCVService.getControllerSensorDataPredict(controllerIndex, deltaime, lowpass);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorState;
    }

    /**
     * controllerId is logged and forwarded unchanged.
     */
    static public void enterPairMode(int controllerId) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client enterPairMode(" + controllerId + ")");
                msCVService.enterPairMode(controllerId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not enterPairMode cause CvService not binded.");
        }
    }

    static public void interruptStationPairMode() {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client interruptStationPairMode");
                msCVService.interruptPairMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not interruptStationPairMode cause CvService not binded.");
        }
    }

    /**
     * -1 is returned when unbound or when the call throws RemoteException; otherwise the service's
     * state is returned.
     */
    static public int getStationPairState() {
        int pairState = -1;
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getStationPairState");
                pairState = msCVService.getStationPairState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getStationPairState cause CvService not binded.");
        }
        return pairState;
    }

    /**
     * Both MAC strings are written to the debug log before they are forwarded.
     */
    static public void enterUSBPairMode(String controllerLeftMac, String controllerRightMac) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client enterUSBPairMode( bleMac1 " + controllerLeftMac + " bleMac2 " + controllerRightMac + ")");
                msCVService.enterUSBPairMode(controllerLeftMac, controllerRightMac);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not enterUSBPairMode cause CvService not binded.");
        }
    }

    /**
     * One-way request that logs when unbound and prints any RemoteException.
     */
    static public void startStationOtaUpdate() {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client startStationOtaUpdate");
                msCVService.startStationOtaUpdate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startStationOtaUpdate cause CvService not binded.");
        }
    }

    static public void resetStationPower() {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client ResetStationPower");
                msCVService.resetStationPower();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not ResetStationPower cause CvService not binded.");
        }
    }

    /**
     * Returns nothing: this only triggers the version query for deviceid.
     */
    static public void getDeviceVersion(int deviceid) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getDeviceVersion(" + deviceid + ")");
                msCVService.getDeviceVersion(deviceid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getDeviceVersion cause CvService not binded.");
        }
    }

    /**
     * Returns nothing: this only triggers the MAC query for deviceid.
     */
    static public void getDeviceBleMac(int deviceid) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getDeviceBleMac(" + deviceid + ")");
                msCVService.getDeviceBleMac(deviceid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getDeviceBleMac cause CvService not binded.");
        }
    }

    /**
     * -1 when unbound or on RemoteException; otherwise the service's value is returned from inside
     * the try block.
     */
    static public int getControllerConnectionState(int deviceid) {
        if ((msCVService != null) && bound) {
            try {
                return msCVService.getControllerConnectionState(deviceid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate cause CvService not binded.");
        }
        return -1;
    }

    /**
     * Same contract as getControllerConnectionState, but through the CV2 call.
     */
    static public int getCV2ControllerConnectionState(int deviceid) {
        if ((msCVService != null) && bound) {
            try {
                return msCVService.getCV2ControllerConnectionState(deviceid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate cause CvService not binded.");
        }
        return -1;
    }

    /**
     * The default here is 0, not -1 as in the connection-state getters.
     */
    static public int getControllerAbility(int deviceid) {
        if ((msCVService != null) && bound) {
            try {
                return msCVService.GetControllerDofAbilityState(deviceid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getcontrollerdofability cause CvService not binded.");
        }
        return 0;
    }

    /**
     * Also the RemoteException fallback of SetHeadDataAndPreTime, so it can run right after a
     * failed call. It re-checks the binding itself before calling.
     */
    public static void SetCenterTransfer(float[] headsensor, float[] handsensor, int modeSelect) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client SetCenterTransfer");
                msCVService.SetCenterTransfer(headsensor, handsensor, modeSelect);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not SetCenterTransfer cause CvService not binded.");
        }
    }


    /**
     * -1 when unbound or on RemoteException.
     */
    static public int getMainControllerIndex() {
        int mainIndex = -1;
        if ((msCVService != null) && bound) {
            try {
                return msCVService.getMainControllerSerialNum();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getMainControllerIndex cause CvService not binded.");
        }
        return mainIndex;
    }

    static public void setMainController(int deviceIndex) {
        if ((msCVService != null) && bound) {
            try {
                msCVService.setMainControllerSerialNum(deviceIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setMainController cause CvService not binded.");
        }
    }

    /**
     * Overload without deltatime, with the same seven-zero default.
     */
    static public float[] getControllerSensorState(int controllerIndex) {
        float[] sensorState = {0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                sensorState = msCVService.getControllerSensorState(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorState;
    }

    /**
     * Seven zeros unless the bound service answers; the unbound case is not logged.
     */
    static public float[] getControllerFixedSensorState(int controllerIndex) {
        float[] sensorState = {0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                sensorState = msCVService.getControllerFixedSensorState(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return sensorState;
    }

    /**
     * Three-element default, unlike the seven-element sensor arrays.
     */
    static public float[] getControllerDistanceInfo(int controllerIndex) {
        float[] CvDistanceInfo = {0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                CvDistanceInfo = msCVService.getControllerDistanceInfo(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return CvDistanceInfo;
    }


    /**
     * Three zeros by default. Unlike the sensor-state getters, the unbound case is logged here.
     */
    static public float[] getControllerAngularVelocity(int controllerIndex) {
        float[] angularVelocity = {0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                angularVelocity = msCVService.getControllerAngularVelocity(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get gyro cause CvService not binded.");
        }
        return angularVelocity;
    }

    /**
     * Three zeros by default; the unbound case is logged.
     */
    static public float[] getControllerLinearVelocity(int controllerIndex) {
        float[] linearVelocity = {0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                linearVelocity = msCVService.getControllerLinearVelocity(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get LinearVel cause CvService not binded.");
        }
        return linearVelocity;
    }

    /**
     * Three zeros by default; the unbound case is logged.
     */
    static public float[] getControllerAcceleration(int controllerIndex) {
        float[] acceleration = {0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                acceleration = msCVService.getControllerAcceleration(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get acc cause CvService not binded.");
        }
        return acceleration;
    }


    /**
     * True only when both properties read 1. The persist property is read first, and any other
     * value returns false without reading the second. For example, persist 1 with pvr 0 gives
     * false, and persist 0 gives false whatever pvr holds.
     */
    public static boolean getBoundaryEnableStatus() {
        int enable_see_through = getSystemPropertyInt("persist.pvrcon.seethrough.enable");
        if (1 != enable_see_through) {
            return false;
        }
        int remote_state = getSystemPropertyInt("pvr.config.seethrough.enable");
        if (1 == remote_state) {
            return true;
        }
        return false;
    }

    // Any failure, including errors, is swallowed and the last value is returned
    private static int getSystemPropertyInt(String prop) {
        // Stays 0 if any step fails before parsing succeeds, so an unset property or a non-numeric
        // value such as "abc" reads as 0.
        int ret = 0;
        Class<?> clazz;
        try {
            clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class, String.class);
            // The lookup goes through reflection on SystemProperties.get(String, String).
            // The receiver passed to invoke is ignored because the method is static. The default
            // "0" makes an unset property parse as 0.
            String val0 = (String) getMethod.invoke(clazz, prop, "0");
            ret = Integer.parseInt(val0);
            Log.i(TAG, prop + " is " + ret);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i(TAG, "getSystemprop " + ret);
            return ret;
        }
    }

    /**
     * Builds a 67-element result for one poll: 13 keys of 5 slots each, then the swipe direction
     * and the rocker zone. Keys 0–8 come from the service's controller key event and keys 9–12
     * from getCV2ControllerKeyEvent. Edge and timing state is kept per side between calls, so
     * results are only coherent when every poll of a side comes through here.
     */
    static public int[] getControllerKeyEventUnityExt(int controllerIndex) {
        // Any index other than 0 maps to side 1, so indices 1 and 2 share the same state rows and
        // helpers.
        int side = controllerIndex != 0 ? 1 : 0;
        int[] keyevent = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        Log.d(TAG, msCVService + " " + bound);
        if ((msCVService != null) && bound) {
            try {
                keyevent = msCVService.getControllerKeyEvent(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The service may return null here, as for the plain getter.
        if (keyevent == null) {
            keyevent = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        }

        // With the 9- and 4-element defaults, the two arrays fill exactly 13 slots. The service
        // replies must keep these lengths for the copies below to fit.
        int[] keyevent2 = getCV2ControllerKeyEvent(controllerIndex);

        int[] keyEventCombined = new int[13];
        System.arraycopy(keyevent, 0, keyEventCombined, 0, keyevent.length);
        System.arraycopy(keyevent2, 0, keyEventCombined, keyevent.length, keyevent2.length);

        //remap L2 keyevent
        if (keyEventCombined[7] > 170) {
            // Index 7 becomes 0 or 1 before edge detection, so 200 counts as pressed and 170 as
            // released. lastKeyStates then stores the 0/1 value.
            keyEventCombined[7] = 1;
        } else {
            keyEventCombined[7] = 0;
        }

        // per key: [0]=state, [1]=press down, [2]=press up, [3]=long press, [4]=double press
        int[][] t = new int[13][5];
        // Slot 0 is filled for every key. The edge and timing slots stay 0 for keys 0, 1 and
        // keyevent.length - 1, which is 8 with a 9-element array.
        for (int i = 0; i < 13; ++i) {
            t[i][0] = keyEventCombined[i];
            if (i == 0 || i == 1 || i == keyevent.length - 1) {  //skip pad axes and the last entry of the first key event
                continue;
            }
            //press down
            if (lastKeyStates[side][i] == 0 && keyEventCombined[i] == 1) {
                // Edges compare against exactly 0 and 1, so a raw value of 2 or more never
                // produces a press or a release.
                t[i][1] = 1;
            }
            //press up
            if (lastKeyStates[side][i] == 1 && keyEventCombined[i] == 0) {
                t[i][2] = 1;
            }

            //long press event
            if (t[i][1] == 1) {
                // A press starts the timer, which the 500 ms release test and the long-press test
                // both read.
                pressTimes[side][i] = System.currentTimeMillis();
            }

            long now = System.currentTimeMillis();
            //double press
            if (t[i][2] == 1) {
                // A release within 500 ms of the press sets slot 4 and clears the timer. For
                // example, a press seen at 1000 ms and a release at 1300 ms give slot 1 on the
                // first poll and slots 2 and 4 on the release poll.
                if (pressTimes[side][i] != 0 && (now - pressTimes[side][i]) < 500) {
                    pressTimes[side][i] = 0;
                    t[i][4] = 1;
                } else if (pressTimes[side][i] == 0) {
                    // Reached when a long press already cleared the timer. Slot 2 is already 1, so
                    // only the plain release is reported.
                    t[i][2] = 1;
                    pressTimes[side][i] = 0;
                }
            }
            // Fires once per press. A key held from 1000 ms and polled at 1600 ms gets slot 3 on
            // that poll and the timer is cleared, so its later release reports slot 2 alone. If no
            // poll falls inside the hold, a release at 1600 ms reports slots 2 and 3 together.
            if (pressTimes[side][i] != 0 && (now - pressTimes[side][i]) >= 500) {
                t[i][3] = 1;
                pressTimes[side][i] = 0;
            }

        }
        // Saved after the loop so the next call compares against this poll's values.
        System.arraycopy(keyEventCombined, 0, lastKeyStates[side], 0, 13);

        int swipe = 0;
        // getType makes its own service call on each poll. Type 4 uses the edge-zone detector on
        // helpers 0 and 1; anything else uses the swipe detector on helpers 2 and 3.
        if (getType() == 4) {
            swipe = getControllerSwipeEvent(keyevent[0], keyevent[1], side);
        } else {
            swipe = getTouchSwipeDirection(keyevent[0], keyevent[1], side);
        }
        // keyevent[4] serves as the validity flag, and keyevent[0] and keyevent[1] as the
        // position: the same pad axes the key loop skips.
        int rockerZone = getRockerZone(keyevent[4], keyevent[0], keyevent[1]);

        // Layout: key i, slot j sits at i * 5 + j; the swipe is at 65 and the rocker zone at 66.
        int[] keyevent3 = new int[13 * 5 + 2];

        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 5; j++) {
                keyevent3[i * 5 + j] = t[i][j];
            }
        }
        keyevent3[13 * 5 + 0] = swipe;
        keyevent3[13 * 5 + 1] = rockerZone;
        return keyevent3;
    }

    /**
     * Four zeros unless the bound service answers; the reply is returned unchanged.
     */
    static public int[] getCV2ControllerKeyEvent(int controllerIndex) {
        int[] keyevent = {0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                keyevent = msCVService.getCV2ControllerKeyEvent(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return keyevent;
    }

    /**
     * A null reply is replaced by nine zeros, so this method always returns a nine-element default
     * or the service's array.
     */
    static public int[] getControllerKeyEvent(int controllerIndex) {
        int[] keyevent = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        if ((msCVService != null) && bound) {
            try {
                keyevent = msCVService.getControllerKeyEvent(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (keyevent == null) {
            keyevent = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        }

        return keyevent;
    }

    /**
     * False when unbound or on RemoteException.
     */
    static public boolean isEnbleTrigger() {
        boolean ret = false;
        if ((msCVService != null) && bound) {
            try {
                ret = msCVService.isEnbleTrigger();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get isEnbleTrigger cause CvService not binded.");
        }
        return ret;
    }

    /**
     * Does nothing when unbound and writes no log line, unlike most setters here.
     */
    static public void setIsEnbleHomeKey(boolean enable) {
        if ((msCVService != null) && bound) {
            try {
                msCVService.setIsEnbleHomeKey(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only stores the name locally. It makes no service call, so it works before binding.
     */
    static public void setGameObjectCallback(String goname) {
        unityObjectName = goname;
        Log.d(TAG, "unityObjectName = " + unityObjectName);
    }

    /**
     * Catches any Exception, not only RemoteException.
     */
    static public void setUnityVersion(String version) {
        if ((msCVService != null) && bound) {
            try {
                msCVService.setUnityVersion(version);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setUnityVersion cause CvService not binded.");
        }
    }

    /**
     * Logs and forwards the index; the unbound case only logs.
     */
    static public void setControllerShutdown(int controllerIndex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client setControllerShutdown(" + controllerIndex + ")");
                msCVService.setControllerShutdown(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setControllerShutdown cause CvService not binded.");
        }

    }

    /**
     * Logs and forwards the index; the unbound case only logs.
     */
    static public void setControllerUnbind(int controllerIndex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client setControllerUnbind(" + controllerIndex + ")");
                msCVService.setControllerUnbind(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not setControllerUnbind cause CvService not binded.");
        }

    }

    /**
     * utcTime is logged and forwarded unchanged.
     */
    static public void startControllerOtaUpdate(int controllerIndex, int utcTime) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client startControllerOtaUpdate(" + controllerIndex + "," + utcTime + ")");
                msCVService.startControllerOtaUpdate(controllerIndex, utcTime);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startControllerOtaUpdate cause CvService not binded.");
        }
    }

    /**
     * -1 when unbound or on RemoteException.
     */
    static public int getControllerOtaUpdateProgress() {
        int progress = -1;
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getControllerOtaUpdateProgress");
                progress = msCVService.getControllerOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getControllerOtaUpdateProgress cause CvService not binded.");
        }
        return progress;
    }

    /**
     * -1 when unbound or on RemoteException.
     */
    static public int getStationOtaUpdateProgress() {
        int progress = -1;
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client getStationOtaUpdateProgress");
                progress = msCVService.getStationOtaUpdateProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not getStationOtaUpdateProgress cause CvService not binded.");
        }
        return progress;
    }

    /**
     * The file path is forwarded as a string; this class does not check it.
     */
    static public void startCV2StationOtaUpdate(String filepath) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client startCV2StationOtaUpdate");
                msCVService.startCV2StationOtaUpdate(filepath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startCV2StationOtaUpdate cause CvService not binded.");
        }
    }

    /**
     * cindex and handle are logged, and all three arguments are forwarded unchanged.
     */
    static public void startCV2ControllerOtaUpdate(int cindex, int handle, String filepath) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client startCV2ControllerOtaUpdate(" + cindex + "," + handle + ")");
                msCVService.startCV2ControllerOtaUpdate(cindex, handle, filepath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startCV2ControllerOtaUpdate cause CvService not binded.");
        }
    }

    /**
     * Forwards to the service's startPairingMode with cindex.
     */
    static public void startCV2PairingMode(int cindex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client startParingMode");
                msCVService.startPairingMode(cindex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startParingMode cause CvService not binded.");
        }
    }

    /**
     * Forwards to the service's stopPairingMode with cindex.
     */
    static public void stopCV2PairingMode(int cindex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client stopParingMode");
                msCVService.stopPairingMode(cindex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not stopParingMode cause CvService not binded.");
        }
    }

    /**
     * Logs and forwards cindex; stopBlePacketLossRate is its counterpart.
     */
    static public void startBlePacketLossRate(int cindex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client startBlePacketLossRate(" + cindex + ")");
                msCVService.startBlePacketLossRate(cindex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not startBlePacketLossRate cause CvService not binded.");
        }
    }

    static public void stopBlePacketLossRate(int cindex) {
        if ((msCVService != null) && bound) {
            try {
                Log.d(TAG, "call client stopBlePacketLossRate(" + cindex + ")");
                msCVService.stopBlePacketLossRate(cindex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not stopBlePacketLossRate cause CvService not binded.");
        }
    }

    /**
     * The first log line is written on every call, bound or not; the second is written only after
     * the service call returns.
     */
    static public void vibrateCV2ControllerStrength(float vi, int index, int side) {
        Log.i(TAG, "vibrateCV2ControllerStrength called success");
        if ((msCVService != null) && bound) {
            try {
                msCVService.vibrateCV2ControllerStrength(vi, index, side);
                Log.i(TAG, "vibrateCV2ControllerStrength ++++");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not vibrateCV2ControllerStrength cause CvService not binded.");
        }
    }

    /**
     * Stores the Context, then registers the shared serviceConnection with BIND_AUTO_CREATE, which
     * creates the service if needed. bindRequested is ORed, so a failed second bind keeps an
     * earlier success recorded: true then false stays true. bindService returns before any
     * connection callback runs, so wrappers called right after this may still see no binding.
     */
    static public void bindControllerService(Context mContext) {
        ControllerClient.mContext = mContext;
        Intent intent = new Intent(ACTION_CONTROLLER_SERVICE);
        intent.setPackage(CONTROLLER_SERVICE_PACKAGE_NAME);
        bindRequested |= mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind CVControllerAIDLService.");
    }

    /**
     * Unregisters only when a bind was recorded, because unbindService throws
     * IllegalArgumentException for a connection that is not registered. It then clears both flags,
     * so every wrapper stops calling the service.
     */
    static public void unbindControllerService(Context mContext) {
        ControllerClient.mContext = mContext;
        if (bindRequested) {
            mContext.unbindService(serviceConnection);
            bindRequested = false;
            bound = false;
            Log.d(TAG, "unBind CVControllerAIDLService.");
        } else {
            Log.d(TAG, "CVControllerAIDLService already unbinded.");
        }
    }

    /**
     * Checks for the service among running services by class and package; it neither binds nor
     * changes any state.
     */
    public static boolean isControllerServiceExisted(Context mContext) {
        boolean isExists = isServiceExisted(mContext, CONTROLLER_SERVICE_CLASS_NAME, CONTROLLER_SERVICE_PACKAGE_NAME);
        Log.d(TAG, "isServiceExist " + isExists);
        return isExists;
    }

    /**
     * Forwards the reset and logs when unbound.
     */
    static public void resetHeadSensorForController() {
        if ((msCVService != null) && bound) {
            try {
                msCVService.resetHeadSensorForController();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
    }

    /**
     * Forwards the per-controller sensor reset and logs when unbound.
     */
    static public void resetControllerSensorState(int controllerIndex) {
        if ((msCVService != null) && bound) {
            try {
                msCVService.resetControllerSensor(controllerIndex);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset cause CvService not binded.");
        }
    }


    /**
     * Single connection object shared by every bind and unbind. unbindService must receive the
     * same instance that bindService registered.
     */
    private static ServiceConnection serviceConnection = new ControllerServiceConnection();

    /**
     * Scans running services with Integer.MAX_VALUE as the limit, and requires both the class name
     * and the package to match. An empty list returns false at once.
     */
    public static boolean isServiceExisted(Context context, String className, String packageName) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
            ComponentName serviceName = serviceInfo.service;

            if (serviceName.getClassName().equals(className) && serviceName.getPackageName().equals(packageName)) {
                Log.d(TAG, "Controller Service Class Name=" + serviceName.getClassName());
                Log.d(TAG, "Controller Service Package Name=" + serviceName.getPackageName());

                return true;
            }
        }
        return false;
    }
}
