/*
 * Holds a saved place's name, full address and id in serializable form; the two-argument
 * constructor leaves id null.
 */
package com.quanofen.Models;

import java.io.Serializable;

public class FavoriteModel implements Serializable {
    public String name;
    public String fullAddress;
    public String id;

    public FavoriteModel(String name, String fullAddress, String id) {
        this.name = name;
        this.fullAddress = fullAddress;
        this.id = id;
    }

    public FavoriteModel(String name, String fullAddress) {
        this.name = name;
        this.fullAddress = fullAddress;
    }
}
