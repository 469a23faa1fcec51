/*
 * Plain holder of one song's id, title and play url, each with a getter and a setter. Artwork and
 * duration have only getters here.
 */
package com.quanofen.Models;

/**
 * A streamed song parsed from {id, title, stream_url}; duration is in milliseconds.
 */
public class Song {
    private int id;
    private String title;
    private String playUrl;
    private String artwork;
    /**
     * Kept in milliseconds, so an int covers about 24 days of audio (2^31 ms).
     */
    private int duration;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getArtwork() {
        return artwork;
    }

    public int getDuration() {
        return duration;
    }
}
