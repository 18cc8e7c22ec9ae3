/*
 * Builds a runtime permission request for an activity, then sends the outcome to the caller's
 * method that carries the matching outcome annotation and request code. A caller chains with,
 * setRequestCode and permissions, then calls request. Only permissions not yet granted go to the
 * system, and when none are left the granted method runs directly. The activity must pass its own
 * onRequestPermissionsResult on to the static onRequestPermissionsResult, which sorts the result
 * into granted, never-ask-again or denied and calls the annotated method through reflection. The
 * other static helpers read the current grant state without making any request.
 */
package com.example.liangzhu.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.example.liangzhu.permission.annotation.OnMPermissionDenied;
import com.example.liangzhu.permission.annotation.OnMPermissionGranted;
import com.example.liangzhu.permission.annotation.OnMPermissionNeverAskAgain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests whose outcome calls the method annotated for the request code.
 */
public class MPermission {

    private static final String TAG = "MPermission";

    private final Activity activity;
    /**
     * Stays 0 unless setRequestCode is called. It both tags the system request and picks which
     * annotated method runs.
     */
    private int requestCode;
    /**
     * Empty by default, so request with no permissions finds none denied and calls the granted
     * method at once. It must not be null, because the loop in getDeniedPermissions reads it.
     */
    private String[] permissions = new String[0];

    private MPermission(Activity activity) {
        this.activity = activity;
    }

    public static MPermission with(Activity activity) {
        return new MPermission(activity);
    }

    public MPermission setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MPermission permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Asks for the permissions not granted yet; with all granted, the granted method runs at once.
     */
    public void request() {
        List<String> denied = getDeniedPermissions(activity, permissions);
        if (denied.isEmpty()) {
            invokeAnnotated(activity, OnMPermissionGranted.class, requestCode);
        } else {
            // requestPermissions needs API 23 or higher. The answer arrives later in the
            // activity's onRequestPermissionsResult, not here.
            activity.requestPermissions(denied.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Pairs each permission with its result by index, up to the shorter array. With empty arrays
     * nothing counts as denied, so the granted method is called.
     */
    public static void onRequestPermissionsResult(Object target, int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Never-ask-again is checked only when the target is an Activity; for any other target a
        // denial goes to the denied method. Example: CAMERA denied and
        // shouldShowRequestPermissionRationale false gives the never-ask-again method. Because
        // getNeverAskAgainPermissions checks the grant state again, a permission granted in the
        // meantime drops out of that check.
        if (denied.isEmpty()) {
            invokeAnnotated(target, OnMPermissionGranted.class, requestCode);
        } else if (target instanceof Activity
                && !getNeverAskAgainPermissions((Activity) target, denied.toArray(new String[0])).isEmpty()) {
            invokeAnnotated(target, OnMPermissionNeverAskAgain.class, requestCode);
        } else {
            invokeAnnotated(target, OnMPermissionDenied.class, requestCode);
        }
    }

    private static List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Denied permissions that the system will still ask the user for.
     */
    public static List<String> getDeniedPermissionsWithoutNeverAskAgain(Activity activity, String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : getDeniedPermissions(activity, permissions)) {
            // The rationale check is true for a denied permission that the system may still ask
            // the user about.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    /**
     * Denied permissions for which the user chose "never ask again".
     */
    public static List<String> getNeverAskAgainPermissions(Activity activity, String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : getDeniedPermissions(activity, permissions)) {
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    /**
     * Logs the current state of each permission under the MPermission tag. preRequest only picks
     * the word in the heading line.
     */
    public static void printMPermissionResult(boolean preRequest, Activity activity, String[] permissions) {
        Log.i(TAG, "----- MPermission result " + (preRequest ? "before" : "after") + " request -----");
        for (String permission : permissions) {
            boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, permission + (granted ? " granted" : " denied"));
        }
    }

    /**
     * Walks from the target's class up through its superclasses and calls, with no arguments, the
     * first declared method it finds with the given annotation and request code. Later matches are
     * not called. setAccessible lets private methods be used. A failed reflective call is logged
     * and not rethrown, and nothing happens when no method matches.
     */
    private static void invokeAnnotated(Object target, Class<? extends Annotation> type, int requestCode) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Annotation annotation = method.getAnnotation(type);
                if (annotation != null && requestCodeOf(annotation) == requestCode) {
                    try {
                        method.setAccessible(true);
                        method.invoke(target);
                    } catch (ReflectiveOperationException e) {
                        Log.e(TAG, "calling " + method.getName() + " failed", e);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Any annotation other than the first two is cast to OnMPermissionNeverAskAgain.
     * invokeAnnotated only passes the three outcome annotation types.
     */
    private static int requestCodeOf(Annotation annotation) {
        if (annotation instanceof OnMPermissionGranted) {
            return ((OnMPermissionGranted) annotation).value();
        } else if (annotation instanceof OnMPermissionDenied) {
            return ((OnMPermissionDenied) annotation).value();
        }
        return ((OnMPermissionNeverAskAgain) annotation).value();
    }
}
