// Stand-in for Google Play games' Achievement.
package com.google.android.gms.games.achievement;

public interface Achievement {
    String getAchievementId();

    int getCurrentSteps();
}
