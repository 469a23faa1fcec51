package com.quanofen.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user, filled by ModelHelper.initUser from GET users and kept in memory only.
 * Lists start empty so callers can add to them without null checks.
 */
public class User {
    private static User instance;
    private String email, firstName, lastName, userId;
    private UserSettings userSettings;
    private List<NewsCategory> newsCategories = new ArrayList<>();
    private List<Genre> genreList = new ArrayList<>();
    private List<FavoriteModel> favoriteModelList = new ArrayList<>();
    private ArrayList<RadioStation> radioStationList = new ArrayList<>();

    /**
     * Created on first call. clear() resets this same instance instead of replacing it, so held
     * references stay valid.
     */
    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * Logout: drops every field back to its starting value.
     */
    public void clear() {
        email = firstName = lastName = userId = null;
        userSettings = null;
        // Fresh lists instead of clear() on the old ones, so lists handed out earlier by getters
        // keep their contents.
        newsCategories = new ArrayList<>();
        genreList = new ArrayList<>();
        favoriteModelList = new ArrayList<>();
        radioStationList = new ArrayList<>();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public void setNewsCategories(List<NewsCategory> newsCategories) {
        this.newsCategories = newsCategories;
    }

    public List<Genre> getGenreList() {
        return genreList;
    }

    /**
     * Setters keep the given list itself. Pass a list, not null, because toString calls size() on
     * it.
     */
    public void setGenreList(List<Genre> genreList) {
        this.genreList = genreList;
    }

    public List<FavoriteModel> getFavoriteModelList() {
        return favoriteModelList;
    }

    public void setFavoriteModelList(List<FavoriteModel> favoriteModelList) {
        this.favoriteModelList = favoriteModelList;
    }

    /**
     * The live list: callers add to it and remove from it in place.
     */
    public ArrayList<RadioStation> getRadioStationList() {
        return radioStationList;
    }

    public void setRadioStationList(ArrayList<RadioStation> radioStationList) {
        this.radioStationList = radioStationList;
    }

    /**
     * Appends at the end; the caller reads the last element to learn the server id.
     */
    public void addRadioStation(RadioStation radioStation) {
        // Appends to the current list, which may be the one passed to setRadioStationList.
        radioStationList.add(radioStation);
    }

    @Override
    public String toString() {
        // Prints list sizes, not contents. userSettings prints through its own toString, and null
        // fields print as "null".
        return "User{" + userId + ", " + email + ", " + firstName + " " + lastName + ", " + userSettings
                + ", genres=" + genreList.size() + ", navigations=" + favoriteModelList.size()
                + ", radiostations=" + radioStationList.size() + "}";
    }
}
