package com.ralnevan.android.social.common;

import app.web.MessageBuilder;

import org.json.JSONObject;

/**
 * The results provided by a retrieving leaderboard top scores request.
 */
public class LeaderboardTopScore {
    /**
     * The string representation of the score.
     */
    public String displayValue = "";
    /**
     * The ID of the user.
     */
    public String userId       = "";
    /**
     * The absolute rank for a score (e.g. 1 for the 1st place, 30 for the 30th place).
     */
    public int    rank         = 0;
    /**
     * The unique score value used to determine ranking.
     */
    public double value        = 0.0;

    /**
     * Explicit defaults keep a missing "rank" or "value" at 0 and 0.0, so a score without data
     * reads as rank 0 rather than NaN.
     */
    public void fromJsonObject(JSONObject obj) {
        displayValue = obj.optString("displayValue");
        userId = obj.optString("userId");
        // Rank 0 never means a real place, since ranks start at 1, so it marks a missing rank.
        rank = obj.optInt("rank", 0);
        value = obj.optDouble("value", 0.0);
    }

    public LeaderboardTopScore() {
    }

    /**
     * Does no validation; rank and value are stored exactly as passed.
     */
    public LeaderboardTopScore(String displayValue, String userId, int rank,
                               double value) {
        super();
        this.displayValue = displayValue;
        this.userId = userId;
        this.rank = rank;
        this.value = value;
    }

    /**
     * Every field is overwritten, including with "" when a string key is missing.
     */
    public LeaderboardTopScore(JSONObject obj) {
        fromJsonObject(obj);
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public int getRank() {
        return rank;
    }

    public String getUserId() {
        return userId;
    }

    public double getValue() {
        return value;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Used only for readable output; its format is not meant to be parsed.
        return MessageBuilder.build("LeaderboardTopScore displayValue[").append(displayValue)
          .append("] userId[").append(userId)
          .append("] rank[").append(rank)
          .append("] value[").append(value)
          .append("]")
          .toString();
    }
}
