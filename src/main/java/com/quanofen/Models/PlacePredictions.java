package com.quanofen.Models;

/**
 * One prediction of a places autocomplete reply.
 */
public class PlacePredictions {
    /**
     * Filled by Gson from the "description" key; null when the key is absent.
     */
    private String description;

    public String getDescription() {
        return description;
    }
}
