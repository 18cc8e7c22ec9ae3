/*
 * Lists the controller service named by ControllerClient's package and class constants as running,
 * so a bind with the controller action and package is answered with the CVControllerService object
 * through ServiceHost.runOther. idle drains the main looper so that posted work, such as bind
 * callbacks, runs. reset puts ControllerClient's static binding, key and swipe state back to
 * unbound and empty, so nothing from one test reaches the next.
 */
package com.quasavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.cvcontrollerclient.Utils;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;

import org.robolectric.util.ReflectionHelpers;

/**
 * The headset's CV controller service (its stand-in) running and answering binds, as the headset
 * would have it; reset() clears ControllerClient's process-wide state between tests.
 */
public final class CvSetup {

    /**
     * Handed to runOther as the binder that answers the bind, so tests can reach the same object
     * the client gets.
     */
    public final CVControllerService service = new CVControllerService();
    public final ServiceHost host = new ServiceHost();

    public CvSetup() {
        host.runOther(new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME,
                        ControllerClient.CONTROLLER_SERVICE_CLASS_NAME),
                new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE).setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME),
                service);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static fields live for the whole process, so this must run between tests.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(ControllerClient.class, "bound", false);
        ReflectionHelpers.setStaticField(ControllerClient.class, "bindRequested", false);
        ReflectionHelpers.setStaticField(ControllerClient.class, "bindCallback", null);
        ControllerClient.msCVService = null;
        // Fresh zeroed arrays, so no earlier key state or press time carries over.
        ReflectionHelpers.setStaticField(ControllerClient.class, "lastKeyStates", new int[2][13]);
        ReflectionHelpers.setStaticField(ControllerClient.class, "pressTimes", new long[2][13]);
        // The helpers are reset in place rather than replaced, so the array ControllerClient holds
        // stays the same object.
        Utils.SwipeDataHelper[] helpers = ReflectionHelpers.getStaticField(ControllerClient.class, "swipeDataHelpers");
        for (Utils.SwipeDataHelper helper : helpers) {
            helper.reset();
        }
    }
}
