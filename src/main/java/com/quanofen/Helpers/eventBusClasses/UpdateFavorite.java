/*
 * Bundles a row position, the edited FavoriteModel and the edit flag. All fields are final, so the
 * event cannot change once posted.
 */
package com.quanofen.Helpers.eventBusClasses;

import com.quanofen.Models.FavoriteModel;

/**
 * A favorite place edited in its row.
 */
public class UpdateFavorite {
    public final int position;
    public final FavoriteModel model;
    public final boolean edit;

    public UpdateFavorite(int position, FavoriteModel model, boolean edit) {
        this.position = position;
        this.model = model;
        this.edit = edit;
    }
}
