package com.quasavex.cvclient;

import android.util.Log;

public class PLOG {

    /**
     * A value set before the first log call is replaced by 2, since that call runs
     * getConfigTraceLevel while configLoaded is still false.
     */
    public static int TraceLevel = 0;

    static boolean configLoaded = false;

    public static void D(String TAG, String msg)
    {
        if (!configLoaded)
        {
            PLOG.getConfigTraceLevel();
        }
        if (TraceLevel > 2)
        {
            Log.d(TAG , msg);
        }
    }

    public static void E(String TAG, String msg)
    {
        if (!configLoaded)
        {
            PLOG.getConfigTraceLevel();
        }
        Log.e(TAG , msg);
    }

    public static void I(String TAG, String msg)
    {
        if (!configLoaded)
        {
            PLOG.getConfigTraceLevel();
        }
        if (TraceLevel > 1)
        {
            Log.i(TAG , msg);
        }
    }

    public static void W(String TAG, String msg)
    {
        if (!configLoaded)
        {
            PLOG.getConfigTraceLevel();
        }
        if (TraceLevel > 0)
        {
            Log.w(TAG , msg);
        }
    }

    // The trace level is fixed at 2: errors, warnings and info are logged, debug is not.
    public static void getConfigTraceLevel()
    {
        TraceLevel = 2;
        configLoaded = true;
    }
}
