package com.quanofen.Helpers.eventBusClasses;

import com.quanofen.Models.RadioStation;

/**
 * A favorite station change still to send to the server; action is "post", "update" or "delete".
 */
public class UpdateStation {
    private RadioStation station;
    /**
     * A plain string, so senders must spell the three actions exactly as listed above.
     */
    private String action;

    public UpdateStation(RadioStation station, String action) {
        this.station = station;
        this.action = action;
    }

    public RadioStation getStation() {
        return station;
    }

    public String getAction() {
        return action;
    }
}
