package com.example.liangzhu.myapplication;

import android.content.Context;
import android.view.KeyEvent;

import com.example.liangzhu.scanner.BarCodeImpl;
import com.example.liangzhu.scanner.DevicePairedNotFoundException;

public class Utils {

    /**
     * Whether the key event comes from the paired barcode scanner, by BarCodeImpl's rule.
     */
    public static boolean isInputFromScanner(Context context, KeyEvent event) {
        BarCodeImpl barCode = new BarCodeImpl();
        try {
            barCode.hasConnectBarcode();
        } catch (DevicePairedNotFoundException e) {
            return false;
        }
        return barCode.isEventFromBarCode(event);
    }
}
