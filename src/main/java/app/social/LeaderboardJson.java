/*
 * Holds the JSON helpers for leaderboard requests: a static converter from requested leaderboard
 * fields to a JSON array of their keys, and nested ApiCallback handlers, one per leaderboard call.
 * Each handler keeps its typed listener and sends unreachable-server failures to onError as
 * NETWORK_UNAVAILABLE. API errors are logged with their code before being forwarded. On success, a
 * handler builds LeaderboardResponse or LeaderboardTopScore objects from the body. The list
 * handlers share one parse pattern that accepts either an entry array or a single bare object, and
 * they attach a PagingResult read from the response.
 */
package app.social;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.utils.ErrorMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardJson {
    /**
     * Builds the field list sent with a request, one key string per field in the given order; null
     * stands for all twelve fields, while an empty array produces an empty JSON array.
     */
    public static JSONArray toJsonArray(Leaderboard.Field[] fields) {
        final JSONArray result = new JSONArray();

        // with no requested fields every field is asked for
        if (fields == null) {
            final Leaderboard.Field[] allFields = new Leaderboard.Field[]{
                Leaderboard.Field.ID,
                Leaderboard.Field.APP_ID,
                Leaderboard.Field.TITLE,
                Leaderboard.Field.FORMAT,
                Leaderboard.Field.PRECISION,
                Leaderboard.Field.ICON_URL,
                Leaderboard.Field.ALLOW_LOWER_SCORE,
                Leaderboard.Field.REVERSE,
                Leaderboard.Field.DEFAULT_SCORE,
                Leaderboard.Field.ARCHIVED,
                Leaderboard.Field.PUBLISHED,
                Leaderboard.Field.UPDATED};
            fields = allFields;
        }
        for (final Leaderboard.Field field : fields) {
            // Duplicates are not removed, so {TITLE, TITLE} gives two identical keys.
            result.put(field.getKey());
        }

        return result;
    }

    /**
     * Handles a request for one leaderboard and passes a single LeaderboardResponse to the
     * listener.
     */
    public static class GetLeaderboardResponseHandler extends ApiCallback {
        public final Leaderboard.OnGetLeaderboardComplete listener;

        public GetLeaderboardResponseHandler(Leaderboard.OnGetLeaderboardComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            // The throwable is logged under JPLeaderboard, and the listener only sees the generic
            // NETWORK_UNAVAILABLE error.
            ThrowableLogger.logThrowable(error, MessageBuilder.build("getLeaderboard - request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            // No JSONException is caught here, so the whole body goes to the LeaderboardResponse
            // constructor and any missing fields are left to it.
            final LeaderboardResponse result = new LeaderboardResponse(response);
            listener.onSuccess(result);
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            // The code is appended to the log text, and the server's Error object reaches the
            // listener unchanged, so callers see the server's own code.
            final StringBuilder message = MessageBuilder.build("getLeaderboard - request failure").append(error.getCode()).append(" - ");
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }

    /**
     * Handles a request for several leaderboards and returns them as a list together with paging
     * data.
     */
    public static class GetLeaderboardsResponseHandler extends ApiCallback {
        public final Leaderboard.OnGetLeaderboardsComplete listener;
        public GetLeaderboardsResponseHandler(Leaderboard.OnGetLeaderboardsComplete listener)
        {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String cause) {
            ThrowableLogger.logThrowable(error, MessageBuilder.build("getLeaderboards - request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            final ArrayList<LeaderboardResponse> result = new ArrayList<LeaderboardResponse>();
            try {
                // The array branch runs only when "entry" exists and holds a JSON array; an entry
                // holding an object or any other value falls through to the single-object branch.
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    final JSONArray entry = response.getJSONArray("entry");
                    for (int i = 0; i < entry.length(); ++i) {
                        final JSONObject entryJsonObject = entry.getJSONObject(i);
                        final LeaderboardResponse leaderboard = new LeaderboardResponse(entryJsonObject);
                        result.add(leaderboard);
                    }
                } else {
                    // without an entry array the response itself is a single result
                    LeaderboardResponse leaderboard = new LeaderboardResponse(response);
                    // skip a leaderboard without an id
                    if (leaderboard.getId().length() > 0)
                    {
                        result.add(leaderboard);
                    }
                }
                // Paging is read from the top-level response in both branches, never from the
                // individual entries.
                final PagingResult pagingResult = new PagingResult();
                pagingResult.setFromResponseJson(response);

                listener.onSuccess(result, pagingResult);
            } catch (JSONException e) {
                listener.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
            }
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            final StringBuilder message = MessageBuilder.build("getLeaderboards - request failure").append(error.getCode());
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }

    /**
     * Parses its reply in the same way as GetLeaderboardsResponseHandler and differs only in its
     * listener type and log text.
     */
    public static class GetAllLeaderboardsResponseHandler extends ApiCallback {
        public final Leaderboard.OnGetAllLeaderboardsComplete listener;

        public GetAllLeaderboardsResponseHandler(Leaderboard.OnGetAllLeaderboardsComplete listener)
        {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String cause) {
            ThrowableLogger.logThrowable(error, MessageBuilder.build("getAllLeaderboards request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            final ArrayList<LeaderboardResponse> result = new ArrayList<LeaderboardResponse>();
            try {
                // Same shape test as the other list handlers: an array under "entry" yields one
                // LeaderboardResponse per element, in array order.
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    final JSONArray entry = response.getJSONArray("entry");
                    for (int i = 0; i < entry.length(); ++i) {
                        final JSONObject entryJsonObject = entry.getJSONObject(i);
                        final LeaderboardResponse leaderboard = new LeaderboardResponse(entryJsonObject);
                        result.add(leaderboard);
                    }
                } else {
                    // without an entry array the response itself is a single result
                    LeaderboardResponse leaderboard = new LeaderboardResponse(response);
                    // skip a leaderboard without an id
                    if (leaderboard.getId().length() > 0)
                    {
                        result.add(leaderboard);
                    }
                }
                final PagingResult pagingResult = new PagingResult();
                pagingResult.setFromResponseJson(response);

                listener.onSuccess(result, pagingResult);
            } catch (JSONException e) {
                // Parse errors drop the whole list and report SERVER_UNEXPECTED_RESPONSE instead
                // of a partial result.
                listener.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
            }
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            final StringBuilder message = MessageBuilder.build("getAllLeaderboards request failure").append(error.getCode());
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }

    /**
     * Handles a top scores request, producing LeaderboardTopScore items instead of leaderboards
     * from the same two response shapes.
     */
    public static class GetTopScoresResponseHandler extends ApiCallback {
        public final Leaderboard.OnGetTopScoresListComplete listener;

        public GetTopScoresResponseHandler(Leaderboard.OnGetTopScoresListComplete listener)
        {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error, MessageBuilder.build("getTopScoresList request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            final ArrayList<LeaderboardTopScore> result = new ArrayList<LeaderboardTopScore>();
            try {
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    final JSONArray entry = response.getJSONArray("entry");
                    for (int i = 0; i < entry.length(); ++i) {
                        final JSONObject entryJsonObject = entry.getJSONObject(i);
                        final LeaderboardTopScore leaderboardTopScore = new LeaderboardTopScore(entryJsonObject);
                        result.add(leaderboardTopScore);
                    }
                } else {
                    // without an entry array the response itself is a single result
                    LeaderboardTopScore leaderboardTopScore = new LeaderboardTopScore(response);
                    // A lone object is kept only when it carries a non-empty user id, so such a
                    // reply gives an empty list rather than one blank score.
                    if (leaderboardTopScore.getUserId().length() > 0)
                    {
                        result.add(leaderboardTopScore);
                    }
                }
                // Paging comes from the top-level response, even when only one score was returned.
                final PagingResult pagingResult = new PagingResult();
                pagingResult.setFromResponseJson(response);

                listener.onSuccess(result, pagingResult);
            } catch (JSONException e) {
                listener.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
            }
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            final StringBuilder message = MessageBuilder.build("getTopScoresList request failure").append(error.getCode());
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }

    /**
     * Handles a friends' scores request; its parsing is the same as GetTopScoresResponseHandler's.
     */
    public static class GetFriendsScoresResponseHandler extends ApiCallback {
        public final Leaderboard.OnGetFriendsScoresListComplete listener;

        public GetFriendsScoresResponseHandler(Leaderboard.OnGetFriendsScoresListComplete listener)
        {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error, MessageBuilder.build("getFriendsScoresList request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            final ArrayList<LeaderboardTopScore> result = new ArrayList<LeaderboardTopScore>();
            try {
                if (response.has("entry") && response.optJSONArray("entry") != null) {
                    final JSONArray entry = response.getJSONArray("entry");
                    for (int i = 0; i < entry.length(); ++i) {
                        final JSONObject entryJsonObject = entry.getJSONObject(i);
                        final LeaderboardTopScore leaderboardTopScore = new LeaderboardTopScore(entryJsonObject);
                        result.add(leaderboardTopScore);
                    }
                } else {
                    // without an entry array the response itself is a single result
                    LeaderboardTopScore leaderboardTopScore = new LeaderboardTopScore(response);
                    // As in the top scores handler, a single object without a user id is dropped,
                    // leaving an empty list.
                    if (leaderboardTopScore.getUserId().length() > 0)
                    {
                        result.add(leaderboardTopScore);
                    }
                }
                final PagingResult pagingResult = new PagingResult();
                pagingResult.setFromResponseJson(response);

                listener.onSuccess(result, pagingResult);
            } catch (JSONException e) {
                listener.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
            }
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            final StringBuilder message = MessageBuilder.build("getFriendsScoresList request failure").append(error.getCode());
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }

    /**
     * Handles the reply to updating the current user's score, and hands the score object the
     * server returns back as a LeaderboardTopScore.
     */
    public static class UpdateCurrentUserScoreResponseHandler extends ApiCallback {
        public final Leaderboard.OnUpdateCurrentUserScoreComplete listener;
        public UpdateCurrentUserScoreResponseHandler(Leaderboard.OnUpdateCurrentUserScoreComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error, MessageBuilder.build("updateCurrentUserScore request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            // The body is parsed without any user id check or shape test, so every successful
            // reply reaches onSuccess as one score.
            final LeaderboardTopScore result = new LeaderboardTopScore(response);
            listener.onSuccess(result);
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            final StringBuilder message = MessageBuilder.build("updateCurrentUserScore request failure").append(error.getCode());
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }
    /**
     * Handles a request for one score and builds a LeaderboardTopScore from the whole reply.
     */
    public static class GetScoreResponseHandler extends ApiCallback {
        public final Leaderboard.OnGetScoreComplete listener;

        public GetScoreResponseHandler(Leaderboard.OnGetScoreComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error, MessageBuilder.build("getScore request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            // No paging or entry array test applies here: the response is always treated as one
            // score object.
            final LeaderboardTopScore result = new LeaderboardTopScore(response);
            listener.onSuccess(result);
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            final StringBuilder message = MessageBuilder.build("getScore request failure").append(error.getCode());
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }

    /**
     * Handles deleting the current user's score, where success carries no data.
     */
    public static class DeleteCurrentUserScoreResponseHandler extends ApiCallback {
        public final Leaderboard.OnDeleteCurrentUserScoreComplete listener;

        public DeleteCurrentUserScoreResponseHandler(Leaderboard.OnDeleteCurrentUserScoreComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error, MessageBuilder.build("deleteCurrentUserScore request failure due to not connecting to the server: "), "JPLeaderboard");
            listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onResult(JSONObject response) {
            // Any successful reply, whatever its body, counts as a completed delete.
            listener.onSuccess();
        }

        @Override
        public void onApiError(Error error, JSONObject errorResponse) {
            final StringBuilder message = MessageBuilder.build("deleteCurrentUserScore request failure").append(error.getCode());
            ErrorLogger.logError(error, message, "JPLeaderboard");
            listener.onError(error);
        }
    }
}
