/*
 * Holds the user's settings as fields set once in the constructor. Only favoriteNavigation,
 * speedLimit and four of the flags have getters. The two language codes and drowsyDriving are read
 * only through toString.
 */
package com.quanofen.Models;

/**
 * The "settings" object of the user on the server; a reply to PUT users replaces it whole.
 */
public class UserSettings {
    private String interfaceLang, voiceLang, favoriteNavigation;
    private boolean blockMessages, speedLimitAlert, oversteerAlert, drowsyDriving, severeWeather;
    private int speedLimit;

    /**
     * The argument order differs from the field declarations: speedLimit comes after the five
     * flags, and favoriteNavigation comes last. With five booleans in a row, a swapped pair still
     * compiles, so match positions carefully.
     */
    public UserSettings(String interfaceLang, String voiceLang, boolean blockMessages, boolean speedLimitAlert,
                        boolean oversteerAlert, boolean drowsyDriving, boolean severeWeather, int speedLimit,
                        String favoriteNavigation) {
        this.interfaceLang = interfaceLang;
        this.voiceLang = voiceLang;
        this.blockMessages = blockMessages;
        this.speedLimitAlert = speedLimitAlert;
        this.oversteerAlert = oversteerAlert;
        this.drowsyDriving = drowsyDriving;
        this.severeWeather = severeWeather;
        this.speedLimit = speedLimit;
        this.favoriteNavigation = favoriteNavigation;
    }

    public String getFavoriteNavigation() {
        return favoriteNavigation;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public boolean isBlockMessages() {
        return blockMessages;
    }

    public boolean isSpeedLimitAlert() {
        return speedLimitAlert;
    }

    public boolean isOversteerAlert() {
        return oversteerAlert;
    }

    public boolean isSevereWeather() {
        return severeWeather;
    }

    @Override
    public String toString() {
        // For example, with "en", "heb-ISR", all flags false, speed limit 90 and "home", this
        // prints UserSettings{en, heb-ISR, blockMessages=false, ..., speedLimit=90, home}.
        return "UserSettings{" + interfaceLang + ", " + voiceLang + ", blockMessages=" + blockMessages
                + ", speedLimitAlert=" + speedLimitAlert + ", oversteerAlert=" + oversteerAlert
                + ", drowsyDriving=" + drowsyDriving + ", severeWeather=" + severeWeather
                + ", speedLimit=" + speedLimit + ", " + favoriteNavigation + "}";
    }
}
