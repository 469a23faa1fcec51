/*
 * Carries the edited FavoriteModel with its list position. Both fields are final, so every
 * subscriber sees the same pair.
 */
package com.quanofen.Helpers.eventBusClasses;

import com.quanofen.Models.FavoriteModel;

/**
 * The favorite place at position was edited.
 */
public class UpdateFavoriteScreenWithChanges {
    public final FavoriteModel model;
    public final int position;

    public UpdateFavoriteScreenWithChanges(FavoriteModel model, int position) {
        this.model = model;
        this.position = position;
    }
}
