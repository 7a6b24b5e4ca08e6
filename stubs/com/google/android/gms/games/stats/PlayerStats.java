// Stand-in for Google Play Games' PlayerStats (com.google.android.gms.games.stats): what the games
// service knows of the player's play. The stand-in service knows the number of sessions and the days
// since the last one (GamesStandIn); every other value is UNSET_VALUE, as Play gives it when it has no data.
package com.google.android.gms.games.stats;

public class PlayerStats {
    public static final float UNSET_VALUE = -1.0f;

    private final int numberOfSessions;
    private final int daysSinceLastPlayed;

    public PlayerStats(int numberOfSessions, int daysSinceLastPlayed) {
        this.numberOfSessions = numberOfSessions;
        this.daysSinceLastPlayed = daysSinceLastPlayed;
    }

    public float getAverageSessionLength() {
        return UNSET_VALUE;
    }

    public int getDaysSinceLastPlayed() {
        return daysSinceLastPlayed;
    }

    public float getChurnProbability() {
        return UNSET_VALUE;
    }

    public int getNumberOfPurchases() {
        return (int) UNSET_VALUE;
    }

    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    public float getSessionPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendProbability() {
        return UNSET_VALUE;
    }

    public float getHighSpenderProbability() {
        return UNSET_VALUE;
    }

    public float getTotalSpendNext28Days() {
        return UNSET_VALUE;
    }
}
