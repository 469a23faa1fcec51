package com.quanofen.Models;

import java.util.ArrayList;

/**
 * Gson model of a places autocomplete reply: {"predictions":[{"description":...}], "status":...}.
 */
public class PlaceModel {
    /**
     * Starts empty, so a reply without predictions gives an empty list.
     */
    private ArrayList<PlacePredictions> predictions = new ArrayList<>();

    public ArrayList<PlacePredictions> getPredictions() {
        return predictions;
    }
}
