package com.quasavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for services under Robolectric, which records startService and bindService
 * without running them: a started service is created and given its onStartCommand, a bind of a
 * running service is answered with its binder, and running services are listed as Android lists them.
 */
public final class ServiceHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<ComponentName, Service> running = new LinkedHashMap<>();
    private final List<ComponentName> others = new ArrayList<>();
    private int startId;

    /** Runs the main looper and every service start it leads to, until nothing is pending. */
    public void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            ComponentName name = resolve(intent);
            if (name != null) {
                create(name).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Creates the service (if not running yet) as a bind with BIND_AUTO_CREATE would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T create(Class<T> type) {
        return (T) create(new ComponentName(app, type));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        return (T) running.get(new ComponentName(app, type));
    }

    /** Lists a service of another app as running and answers binds of the intent with its binder. */
    public void runOther(ComponentName name, Intent bindIntent, IBinder binder) {
        others.add(name);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, binder);
        list();
    }

    /** Answers binds of this intent (as another app would address the service) with a running service. */
    public void answer(Intent bindIntent, Class<? extends Service> type) {
        Service service = create(type);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type),
                service.onBind(bindIntent));
    }

    private Service create(ComponentName name) {
        Service service = running.get(name);
        if (service == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(name.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Intent self = new Intent(app, type);
            service = Robolectric.buildService(type, self).create().get();
            running.put(name, service);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(self, name, service.onBind(self));
            list();
        }
        return service;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        // a service of an app that is not installed here starts nothing
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private void list() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        List<ComponentName> names = new ArrayList<>(running.keySet());
        names.addAll(others);
        for (ComponentName name : names) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            infos.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }
}
