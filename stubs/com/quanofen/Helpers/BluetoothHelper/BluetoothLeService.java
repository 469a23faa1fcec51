// Stand-in for the app's Bluetooth LE link to the steering wheel, a device whose own protocol is not in the code.
// It opens the GATT link to the wheel that BleConnectionActivity found, keeps its characteristics in BleScanner
// (mBATTERYChar: the standard Battery Level; mSelectedChar: the one that notifies the buttons) and hands their
// changes on: a press to the main screen's SliderListener calls, the battery level as a sticky UpdateBatteryStatus event.
// A press is read as two bytes: the source (1 right button, 2 left button, 3 slider), then the ButtonClickType's
// ordinal, or for the slider its SwipeValue code (2 right, 4 left).
// Source 4 is the wheel's volume: the second byte is its level (0 to 15), handed to the player page's volume bar.
package com.quanofen.Helpers.BluetoothHelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.eventBusClasses.UpdateBatteryStatus;

import org.greenrobot.eventbus.EventBus;

import java.util.UUID;

public class BluetoothLeService {
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static void connect(Context context, BluetoothDevice device) {
        device.connectGatt(context.getApplicationContext(), false, callback);
    }

    // Tells the wheel that the message the app opened in WhatsApp is to be sent.
    public void enterMSG() {
        Log.d("BluetoothLeService", "enterMSG");
    }

    private static final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED)
                gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().equals(BATTERY_LEVEL))
                        BleScanner.mBATTERYChar = characteristic;
                    else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        BleScanner.mSelectedChar = characteristic;
                }
            }
            notifyOn(gatt, BleScanner.mSelectedChar);
        }

        // One GATT request at a time: the buttons' notifications, then the battery's, then its first reading.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == BleScanner.mSelectedChar && BleScanner.mBATTERYChar != null)
                notifyOn(gatt, BleScanner.mBATTERYChar);
            else if (descriptor.getCharacteristic() == BleScanner.mBATTERYChar)
                gatt.readCharacteristic(BleScanner.mBATTERYChar);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (characteristic == BleScanner.mBATTERYChar)
                EventBus.getDefault().postSticky(new UpdateBatteryStatus(value[0] & 0xff));
            else if (characteristic == BleScanner.mSelectedChar)
                new Handler(Looper.getMainLooper()).post(() -> press(value));
        }
    };

    private static void notifyOn(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null)
            return;
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    private static void press(byte[] value) {
        PagerActivity pager = PagerActivity.instance();
        if (pager == null)
            return;
        if (value[0] == 1)
            pager.onClickButtonRight(SliderListener.ButtonClickType.values()[value[1]]);
        else if (value[0] == 2)
            pager.onClickButtonLeft(SliderListener.ButtonClickType.values()[value[1]]);
        else if (value[0] == 4)
            QuanofenFragment.instance().updateSeekBar(value[1]);
        else
            pager.onSliderChange(SliderListener.SwipeValue.getSwipe(value[1]));
    }
}
