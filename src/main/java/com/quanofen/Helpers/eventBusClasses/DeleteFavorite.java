package com.quanofen.Helpers.eventBusClasses;

/**
 * The favorite at position was deleted; id is its server id ("" for contacts).
 */
public class DeleteFavorite {
    /**
     * Index at posting time; removing earlier rows first would shift it.
     */
    public final int position;
    public final String id;

    public DeleteFavorite(int position, String id) {
        this.position = position;
        this.id = id;
    }
}
