package com.ralnevan.android.social.common;

import app.web.MessageBuilder;

import org.json.JSONObject;

/**
 * The results provided by a retrieving leaderboards request.
 */
public class LeaderboardResponse {
    /**
     * The ID of the leaderboard.
     */
    public String    id         = "";

    /**
     * The ID of the application.
     */
    public String    appId      = "";

    /**
     * The title of the leaderboard.
     */
    public String    title      = "";

    /**
     * The format of the score and the maximum length of display value in the leaderboard.
     * You should see below list for the possible values:
     * <ul>
     * <li>String(null): the value will be handled as raw value
     * <li>numeric: the value will be handled as a number using the score precision
     * <li>text: the value will be handled as plain text
     * <li>percentage: the value will be handled as a number converted into percentage notation, if the score precision is 0, the displayValue of the {@link LeaderboardTopScore} will be ended in '%'. (e.g. score value will be 0.35, and the display value will be '35%')
     * <li>seconds: Similar to the numeric format, but the display value of the {@link LeaderboardTopScore} will end in 's'.
     * <li>minutes: Similar to the numeric format, but the display value of the {@link LeaderboardTopScore} will end in 'm'.
     * <li>money: The score will use raw value retrieved. While, the display value of the {@link LeaderboardTopScore} will be formatted in local currency notation. (e.g. score value will be 120, and the display value could be '$120')
     * </ul>
     */
    public String    scoreFormat    = "";

    /**
     * The precision of the score of the leaderboard. This property is only used for the numeric, percentage, and the similar formats.
     */
    public int       scorePrecision = 0;

    /**
     * The URL of the icon image of the leaderboard.
     */
    public String    iconUrl        = "";

    /**
     * The flag whether a lower score should be accepted.
     * Use {@link Leaderboard#getScore} to determine if an old score was replaced.
     */
    public boolean   allowLowerScore = false;

    /**
     * The reverse state of the leaderboard. By default, the Ralnevan Network sorts the scores in higher is better order; however, if this property is true, the scores will be sorted in lower is better order.
     */
    public boolean   reverse        = false;

    /**
     * The archived state of the leaderboard.
     */
    public boolean   archived       = false;

    /**
     * The default score, which is tied to the leaderboard
     */
    public double    defaultScore = 0.0;

    /**
     * The publish date of the leaderboard define by the game/application.
     */
    public String    published      = "";

    /**
     * The last activity date of the leaderboard (when a score is added).
     */
    public String    updated        = "";

    /**
     * Missing keys fall back to org.json defaults, not to the field initialisers: "" for strings,
     * 0 for ints, false for booleans, and NaN for defaultScore.
     */
    public void fromJsonObject(JSONObject obj) {
        id = obj.optString("id");
        appId = obj.optString("appId");
        title = obj.optString("title");
        scoreFormat = obj.optString("scoreFormat");
        // optInt also converts numeric strings and truncates decimals, so a value of 2.7 becomes
        // precision 2.
        scorePrecision = obj.optInt("scorePrecision");
        iconUrl = obj.optString("iconUrl");
        allowLowerScore = obj.optBoolean("allowLowerScore");
        reverse = obj.optBoolean("reverse");
        archived = obj.optBoolean("archived");
        // With no default given, a missing or non-numeric "defaultScore" gives NaN, not 0.0. Check
        // it with Double.isNaN, since NaN never compares equal to anything.
        defaultScore = obj.optDouble("defaultScore");
        published = obj.optString("published");
        updated = obj.optString("updated");
    }

    /**
     * Leaves every field at its declared default, so unset strings are "" rather than null.
     */
    public LeaderboardResponse() {
    }

    /**
     * Values are stored as given, with no checks; passing null strings here brings in nulls that
     * the JSON path never produces.
     */
    public LeaderboardResponse(String id, String appId, String title,
                               String scoreFormat, int scorePrecision, String iconUrl, boolean allowLowerScore,
                               boolean reverse, boolean archived, double defaultScore, String published,
                               String updated) {
        super();
        this.id = id;
        this.appId = appId;
        this.title = title;
        this.scoreFormat = scoreFormat;
        this.scorePrecision = scorePrecision;
        this.iconUrl = iconUrl;
        this.allowLowerScore = allowLowerScore;
        this.reverse = reverse;
        this.archived = archived;
        this.defaultScore = defaultScore;
        this.published = published;
        this.updated = updated;
    }

    /**
     * Every field is overwritten from obj, so the declared initial values never remain after this
     * constructor.
     */
    public LeaderboardResponse(JSONObject obj) {
        fromJsonObject(obj);
    }

    public boolean getAllowLowerScore() {
        return allowLowerScore;
    }

    public String getAppId() {
        return appId;
    }

    public boolean getArchived() {
        return archived;
    }

    public double getDefaultScore() {
        return defaultScore;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getPublished() {
        return published;
    }

    public boolean getReverse() {
        return reverse;
    }

    public String getScoreFormat() {
        return scoreFormat;
    }

    public int getScorePrecision() {
        return scorePrecision;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdated() {
        return updated;
    }

    public void setAllowLowerScore(boolean allowLowerScore) {
        this.allowLowerScore = allowLowerScore;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setDefaultScore(double defaultScore) {
        this.defaultScore = defaultScore;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setScoreFormat(String scoreFormat) {
        this.scoreFormat = scoreFormat;
    }

    public void setScorePrecision(int scorePrecision) {
        this.scorePrecision = scorePrecision;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        // Uses the field values directly, so a NaN defaultScore is printed as "NaN".
        return MessageBuilder.build("LeaderboardResponse id[").append(id)
            .append("] appId[").append(appId)
            .append("] title[").append(title)
            .append("] scoreFormat[").append(scoreFormat)
            .append("] scorePrecision[").append(scorePrecision)
            .append("] iconUrl[").append(iconUrl)
            .append("] allowLowerScore[").append(allowLowerScore)
            .append("] reverse[").append(reverse)
            .append("] archived[").append(archived)
            .append("] defaultScore[").append(defaultScore)
            .append("] published[").append(published)
            .append("] updated[").append(updated)
           .append("]")
           .toString();
    }
}
