package com.quasavex.picovrlib.hummingbird;

/**
 * Little-endian 16-bit helpers for the OTA image header and block packets.
 */
public class Conversion {

    public static byte loUint16(long value) {
        return (byte) (value & 0xFF);
    }

    public static byte hiUint16(long value) {
        return (byte) ((value >> 8) & 0xFF);
    }

    public static int buildUint16(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
