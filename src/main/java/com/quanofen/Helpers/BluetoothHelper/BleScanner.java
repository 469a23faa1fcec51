/*
 * Keeps one shared scanner object that starts and stops Bluetooth LE scans, either through the API
 * 21+ BluetoothLeScanner with a ScanCallback or through the adapter's legacy LeScanCallback.
 * getInstance builds it once via initBLE and later only swaps the stored Context, which the
 * permission requests, the activity casts and the end-of-scan runnable all use. When
 * DeviceUtil.isEmulator() is true no object is built and getInstance returns null. Starting a
 * timed scan posts mHeandlerRunnable, which after SCAN_PERIOD calls stopScanner and may refresh a
 * BleConnectionActivity; removeCallbacks cancels every pending post of it.
 */
package com.quanofen.Helpers.BluetoothHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.quanofen.Activities.BleConnectionActivity;
import com.quanofen.Helpers.DeviceUtil;
import com.quanofen.R;

public class BleScanner {
    private static BleScanner mScanner;
    /**
     * Cast to Activity in havePermissions, initBLE and the timeout runnable, so it should be an
     * Activity in those paths.
     */
    private Context mContext;
    private Handler mHandler;
    public boolean mScanning;
    /**
     * Scan timeout in milliseconds: 15000 ms is 15 seconds.
     */
    private static final long SCAN_PERIOD = 15000;
    public BluetoothAdapter mBluetoothAdapter;
    public static BluetoothGattCharacteristic mSelectedChar;
    public static BluetoothGattCharacteristic  mRGBChar;
    public static BluetoothGattCharacteristic  mBATTERYChar;
    public static BluetoothGattCharacteristic  mFIRMWAREChar;
    public static BluetoothGattCharacteristic  mSERIALNUMBERChar;
    private ScanCallback mCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    public BluetoothDevice mDevice;
    /**
     * Read once when the class loads and used to choose the scanning path.
     */
    public static final int apiVersion = Build.VERSION.SDK_INT;

    public static BleScanner getInstance(Context context) {
        if (mScanner == null) {
            initBLE(context);
        }else mScanner.mContext = context;
        return mScanner;
    }
    /**
     * Each of BLUETOOTH and BLUETOOTH_ADMIN is checked on its own; a denied one is requested with
     * code 3 or 4 and the result turns false, so scanForDevice returns without scanning.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean havePermissions() {
        boolean res = true;
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_DENIED) {
            res = false;
            ((Activity) mContext).requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH}, 3);
        }

        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_ADMIN)
                == PackageManager.PERMISSION_DENIED) {
            res = false;
            ((Activity) mContext).requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_ADMIN}, 4);

        }
        return res;
    }

    /**
     * When the device lacks the LE feature or has no adapter, the activity is finished after a
     * toast, but the method keeps running. new Handler() binds to the calling thread's looper, so
     * this needs a looper thread such as the main thread.
     */
    private static void initBLE( Context context) {
        if(!DeviceUtil.isEmulator()) {
            mScanner = new BleScanner();
            mScanner.mContext = context;
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                ((Activity) context).finish();
            }
            mScanner.mHandler = new Handler();
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mScanner.mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mScanner.mBluetoothAdapter == null) {
                Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                ((Activity) context).finish();
            }
        }
    }

    /**
     * On API 23+ permissions are checked before anything else. With connected true no timeout is
     * posted, so the scan runs until stopped. The callback is stored before runScan because the
     * platform stops a scan only for the same callback object it was started with.
     */
    public void scanForDevice(boolean enable, final ScanCallback callback, boolean connected) {
        if (apiVersion >= Build.VERSION_CODES.M && !havePermissions())
            return;
        mCallback = callback;
        if (enable) {
            if(!connected)
            mHandler.postDelayed(mHeandlerRunnable, SCAN_PERIOD);

            mScanning = true;
        } else {
            mScanning = false;
        }
        runScan();
    }

    /**
     * Unlike the ScanCallback overload, this one posts the timeout on every enable and ignores
     * connected; repeated enables queue several timeouts.
     */
    public void scanForDevice(boolean enable, BluetoothAdapter.LeScanCallback callback, boolean connected) {
        mLeScanCallback = callback;
        if (enable) {
            mHandler.postDelayed(mHeandlerRunnable, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @TargetApi(21)
    private void runScan() {
        // Null while Bluetooth is off, in which case neither start nor stop happens.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            if (mScanning) {
                scanner.startScan(mCallback);
            } else {
                scanner.stopScan(mCallback);
            }
        }
    }

    // Ends a timed scan and tells the connection screen when nothing was connected.
    private Runnable mHeandlerRunnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void run() {
            Log.d("Blescanner", "update false");
            stopScanner();
            if (mContext instanceof BleConnectionActivity && !((BleConnectionActivity) mContext).mConnected) {
                ((BleConnectionActivity) mContext).updateView(false);
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopScanner() {
        mScanning = false;
        // On API 21 and above the newer scanner's scan is stopped with mCallback; a scan started
        // through the legacy callback overload is stopped with mLeScanCallback on every API.
        if (apiVersion >= 21) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null)
                scanner.stopScan(mCallback);
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);

    }
    /**
     * Cancels all pending timeouts, so neither stopScanner nor the view update runs for them.
     */
    public void removeCallbacks() {
        mHandler.removeCallbacks(mHeandlerRunnable);
    }


}
