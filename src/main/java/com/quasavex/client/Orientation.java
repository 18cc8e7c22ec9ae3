package com.quasavex.client;

/**
 * Controller rotation as a quaternion x, y, z, w.
 */
public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w;

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
