package com.ralnevan.android.social.common;

import network.ApiRequester;
import app.social.LeaderboardJson;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.ErrorMap;

import sdk.RalnevanRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to perform leaderboard related operations.
 */
public class Leaderboard {
    /**
     * Represents a field for leaderboard related information.
     */
    public enum Field {
        /**
         * The ID of the leaderboard.
         */
        ID("id"),
        /**
         * The ID of the application.
         */
        APP_ID("appId"),
        /**
         * The title of the leaderboard.
         */
        TITLE("title"),
        /**
         * The format of the score and the maximum length of display value in the {@link LeaderboardTopScore}.
         * You should see below list for the possible values.
         * <ul>
         * <li>String(null): the value will be handled as raw value</li>
         * <li>numeric: the value will be handled as a number using the score precision</li>
         * <li>text: the value will be handled as plain text</li>
         * <li>percentage: the value will be handled as a number converted into percentage notation, if the score precision is 0,
         * the displayValue of the {@link LeaderboardTopScore} will be ended in '%'. (e.g. score value will be 0.35,
         * and the display value will be '35%')</li>
         * <li>seconds: Similar to the numeric format, but the display value of the {@link LeaderboardTopScore} will end in 's'.</li>
         * <li>minutes: Similar to the numeric format, but the display value of the {@link LeaderboardTopScore} will end in 'm'.</li>
         * <li>money: The score will use raw value retrieved. While, the display value of the {@link LeaderboardTopScore} will be
         * formatted in local currency notation.(e.g. score value will be 120, and the display value could be '$120')</li>
         * </ul>
         */
        FORMAT("scoreFormat"),
        /**
         * The precision of the score of the leaderboard. This property is only used for the numeric, percentage, and
         * the similar formats.
         */
        PRECISION("scorePrecision"),
        /**
         * The URL of the icon image of the leaderboard.
         */
        ICON_URL("iconUrl"),
        /**
         * The flag whether a lower score should be accepted.
         * Use {@link Leaderboard#getScore} to determine if an old score was replaced.
         */
        ALLOW_LOWER_SCORE("allowLowerScore"),
        /**
         * The reverse state of the leaderboard.
         * By default, the Ralnevan Network sorts the scores in higher is better order; however, if this property is true,
         * the scores will be sorted in lower is better order.
         */
        REVERSE("reverse"),
        /**
         * The default score, which is tied to the leaderboard
         */
        DEFAULT_SCORE("defaultScore"),
        /**
         * The archived state of the leaderboard.
         */
        ARCHIVED("archived"),
        /**
         * The publish date of the leaderboard define by the game/application.
         */
        PUBLISHED("published"),
        /**
         * The last activity date of the leaderboard (when a score is added).
         */
        UPDATED("updated"),
        /**
         * The ID of the user.
         */
        USER_ID("userId"),
        /**
         * The unique score value used to determine ranking.
         */
        VALUE("value"),
        /**
         * The string representation of the score, which is formatted according to the scoreFormat of the leaderboard.
         */
        DISPLAY_VALUE("displayValue"),
        /**
         * The absolute rank for a score (e.g. 1 for the 1st place, 30 for the 30th place).
         */
        RANK("rank");

        /**
         * Wire name of this field in request "fields" arrays and in server JSON; renaming the
         * constant is harmless, but changing this string changes what is requested and read.
         */
        private final String key;

