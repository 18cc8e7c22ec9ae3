package com.quasavex.testing;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Robolectric records each bindService intent among the started services as well; this notes the
 * bind intents, so that ServiceHost starts only what was started.
 */
@Implements(Instrumentation.class)
public class ShadowBindingInstrumentation extends ShadowInstrumentation {

    private final List<Intent> binds = new ArrayList<>();

    /** Whether the intent was handed to bindService; each bind is told once. */
    static boolean wasBound(Intent intent) {
        ShadowBindingInstrumentation shadow = Shadow.extract(getInstrumentation());
        synchronized (shadow.binds) {
            for (Iterator<Intent> it = shadow.binds.iterator(); it.hasNext(); ) {
                if (it.next() == intent) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    private void noteBind(Intent intent) {
        synchronized (binds) {
            binds.add(intent);
        }
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        noteBind(intent);
        return super.bindService(intent, connection, flags);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        noteBind(intent);
        return super.bindService(intent, flags, executor, connection);
    }
}
