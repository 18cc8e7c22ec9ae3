/*
 * Receives HbController's recenter, connection, data-update and service-bind events.
 */
package com.quasavex.client;

public interface HbListener
{

    void onReCenter();

    void onDisconnect();

    void onConnect();

    void onDataUpdate();

    void onBindService();
}
