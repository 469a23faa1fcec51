package com.quanofen.Helpers.eventBusClasses;

/**
 * The row at position is no longer the chosen station.
 */
public class CheckBoxUncheked {
    /**
     * Adapter index of the row; public and not final, unlike most events.
     */
    public int position;

    public CheckBoxUncheked(int position) {
        this.position = position;
    }
}
