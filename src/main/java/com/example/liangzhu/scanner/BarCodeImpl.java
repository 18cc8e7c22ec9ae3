/*
 * Finds a paired Bluetooth scanner, tells its key events apart from others, and builds the
 * characters it types into a barcode. hasConnectBarcode must run first: it records the scanner's
 * name, and isEventFromBarCode compares that name with the name of the event's input device.
 * analysisKeyEvent buffers characters from key-down events and, on Enter, hands the buffered code
 * to the listener.
 */
package com.example.liangzhu.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * A paired Bluetooth barcode scanner types its code as key events, ended by Enter.
 */
public class BarCodeImpl {

    private OnScanSuccessListener listener;
    /**
     * Null until hasConnectBarcode finds a device; while null, isEventFromBarCode returns false.
     */
    private String scannerName;
    /**
     * Characters typed since the last Enter.
     */
    private final StringBuilder code = new StringBuilder();

    public interface OnScanSuccessListener {
        void onScanSuccess(String barcode);
    }

    public void setOnGunKeyPressListener(OnScanSuccessListener listener) {
        this.listener = listener;
    }

    /**
     * Finds the paired scanner: a bonded peripheral (keyboard-class) device.
     */
    public boolean hasConnectBarcode() throws DevicePairedNotFoundException {
        // Cleared first, so a failed search leaves no name from an earlier call.
        scannerName = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // The first bonded device of the peripheral major class is taken, in the order the
                // bonded set gives.
                if (bluetoothClass != null
                        && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) {
                    scannerName = device.getName();
                    return true;
                }
            }
        }
        throw new DevicePairedNotFoundException("no paired barcode scanner");
    }

    /**
     * The event comes from the input device of the paired scanner.
     */
    public boolean isEventFromBarCode(KeyEvent event) {
        InputDevice device = event.getDevice();
        // Device id -1 is the virtual keyboard's id, so soft-keyboard keys never match.
        return scannerName != null && event.getDeviceId() != -1 && device != null
                && scannerName.equals(device.getName());
    }

    public void analysisKeyEvent(KeyEvent event) {
        // Only key-down counts, so each press adds one character.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String barcode = code.toString();
            // Emptied before the report. Example: down events 1, 2, 3 and Enter report 123. An
            // Enter with an empty buffer reports nothing.
            code.setLength(0);
            if (listener != null && barcode.length() > 0) {
                listener.onScanSuccess(barcode);
            }
            return;
        }
        // Keys with no character, such as shift, give 0 and are skipped. Passing the meta state
        // applies shift to letters.
        int unicode = event.getUnicodeChar(event.getMetaState());
        if (unicode != 0) {
            code.append((char) unicode);
        }
    }

    /**
     * Later Enter presses report nothing. The buffer is left as it is.
     */
    public void onComplete() {
        listener = null;
    }
}
