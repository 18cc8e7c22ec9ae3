/*
 * Empty type passed to RenderInterface.onDrawEye; it carries no data.
 */
package com.quasavex.vractivity;

public class Eye {
}
