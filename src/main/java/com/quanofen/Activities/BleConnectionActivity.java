package com.quanofen.Activities;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quanofen.Helpers.BluetoothHelper.BleScanner;
import com.quanofen.Helpers.BluetoothHelper.BluetoothLeService;
import com.quanofen.Helpers.Constants;
import com.quanofen.R;

/**
 * Looks for the steering wheel and goes on to the main screen once it is found, or when the user
 * goes on without it (bypass: the wheel's buttons are then offered on screen).
 */
public class BleConnectionActivity extends AppCompatActivity {
    /**
     * Static, so the choice outlives this screen.
     */
    public static boolean bypass = false;
    public boolean mConnected = false;
    private BleScanner scanner;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // mConnected stops later results for the same wheel from connecting again. The
            // constant is on the left, so a device with no name never matches.
            if (!mConnected && Constants.DEVICE_TYPE.equals(result.getDevice().getName())) {
                scanner.mDevice = result.getDevice();
                mConnected = true;
                BluetoothLeService.connect(BleConnectionActivity.this, scanner.mDevice);
                updateView(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_connection);
        findViewById(R.id.btnBleBypass).setOnClickListener(v -> {
            bypass = true;
            openPager();
        });

        // There is no scanner on an emulator, so there is no wheel to find.
        scanner = BleScanner.getInstance(this);
        if (scanner == null) {
            updateView(false);
        } else {
            scanner.scanForDevice(true, scanCallback, mConnected);
        }
    }

    public void updateView(boolean found) {
        if (found) {
            // Cleared because a bypass chosen on an earlier visit would otherwise stay set.
            bypass = false;
            openPager();
        } else {
            findViewById(R.id.tvBleSearching).setVisibility(View.GONE);
            findViewById(R.id.tvBleNotFound).setVisibility(View.VISIBLE);
        }
    }

    private void openPager() {
        // scanner is null on an emulator. Callbacks are removed and the scan is stopped before
        // leaving, so no result reaches a finished screen.
        if (scanner != null) {
            scanner.removeCallbacks();
            if (scanner.mScanning)
                scanner.stopScanner();
        }
        startActivity(new Intent(this, PagerActivity.class));
        finish();
    }
}
