// Stand-in for Google Play Games' Player (com.google.android.gms.games): a player's id, name and icon.
package com.google.android.gms.games;

import android.net.Uri;

/**
 * Play Games' Player is an interface; this stub is a plain class built directly.
 */
public class Player {
    private final String playerId;
    private final String displayName;
    private final String iconImageUrl;

    public Player(String playerId, String displayName, String iconImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUrl = iconImageUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public Uri getIconImageUri() {
        return iconImageUrl == null ? null : Uri.parse(iconImageUrl);
    }

    @Override
    public String toString() {
        return "Player{playerId=" + playerId + ", displayName=" + displayName + "}";
    }
}
