package com.quasavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import com.quasavex.stubs.ShadowHummingBirdNative;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for services under Robolectric, which records startService and bindService
 * without running them: a started service is created and given its onStartCommand, a bind of a
 * running service is answered with its binder, and running services are listed as Android lists them.
 * The device's properties, which the service app reads with getprop (stubs/bin), start out unset.
 */
public final class ServiceHost {

    /** The service app's own package, which its clients address it by. */
    public static final String ASSISTANT_PACKAGE = "com.quasavex.hummingbirdsvc";
    private static final String[] SERVICE_ACTIONS = {
            "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService", "com.quasavex.hummingbirdsvc.AutoConnectService"};

    public final Application app = RuntimeEnvironment.getApplication();
    private String listedPackage = app.getPackageName();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<ComponentName, Service> running = new LinkedHashMap<>();
    private final Map<ComponentName, Integer> starts = new HashMap<>();
    private final List<ComponentName> others = new ArrayList<>();
    private int startId;

    public ServiceHost() {
        // Android calls onServiceDisconnected only when the service's process goes, not on unbind
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // a new process: its native library holds no key event yet
        ShadowHummingBirdNative.reset();
        properties().delete();
    }

    private static File properties() {
        String file = System.getenv("GETPROP_FILE");
        return new File(file == null ? "target/device.properties" : file);
    }

    /** Sets a device property, as getprop reads it. */
    public static void setprop(String name, String value) {
        try (FileWriter out = new FileWriter(properties(), true)) {
            out.write(name + "=" + value + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This build's service app then stands for the installed app com.quasavex.hummingbirdsvc: its
     * services are listed under that package and answer starts and binds addressed to it.
     */
    public ServiceHost asAssistant() {
        listedPackage = ASSISTANT_PACKAGE;
        return this;
    }

    /**
     * Runs the main looper and every service start it leads to, until nothing is pending. An
     * activity of the listed package that this build holds is launched too.
     */
    public void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            launchListedActivity();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            ComponentName name = resolve(intent);
            if (!ShadowBindingInstrumentation.wasBound(intent) && name != null) {
                starts.merge(name, 1, Integer::sum);
                create(name).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** How many starts the service was given. */
    public int starts(Class<? extends Service> type) {
        return starts.getOrDefault(new ComponentName(app, type), 0);
    }

    private void launchListedActivity() {
        Intent intent = shadowApp.peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !listedPackage.equals(intent.getComponent().getPackageName())) {
            return;
        }
        Intent own = new Intent(intent).setComponent(new ComponentName(app, intent.getComponent().getClassName()));
        if (app.getPackageManager().resolveActivity(own, 0) != null) {
            shadowApp.getNextStartedActivity();
            try {
                Robolectric.buildActivity(Class.forName(own.getComponent().getClassName()).asSubclass(Activity.class), own).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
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

    private Service create(ComponentName name) {
        Service service = running.get(name);
        if (service == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(name.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Android lists a service as running, and can answer its binds, before its onCreate runs
            Intent self = new Intent(app, type);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, self);
            service = controller.get();
            running.put(name, service);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(self, name, service.onBind(self));
            for (String action : SERVICE_ACTIONS) {
                Intent byAction = new Intent(action).setPackage(app.getPackageName());
                ResolveInfo info = app.getPackageManager().resolveService(byAction, 0);
                if (info != null && info.serviceInfo.name.equals(name.getClassName())) {
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action).setPackage(listedPackage), name, service.onBind(byAction));
                }
            }
            list();
            controller.create();
        }
        return service;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        // a service of an app that is not installed here starts nothing
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null && listedPackage.equals(intent.getPackage())) {
            info = app.getPackageManager().resolveService(new Intent(intent).setPackage(app.getPackageName()), 0);
        }
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private void list() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        List<ComponentName> names = new ArrayList<>(running.keySet());
        names.addAll(others);
        for (ComponentName name : names) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = others.contains(name) ? name : new ComponentName(listedPackage, name.getClassName());
            infos.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }
}
