/*
 * Callbacks for when the client binds to or unbinds from the service.
 */
package com.quasavex.picovrlib.hummingbirdclient;

public interface BindCallback {
    void bindSuccess();

    void unbindSuccess();
}
