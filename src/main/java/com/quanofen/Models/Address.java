/*
 * Plain holder of an address text and its latitude and longitude, with a getter and a setter for
 * each.
 */
package com.quanofen.Models;

/**
 * A navigation target; coordinates 0/0 mean only the text is known.
 */
public class Address {
    private String address;
    private double mLat;
    private double mLong;

    /**
     * Leaves the text null and both coordinates at 0.0, which is the text-only case once
     * setAddress fills in the text.
     */
    public Address() {
    }

    public Address(String address, double mLat, double mLong) {
        this.address = address;
        this.mLat = mLat;
        this.mLong = mLong;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getmLat() {
        return mLat;
    }

    public void setmLat(double mLat) {
        this.mLat = mLat;
    }

    public double getmLong() {
        return mLong;
    }

    public void setmLong(double mLong) {
        this.mLong = mLong;
    }
}
