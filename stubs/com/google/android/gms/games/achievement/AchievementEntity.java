// Stand-in for Google Play games' AchievementEntity: one achievement's state for the local player.
package com.google.android.gms.games.achievement;

public final class AchievementEntity implements Achievement {
    private final String mId;
    private final int mCurrentSteps;

    public AchievementEntity(String id, int currentSteps) {
        mId = id;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() { return mId; }
    public int getCurrentSteps() { return mCurrentSteps; }
}
