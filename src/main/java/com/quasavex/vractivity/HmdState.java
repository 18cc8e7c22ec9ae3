/*
 * Empty type passed to RenderInterface.onFrameBegin; it holds no fields.
 */
package com.quasavex.vractivity;

public class HmdState {
}
