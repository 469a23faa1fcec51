/*
 * Gson fills mTemp from the JSON "temp" field; getTemp only reads it.
 */
package com.quanofen.Models;

import com.google.gson.annotations.SerializedName;

public class MainInfoWeather {

    @SerializedName("temp")
    private double mTemp;


    public double getTemp() {
        return mTemp;
    }
}