        /**
         * Each constant is bound to exactly one key here; two constants sharing a key would
         * request the same field twice.
         */
        private Field(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * The interface to implement for the OnGetLeaderboard callback.
     */
    public interface OnGetLeaderboardComplete {
        /**
         * Called at most once per request, either from the response handler or directly from
         * getLeaderboard when it fails before sending.
         */
        public void onSuccess(LeaderboardResponse leaderboard);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Retrieves the leaderboards of the request application.
     * This returns the leaderboards which are newest defined by the application.
     *
     * @param leaderboardId The ID of the leaderboard
     * @param fields The fields required
     * @param listener Callback which receives the leaderboard of {@link LeaderboardResponse}, or the error
     */
    public static void getLeaderboard(final String leaderboardId, Field[] fields, final OnGetLeaderboardComplete listener) {
        // Only a null ID is rejected up front; an empty string is sent to the server as is.
        if (leaderboardId == null) {
            // The listener is called synchronously in this case, before any request is built, so
            // callers must not assume the callback runs later on another path.
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
            return;
        }

        // Every failure below is reported through the listener rather than thrown, so callers only
        // ever see an outcome in the callback.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            // "@app" is a placeholder the request layer resolves to the running application, so
            // callers never pass their own app ID.
            requestParam.put("appId", "@app");
            requestParam.put("leaderboardId", leaderboardId);
            // A null or empty fields array is passed through to LeaderboardJson.toJsonArray
            // unchanged; what gets sent then depends on that helper.
            requestParam.put("fields", LeaderboardJson.toJsonArray(fields));
            apiRequester.callJsonRpc("leaderboards.get", requestParam, new LeaderboardJson.GetLeaderboardResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The interface to implement for the OnGetLeaderboards callback.
     */
    public interface OnGetLeaderboardsComplete {
        /**
         * The list and the paging data arrive together in one callback, so a caller asking for
         * several IDs gets one result, not one per ID.
         */
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards, PagingResult paging);
        public void onError(com.ralnevan.android.Error error);
    };

    /**
     * Retrieves leaderboards for the game specified by leaderboard IDs. This returns the leaderboards which are newest defined by the application.
     *
     * @param leaderboardIds IDs of the leaderboards
     * @param fields The fields required
     */
    public static void getLeaderboards(ArrayList<String> leaderboardIds, Field[] fields, OnGetLeaderboardsComplete listener) {
        // Unlike getLeaderboard, a null or empty ID list is not rejected here; whatever the
        // JSONArray holds is sent.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("appId", "@app");
            // Each ID becomes one array element in list order, so "leaderboardId" carries an array
            // here instead of the single string sent by getLeaderboard.
            JSONArray ids = new JSONArray(leaderboardIds);
            // Reuses the "leaderboardId" key with an array value; the same "leaderboards.get" call
            // then returns several leaderboards.
            requestParam.put("leaderboardId", ids);
            requestParam.put("fields", LeaderboardJson.toJsonArray(fields));
            apiRequester.callJsonRpc("leaderboards.get", requestParam, new LeaderboardJson.GetLeaderboardsResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The interface to implement for the OnGetAllLeaderboards callback.
     */
    public interface OnGetAllLeaderboardsComplete {
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards, PagingResult paging);
        public void onError(com.ralnevan.android.Error error);
    };

    /**
     * Retrieves all of the leaderboards available to the game.
     * This returns the leaderboards which are newest defined by the application.
     *
     * @param fields The fields required
     * @param listener Callback which receives the list of leaderboard data, or the error
     */
    public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete listener) {
        // No leaderboard ID is sent at all, and that is what makes "leaderboards.get" return every
        // leaderboard of the app.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            // Put order does not matter: JSONObject keys are unordered, so the different order
            // from the other methods has no effect.
            requestParam.put("fields", LeaderboardJson.toJsonArray(fields));
            requestParam.put("appId", "@app");
            apiRequester.callJsonRpc("leaderboards.get", requestParam, new LeaderboardJson.GetAllLeaderboardsResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The interface to implement for the OnGetScore callback.
     */
    public interface OnGetScoreComplete {
        /**
         * The score delivered here is built by the response handler; fields that were not
         * requested keep LeaderboardTopScore's defaults.
         */
        public void onSuccess(LeaderboardTopScore score);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Retrieves the given user's score on the given leaderboard.
     *
     * @param leaderboardId The ID of the leaderboard
     * @param userId The ID of the user
     * @param fields The fields required see below:
     *      <ul>
     *      <li>user_id
     *      <li>value
     *      <li>display_value
     *      <li>rank
     *      </ul>
     * @param listener Callback which receives the score of {@link LeaderboardTopScore}, or the error
     */
    public static void getScore(String leaderboardId, String userId, Field[] fields, OnGetScoreComplete listener) {
        // Neither leaderboardId nor userId is checked; a null ID removes the key from the
        // JSONObject, so the server sees it missing rather than null.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("appId", "@app");
            requestParam.put("leaderboardId", leaderboardId);
            requestParam.put("userId", userId);
            // "@self" together with an explicit userId limits the result to that one user's score.
            requestParam.put("groupId", "@self");
            requestParam.put("fields", LeaderboardJson.toJsonArray(fields));
            apiRequester.callJsonRpc("scores.get", requestParam, new LeaderboardJson.GetScoreResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The interface to implement for the OnGetFriendsScoresList callback.
     */
    public interface OnGetFriendsScoresListComplete {
        /**
         * The list is ordered as the server returns it, and paging describes which slice was
         * returned.
         */
        public void onSuccess(ArrayList<LeaderboardTopScore> list, PagingResult paging);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Retrieves the current user's friends score on the given leaderboard.
     *
     * @param leaderboardId The ID of the leaderboard
     * @param fields The fields required see below:
     *      <ul>
     *      <li>user_id
     *      <li>value
     *      <li>display_value
     *      <li>rank
     *      </ul>
     * @param pagingOption The Paging Option
     * @param listener Callback which receives the list of score data, or the error
     */
    public static void getFriendsScoresList(String leaderboardId, Field[] fields, PagingOption pagingOption,
                                            OnGetFriendsScoresListComplete listener) {
        // pagingOption is used without a null check, so a null pagingOption throws
        // NullPointerException instead of reaching the listener.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("appId", "@app");
            requestParam.put("leaderboardId", leaderboardId);
            // "@me" with "@friends" asks for the scores of the current user's friends, so no user
            // ID is accepted as a parameter.
            requestParam.put("userId", "@me");
            requestParam.put("groupId", "@friends");
            // start and count go to the server unchanged; unlike People.getFriends, a start of 0
            // is not moved to 1 here.
            requestParam.put("startIndex", pagingOption.start);
            requestParam.put("count", pagingOption.count);
            requestParam.put("fields", LeaderboardJson.toJsonArray(fields));
            apiRequester.callJsonRpc("scores.get", requestParam, new LeaderboardJson.GetFriendsScoresResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The interface to implement for the OnGetTopScoresList callback.
     */
    public interface OnGetTopScoresListComplete {
        public void onSuccess(ArrayList<LeaderboardTopScore> list, PagingResult paging);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Retrieves the top scores on the given leaderboard.
     *
     * @param leaderboardId The ID of the leaderboard
     * @param fields The fields required see below:
     *      <ul>
     *      <li>user_id
     *      <li>value
     *      <li>display_value
     *      <li>rank
     *      </ul>
     * @param pagingOption The Paging Option
     * @param listener Callback which receives the list of score data, or the error
     */
    public static void getTopScoresList(String leaderboardId, Field[] fields, PagingOption pagingOption,
                                        OnGetTopScoresListComplete listener) {
        // As in getFriendsScoresList, a null pagingOption throws NullPointerException instead of
        // calling onError.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("appId", "@app");
            requestParam.put("leaderboardId", leaderboardId);
            requestParam.put("userId", "@me");
            // "@all" widens the group to every player, which is what makes this a top-scores list
            // and not a friends list.
            requestParam.put("groupId", "@all");
            requestParam.put("startIndex", pagingOption.start);
            requestParam.put("count", pagingOption.count);
            requestParam.put("fields", LeaderboardJson.toJsonArray(fields));
            apiRequester.callJsonRpc("scores.get", requestParam, new LeaderboardJson.GetTopScoresResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The interface to implement for the OnUpdateCurrentUserScore callback.
     */
    public interface OnUpdateCurrentUserScoreComplete {
        /**
         * The returned score only carries the "value" field, because that is the only field this
         * method asks for.
         */
        public void onSuccess(LeaderboardTopScore score);
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Updates the current user's score on the given leaderboard.
     *
     * @param leaderboardId The ID of the leaderboard
     * @param score A score value to set
     */
    public static void updateCurrentUserScore(String leaderboardId, double score,
                                              OnUpdateCurrentUserScoreComplete listener) {
        // Whether a lower score replaces the stored one is decided by the server from the
        // leaderboard's allowLowerScore, not here.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("appId", "@app");
            requestParam.put("leaderboardId", leaderboardId);
            requestParam.put("userId", "@me");
            requestParam.put("groupId", "@self");

            JSONObject scoreParams = new JSONObject();
            // A NaN or infinite score makes JSONObject.put throw JSONException, which is reported
            // as BAD_REQUEST.
            scoreParams.put(Field.VALUE.getKey(), score);
            // The score goes in as a nested object keyed by the VALUE field name, for example
            // {"value": 1200.0}.
            requestParam.put("score", scoreParams);

            JSONArray fieldsParams = new JSONArray();
            // Fields are fixed to just "value" so the response holds the stored score; callers
            // cannot ask for more here.
            fieldsParams.put(Field.VALUE.getKey());
            requestParam.put("fields", fieldsParams);

            apiRequester.callJsonRpc("scores.update", requestParam, new LeaderboardJson.UpdateCurrentUserScoreResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * The interface to implement for the OnDeleteCurrentUserScore callback.
     */
    public interface OnDeleteCurrentUserScoreComplete {
        /**
         * onSuccess has no arguments: a delete has nothing to report back except that it
         * succeeded.
         */
        public void onSuccess();
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Delete the current user's score on the given leaderboard.
     *
     * @param leaderboardId The ID of the leaderboard
     */
    public static void deleteCurrentUserScore(String leaderboardId, OnDeleteCurrentUserScoreComplete listener) {
        // No fields are sent, since this request returns no score data.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("appId", "@app");
            requestParam.put("leaderboardId", leaderboardId);
            requestParam.put("userId", "@me");
            // "@me" with "@self" limits the delete to the current user's own score; no other
            // user's score can be removed through this method.
            requestParam.put("groupId", "@self");
            apiRequester.callJsonRpc("scores.delete", requestParam, new LeaderboardJson.DeleteCurrentUserScoreResponseHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
}
