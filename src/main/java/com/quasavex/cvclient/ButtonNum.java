/*
 * Names the controller's buttons; ordinals follow the declaration order.
 */
package com.quasavex.cvclient;

public enum ButtonNum {
    click, home, app, volumeDown, volumeUp, buttonAX, buttonBY, buttonLG, buttonRG
}
