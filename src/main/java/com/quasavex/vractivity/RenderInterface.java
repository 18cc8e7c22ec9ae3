/*
 * Per-frame hooks take a frame state or an eye. The other callbacks report surface size, GL setup,
 * pause, resume, shutdown and touch events.
 */
package com.quasavex.vractivity;

/**
 * Render callbacks of the headset's renderer.
 */
public interface RenderInterface {
    void surfaceChangedCallBack(int width, int height);

    void renderEventCallBack(int event);

    void onRenderPause();

    void onRenderResume();

    void initGL(int width, int height);

    void onFrameBegin(HmdState hmdState);

    void onDrawEye(Eye eye);

    void onFrameEnd();

    void onRendererShutdown();

    void onTouchEvent();
}
