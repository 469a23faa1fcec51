package com.quanofen.Helpers.eventBusClasses;

/**
 * Battery level of the wheel device, 0-100.
 */
public class UpdateBatteryStatus {
    /**
     * Set once in the constructor with no setter, so each reading is a new event.
     */
    private int status;

    public UpdateBatteryStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
