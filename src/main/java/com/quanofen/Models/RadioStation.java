/*
 * Holds a station's name, country, stream url, selected flag and optional id. All fields have
 * getters, but only the id has a setter, so an id can be attached after the station is created.
 */
package com.quanofen.Models;

import java.io.Serializable;

/**
 * A radio station from the asset lists or the server. Equality uses name, country and stream url
 * only: stations from the assets have no id, and copies from preferences or intents must still
 * match them.
 */
public class RadioStation implements Serializable {
    /**
     * A fixed serial version, so stations serialized earlier still read back.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String country;
    private String url;
    /**
     * Not part of equals or hashCode, so a selected copy and an unselected copy of a station are
     * equal.
     */
    private boolean selected;
    private String id;

    public RadioStation() {
    }

    public RadioStation(String name, String country, String url, boolean selected) {
        this.name = name;
        this.country = country;
        this.url = url;
        this.selected = selected;
    }

    /**
     * Chains to the four-argument constructor, then sets the id, which equals ignores.
     */
    public RadioStation(String name, String country, String url, boolean selected, String id) {
        this(name, country, url, selected);
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RadioStation that = (RadioStation) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (country != null ? !country.equals(that.country) : that.country != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so an asset station and its server copy
        // with an id hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
