// Stand-in for the app's Bluetooth LE link to the steering wheel (a device; its protocol is not in the code):
// it accepts the calls the app makes on it.
package com.quanofen.Helpers.BluetoothHelper;

import android.util.Log;

public class BluetoothLeService {

    // Tells the wheel that the message the app opened in WhatsApp is to be sent.
    public void enterMSG() {
        Log.d("BluetoothLeService", "enterMSG");
    }
}
