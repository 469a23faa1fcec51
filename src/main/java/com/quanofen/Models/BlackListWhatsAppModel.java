/*
 * Pairs a group name with a blocked flag in a serializable value object whose equality and hash
 * both depend on the two fields, so it can be compared or kept in hash-based collections by
 * content.
 */
package com.quanofen.Models;

import java.io.Serializable;

public class BlackListWhatsAppModel implements Serializable {
    private String groupName;
    private boolean blocked;

    public BlackListWhatsAppModel(String groupName, boolean blocked) {
        this.groupName = groupName;
        this.blocked = blocked;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlackListWhatsAppModel that = (BlackListWhatsAppModel) o;

        // Two instances are equal only when the flags match and the names are equal or both null.
        if (blocked != that.blocked) return false;
        return groupName != null ? groupName.equals(that.groupName) : that.groupName == null;

    }

    @Override
    public int hashCode() {
        int result = groupName != null ? groupName.hashCode() : 0;
        result = 31 * result + (blocked ? 1 : 0);
        return result;
    }
}
