/*
 * Bundles the row position, the nickname and the Contact into one event. The final fields keep it
 * unchanged after it is posted.
 */
package com.quanofen.Helpers.eventBusClasses;

import com.quanofen.Models.Contact;

/**
 * A favorite contact edited in its dialog.
 */
public class UpdateFavoriteCOntactEvent {
    public final int position;
    public final String name;
    public final Contact contact;

    public UpdateFavoriteCOntactEvent(int position, String name, Contact contact) {
        this.position = position;
        this.name = name;
        this.contact = contact;
    }
}
