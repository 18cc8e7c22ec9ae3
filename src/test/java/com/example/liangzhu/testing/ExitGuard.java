package com.example.liangzhu.testing;

import java.security.Permission;

/**
 * Refuses System.exit while installed, so a test sees the app ask to exit instead of the JVM ending.
 */
public final class ExitGuard extends SecurityManager {

    public static final class ExitRequested extends SecurityException {
        ExitRequested() {
            super("exit requested");
        }
    }

    @Override
    public void checkExit(int status) {
        throw new ExitRequested();
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    /** Runs the action and tells whether it asked to exit. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitGuard());
        try {
            action.run();
            return false;
        } catch (ExitRequested e) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
