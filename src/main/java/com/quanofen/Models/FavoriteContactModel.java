/*
 * Pairs a nickname with a Contact; both are set once in the constructor, and there are no setters.
 * equals and hashCode go through the Contact's own methods, so matching also ignores the contact's
 * rate and order.
 */
package com.quanofen.Models;

import java.io.Serializable;

/**
 * A contact saved under a spoken nickname; equal when name and contact are equal.
 */
public class FavoriteContactModel implements Serializable {
    /**
     * A fixed serial version, as in Contact, since the pair is serialized with its Contact inside
     * it.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private Contact contact;

    public FavoriteContactModel(String name, Contact contact) {
        this.name = name;
        this.contact = contact;
    }

    public String getName() {
        return name;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FavoriteContactModel that = (FavoriteContactModel) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return contact != null ? contact.equals(that.contact) : that.contact == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (contact != null ? contact.hashCode() : 0);
        return result;
    }
}
