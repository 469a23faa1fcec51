package com.quanofen.Helpers.eventBusClasses;

/**
 * A recognized name for the favorite contact being recorded.
 */
public class UpdateContactName {
    /**
     * Stored as given; the constructor runs no checks on it.
     */
    private String name;

    public UpdateContactName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
