package com.ralnevan.android.social.common;

import network.ApiRequester;
import app.social.PeopleHelper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.ErrorMap;

import sdk.RalnevanRequestHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to query for information about users.
 */
public class People {

    /**
     * A listener to get a single User.
     */
    public interface OnGetUserComplete {
        /**
         * Called with the success result.
         *
         * @param user The user with the requested fields.
         */
        public void onSuccess(User user);

        /**
         * Called in case of error.
         *
         * @param error The error object.
         */
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * A listener to get a list of Users.
     */
    public interface OnGetUsersComplete {

        /**
         * Called with the success result.
         *
         * @param users The users with the requested fields.
         * @param paging The paging result.
         */
        public void onSuccess(ArrayList<User> users, PagingResult paging);

        /**
         * Called in case of error.
         *
         * @param error The error object.
         */
        public void onError(com.ralnevan.android.Error error);
    }

    /**
     * Retrieves the current user.
     *
     * @param fields
     *      The fields required, see {@link User.Field}.
     * @param listener
     *      An implementation {@link OnGetUserComplete} where the success
     *      and/or error is returned to.
     */
    public static void getCurrentUser(User.Field[] fields, OnGetUserComplete listener) {

        // The current user is addressed by "@me", so no ID check is needed, unlike the methods
        // that take a userId.
        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("userId", "@me");
            // withRequiredFields adds the fields the response handler depends on, so the caller's
            // list cannot leave them out.
            requestParam.put("fields", User.fieldsToJsonArray(PeopleHelper.withRequiredFields(fields)));
            apiRequester.callJsonRpc("people.get", requestParam, new PeopleHelper.GetUserHandler(listener));

        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Retrieves a list of friends of the specified user.
     *
     * @param fields
     *      The fields required, see {@link User.Field}.
     * @param listener
     *      An implementation {@link OnGetUsersComplete} where the success and/or error is returned to.
     */
    public static void getFriends(String userId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete listener) {
        // Callers get a 400 error through the listener, not an exception; empty strings are left
        // to the numeric check below.
        if (userId == null) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(400);
            error.setDescription("UserID is empty");
            listener.onError(error);
            return;
        }

        // IDs must be numeric; "@me" style aliases are refused here even though the server would
        // accept them.
        if (PeopleHelper.isNonNumeric(userId)) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(400);
            error.setDescription("Illegal userId format");
            listener.onError(error);
            return;
        }

        // A fresh PagingOption supplies the default start and count when the caller passes none.
        if (pagingOption == null) pagingOption = new PagingOption();

        // Start index 0 is moved to 1 because the server counts from 1. This changes the caller's
        // PagingOption object itself.
        if (pagingOption.start == 0) {
            pagingOption.start = 1;
        }

        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();

            // Uses the start value after the 0 to 1 change above, so a request from start 0 is
            // sent as start 1.
            requestParam.put("startIndex", pagingOption.start);
            requestParam.put("count", pagingOption.count);
            requestParam.put("fields", User.fieldsToJsonArray(PeopleHelper.withRequiredFields(fields)));
            requestParam.put("userId", userId);
            requestParam.put("groupId", "@friends");

            apiRequester.callJsonRpc("people.get", requestParam, new PeopleHelper.GetUsersHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Retrieves a list of friends of the specified user
     * who have the current game.
     *
     * @param fields
     *      The fields required, see {@link User.Field}.
     * @param listener
     *      An implementation {@link OnGetUsersComplete} where the success and/or error is returned to.
     */
    public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption pagingOption, OnGetUsersComplete listener) {

        // Same checks and paging rules as getFriends; only the filter parameters added below are
        // different.
        if (userId == null) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(400);
            error.setDescription("UserID is empty");
            listener.onError(error);
            return;
        }

        if (PeopleHelper.isNonNumeric(userId)) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(400);
            error.setDescription("Illegal userId format");
            listener.onError(error);
            return;
        }

        if (pagingOption == null) pagingOption = new PagingOption();

        // Changes the caller's object in the same way as getFriends does.
        if (pagingOption.start == 0) {
            pagingOption.start = 1;
        }

        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("startIndex", pagingOption.start);
            requestParam.put("count", pagingOption.count);
            requestParam.put("fields", User.fieldsToJsonArray(PeopleHelper.withRequiredFields(fields)));
            requestParam.put("userId", userId);
            requestParam.put("groupId", "@friends");
            // The filter keeps only friends whose hasApp equals 1, meaning friends who have this
            // game installed.
            requestParam.put("filterBy", "hasApp");
            requestParam.put("filterOp", "equals");
            requestParam.put("filterValue", 1);
            apiRequester.callJsonRpc("people.get", requestParam, new PeopleHelper.GetUsersHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Retrieves a single user by the user ID.
     *
     * @param userId
     *      The ID of the user.
     * @param fields
     *      The fields required, see {@link User.Field}.
     * @param listener
     *      An implementation {@link OnGetUserComplete} where the success and/or error is returned to.
     */
    public static void getUser(String userId, User.Field[] fields, OnGetUserComplete listener) {

        // No paging here, since a single user is returned through OnGetUserComplete.
        if (userId == null) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(400);
            error.setDescription("UserID is empty");
            listener.onError(error);
            return;
        }

        if (PeopleHelper.isNonNumeric(userId)) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(400);
            error.setDescription("Illegal userId format");
            listener.onError(error);
            return;
        }

        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();
            requestParam.put("fields", User.fieldsToJsonArray(PeopleHelper.withRequiredFields(fields)));
            requestParam.put("userId", userId);

            apiRequester.callJsonRpc("people.get", requestParam, new PeopleHelper.GetUserHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Retrieves the specified users information.
     *
     * @param userIds
     *      A list of the user IDs for which the users data is wanted. (25 max)
     * @param fields
     *      The fields required, see {@link User.Field}.
     * @param listener
     *      An implementation {@link OnGetUsersComplete} where the success and/or error is returned to.
     */
    public static void getUsers(ArrayList<String> userIds, User.Field[] fields, OnGetUsersComplete listener) {

        // Both null and an empty list are refused before anything is sent.
        if ((userIds == null) || (userIds.isEmpty())) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(400);
            error.setDescription("UserIDs are empty");
            listener.onError(error);
            return;
        }

        JSONArray targetIds = new JSONArray();

        Iterator<String> i = userIds.iterator();
        // max 25 items
        for (int j = 0; (i.hasNext()) && (j < 25); j++) {
            String userId = i.next();
            // One bad ID fails the whole call, and j in the message is that ID's position in the
            // list, starting at 0.
            if (PeopleHelper.isNonNumeric(userId)) {
                com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                error.setCode(400);
                error.setDescription("the \"userIds\" is invalid. (element[" + j + "] is not valid data)");
                listener.onError(error);
                return;
            }
            targetIds.put(userId);
        }

        try {
            ApiRequester apiRequester = RalnevanRequestHelper.buildRequest();
            JSONObject requestParam = new JSONObject();

            // "userId" gets an array here; the same people.get call then returns several users at
            // once.
            requestParam.put("userId", targetIds);
            requestParam.put("fields", User.fieldsToJsonArray(PeopleHelper.withRequiredFields(fields)));

            apiRequester.callJsonRpc("people.get", requestParam, new PeopleHelper.GetUsersHandler(listener));
        } catch (JSONException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            listener.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }
}
