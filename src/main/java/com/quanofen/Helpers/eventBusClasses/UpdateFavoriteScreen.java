/*
 * Carries the new place's name and address text as two final strings.
 */
package com.quanofen.Helpers.eventBusClasses;

/**
 * A favorite place was added.
 */
public class UpdateFavoriteScreen {
    public final String name;
    public final String address;

    public UpdateFavoriteScreen(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
