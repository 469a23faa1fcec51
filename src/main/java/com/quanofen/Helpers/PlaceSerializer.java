package com.quanofen.Helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a places autocomplete reply, read as a list of places.
 */
public class PlaceSerializer {
    /**
     * Gson fills it from the "predictions" key; without that key the list stays empty.
     */
    private List<Place> predictions = new ArrayList<>();

    public List<Place> getPlaces() {
        return predictions;
    }

    public static class Place {
        private String description;

        public String getDescription() {
            return description;
        }
    }
}
