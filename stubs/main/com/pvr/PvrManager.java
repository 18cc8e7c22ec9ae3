package com.pvr;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the headset's system service registry (not rebuilt): it keeps each added binder
 * by name in this process.
 */
public class PvrManager {

    private static PvrManager instance;
    private final Map<String, IBinder> services = new HashMap<>();

    public static synchronized PvrManager getInstance(Context context) {
        if (instance == null) {
            instance = new PvrManager();
        }
        return instance;
    }

    public void addSystemService(String name, IBinder service) {
        services.put(name, service);
        Log.i("PvrManager", "addSystemService " + name);
    }
}
