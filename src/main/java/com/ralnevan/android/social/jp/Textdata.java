/*
 * Client for server-side text records grouped by name, reached through the JSON-RPC methods
 * textdata.create, textdata.get, textdata.update and textdata.delete. Each static call first
 * checks the group name (non-null, at most 32 characters) and, for create and update, the size of
 * the serialized entry. A failed check goes to the caller's onError with no request sent.
 * Otherwise the call builds a request with RalnevanRequestHelper and passes a response handler,
 * which turns network failures, API errors and results into the caller's callbacks. TextdataEntry
 * is the shared model: setFromJson reads responses, and toJsonObject writes request bodies and
 * leaves out empty optional fields.
 */
package com.ralnevan.android.social.jp;

import app.web.MessageBuilder;
import app.log.ErrorLogger;
import app.log.ThrowableLogger;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import network.ApiCallback;
import network.ApiRequester;

import java.util.ArrayList;

import sdk.RalnevanRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Textdata {

    /**
     * Mutable record whose String fields start empty rather than null, so toJsonObject leaves an
     * unset field out instead of sending it.
     */
    public static class TextdataEntry {
        public String entryId = "";
        public String groupName = "";
        public String parentId = "";
        public String writerId = "";
        public String ownerId = "";
        public String data = "";
        /**
         * Sent as a decimal string by toJsonObject but read back with optInt.
         */
        public int status = 0;
        public String publish = "";
        public String updated = "";

        public String getData() {
            return data;
        }

        public String getEntryId() {
            return entryId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public String getParentId() {
            return parentId;
        }

        public String getPublish() {
            return publish;
        }

        public int getStatus() {
            return status;
        }

        public String getUpdated() {
            return updated;
        }

        public String getWriterId() {
            return writerId;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        /**
         * Overwrites every field; optString gives an empty string and optInt gives 0 for a missing
         * key, so absent values reset to those defaults instead of keeping old ones. The server
         * keys are "id" for entryId and "published" for publish.
         */
        public void setFromJson(JSONObject json) {
            setEntryId(json.optString("id"));
            setGroupName(json.optString("groupName"));
            setParentId(json.optString("parentId"));
            setWriterId(json.optString("writerId"));
            setOwnerId(json.optString("ownerId"));
            setData(json.optString("data"));
            setStatus(json.optInt("status"));
            setPublish(json.optString("published"));
            setUpdated(json.optString("updated"));
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setPublish(String publish) {
            this.publish = publish;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }

        public void setWriterId(String writerId) {
            this.writerId = writerId;
        }

        /**
         * data and status are always written; each other field is written only when non-null and
         * non-empty. A JSONException is printed, and the partly built object is still returned.
         */
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();

            try {
                json.put("data", getData());
                // Status goes out as a string, e.g. 3 becomes "3".
                json.put("status", Integer.toString(getStatus()));

                if ((getEntryId() != null) && (getEntryId().length() != 0)) {
                    json.put("id", getEntryId());
                }

                if ((getGroupName() != null) && (getGroupName().length() != 0)) {
                    json.put("groupName", getGroupName());
                }

                if ((getParentId() != null) && (getParentId().length() != 0)) {
                    json.put("parentId", getParentId());
                }

                if ((getWriterId() != null) && (getWriterId().length() != 0)) {
                    json.put("writerId", getWriterId());
                }

                if ((getOwnerId() != null) && (getOwnerId().length() != 0)) {
                    json.put("ownerId", getOwnerId());
                }

                if ((getPublish() != null) && (getPublish().length() != 0)) {
                    json.put("published", getPublish());
                }

                if ((getUpdated() != null) && (getUpdated().length() != 0)) {
                    json.put("updated", getUpdated());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * Factory used by the response handlers; missing keys leave default values, as setFromJson
         * describes.
         */
        public static TextdataEntry createFromJson(JSONObject json) {
            TextdataEntry result = new TextdataEntry();
            result.setFromJson(json);
            return result;
        }
    }

    /**
     * Results of createEntry: onSuccess receives the entry parsed from the server's response
     * object.
     */
    public static interface OnCreateEntryComplete {
        public void onSuccess(TextdataEntry entry);
        public void onError(Error error);
    }

    /**
     * Validation errors are delivered on the calling thread before the method returns; callbacks
     * is used without a null check.
     */
    public static void createEntry(
            String groupName,
            TextdataEntry entry,
            OnCreateEntryComplete callbacks) {

        if (isInvalidGroupName(groupName)) {
            callbacks.onError(new Error(400, "Illegal length of groupName"));
            return;
        }

        // The limit covers the whole serialized entry JSON, keys and quotes included, and rejects
        // 2048 characters or more. For example, an entry with only data and status 0 adds 24
        // characters around data, so data of up to 2023 unescaped characters passes and 2024
        // fails.
        int maxDataSize = 2048;
        boolean isTooLong = entry.toJsonObject().toString().length() >= maxDataSize;

        if (isTooLong) {
            callbacks.onError(new Error(400, "Illegal length of entry data"));
            return;
        }

        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject options = new JSONObject();
            options.put("textdataGroupName", groupName);
            options.put("textdata", entry.toJsonObject());
            // Every request here sends the literal "@app" as appId.
            options.put("appId", "@app");
            requester.callJsonRpc("textdata.create", options,
                    new CreateEntryResponseHandler(callbacks));
        } catch (JSONException e) {
            // Failures while building the request map to SDK error codes: a JSON build error to
            // BAD_REQUEST, and an SDKException from buildRequest to RALNEVAN_NOT_INITIALIZED.
            callbacks.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            callbacks.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    public static interface OnGetEntriesComplete {
        public void onSuccess(ArrayList<TextdataEntry> entries);
        public void onError(Error error);
    }

    /**
     * Fetches entries by id within a group; results arrive as a list through
     * GetEntriesResponseHandler.
     */
    public static void getEntries(
            String groupName,
            ArrayList<String> entryIds,
            OnGetEntriesComplete onGetEntriesComplete) {

        if (isInvalidGroupName(groupName)) {
            onGetEntriesComplete.onError(new Error(400, "Illegal length of groupName"));
            return;
        }

        // Null and empty lists are both rejected before any request; the ids themselves are not
        // checked for duplicates or format.
        if ((entryIds == null) || (entryIds.size() == 0)) {
            onGetEntriesComplete.onError(new Error(400,
                    "Illegal length of entryIds parameter"));
            return;
        }

        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject options = new JSONObject();
            options.put("textdataGroupName", groupName);
            // new JSONArray(collection) turns the ids into a JSON array, e.g. ["a","b"], sent
            // under textdataId.
            options.put("textdataId", new JSONArray(entryIds));
            options.put("appId", "@app");
            requester.callJsonRpc("textdata.get", options,
                    new GetEntriesResponseHandler(onGetEntriesComplete));
        } catch (JSONException e) {
            onGetEntriesComplete.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            onGetEntriesComplete.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    public static interface OnUpdateEntryComplete {
        public void onSuccess();
        public void onError(Error error);
    }

    /**
     * The target id is taken from the entryId argument, not from entry; toJsonObject still sends
     * entry's own id inside textdata when it is non-empty.
     */
    public static void updateEntry(
            String groupName,
            String entryId,
            TextdataEntry entry,
            OnUpdateEntryComplete callbacks) {

        if (isInvalidGroupName(groupName)) {
            callbacks.onError(new Error(400, "Illegal length of groupName"));
            return;
        }

        // The same limit as createEntry: the serialized entry must stay under 2048 characters.
        int maxDataSize = 2048;
        boolean isTooLong = entry.toJsonObject().toString().length() >= maxDataSize;

        if (isTooLong) {
            callbacks.onError(new Error(400,
                    "Illegal length of entry data"));
            return;
        }

        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject options = new JSONObject();
            options.put("textdataGroupName", groupName);
            // entryId is put as it is; JSONObject.put with a null value drops the key instead of
            // sending it.
            options.put("textdataId", entryId);
            options.put("textdata", entry.toJsonObject());
            options.put("appId", "@app");
            requester.callJsonRpc("textdata.update", options,
                    new UpdateEntryResponseHandler(callbacks));
        } catch (JSONException e) {
            callbacks.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            callbacks.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * Reuses OnUpdateEntryComplete and UpdateEntryResponseHandler, so a successful delete reports
     * onSuccess with no data and failures are logged under the "updateEntry" message.
     */
    public static void deleteEntry(
            String groupName,
            String entryId,
            OnUpdateEntryComplete callbacks) {

        // Only the group name is checked; entryId is sent without checks.
        if (isInvalidGroupName(groupName)) {
            callbacks.onError(new Error(400,
                    "Illegal length of groupName"));
            return;
        }

        try {
            ApiRequester requester = RalnevanRequestHelper.buildRequest();
            JSONObject options = new JSONObject();
            options.put("textdataGroupName", groupName);
            options.put("textdataId", entryId);
            options.put("appId", "@app");
            requester.callJsonRpc("textdata.delete", options,
                    new UpdateEntryResponseHandler(callbacks));
        } catch (JSONException e) {
            callbacks.onError(new Error(ErrorMap.BAD_REQUEST));
        } catch (SDKException e) {
            callbacks.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
        }
    }

    /**
     * True for null or longer than 32 characters; an empty string passes, e.g. "" is valid and a
     * 33-character name is not.
     */
    public static boolean isInvalidGroupName(String groupName) {
        int maxGroupNameLength = 32;

        return ((groupName == null) || (groupName.length() > maxGroupNameLength));
    }

    /**
     * Shared by update and delete. Network failures become NETWORK_UNAVAILABLE, API errors are
     * logged and passed through unchanged, and any result counts as success with its body ignored.
     */
    public static class UpdateEntryResponseHandler extends ApiCallback {
        public final OnUpdateEntryComplete updateCallback;

        public UpdateEntryResponseHandler(OnUpdateEntryComplete updateCallback) {
            super(updateCallback);

            this.updateCallback = updateCallback;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error,
                    MessageBuilder.build("updateEntry request failure due to "
                            + "not connecting to the server: "), "Textdata");
            updateCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onApiError(Error error, JSONObject errorData) {
            ErrorLogger.logError(error,
                    MessageBuilder.build("updateEntry request failure").append(
                            error.getCode()), "Textdata");
            updateCallback.onError(error);
        }

        @Override
        public void onResult(JSONObject response) {
            updateCallback.onSuccess();
        }
    }

    /**
     * On a result, the whole response object is parsed as the created entry.
     */
    public static class CreateEntryResponseHandler extends ApiCallback {
        public final OnCreateEntryComplete createCallback;

        public CreateEntryResponseHandler(OnCreateEntryComplete createCallback) {
            super(createCallback);

            this.createCallback = createCallback;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error,
                    MessageBuilder.build("createEntry request failure due to "
                            + "not connecting to the server: "), "Textdata");
            createCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onApiError(Error error, JSONObject errorData) {
            ErrorLogger.logError(error,
                    MessageBuilder.build("createEntry request failure").append(
                            error.getCode()), "Textdata");
            createCallback.onError(error);
        }

        @Override
        public void onResult(JSONObject response) {
            // The response itself is read as entry JSON, so keys it lacks become empty strings or
            // 0.
            TextdataEntry entry = TextdataEntry.createFromJson(response);
            createCallback.onSuccess(entry);
        }
    }

    /**
     * Accepts either a wrapper holding an entry array or a single bare entry object.
     */
    public static class GetEntriesResponseHandler extends ApiCallback {
        public final OnGetEntriesComplete getEntriesCallback;

        public GetEntriesResponseHandler(OnGetEntriesComplete getEntriesCallback) {
            super(getEntriesCallback);

            this.getEntriesCallback = getEntriesCallback;
        }

        @Override
        public void onFailure(Throwable error, String errorMessage) {
            ThrowableLogger.logThrowable(error,
                    MessageBuilder.build("getEntries request failure due to "
                            + "not connecting to the server: "), "Textdata");
            getEntriesCallback.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onApiError(Error error, JSONObject errorData) {
            ErrorLogger.logError(error,
                    MessageBuilder.build("getEntries request failure").append(
                            error.getCode()), "Textdata");
            getEntriesCallback.onError(error);
        }

        @Override
        public void onResult(JSONObject response) {
            ArrayList<TextdataEntry> list = new ArrayList<TextdataEntry>();

            try {
                // A response with an entry array, e.g. {"entry":[{...},{...}]}, yields one
                // TextdataEntry per element; a response without that key is read as one entry.
                if (response.has("entry")) {
                    JSONArray entries = response.getJSONArray("entry");

                    for (int i = 0; i < entries.length(); ++i) {
                        list.add(TextdataEntry.createFromJson(entries.getJSONObject(i)));
                    }
                } else {
                    list.add(TextdataEntry.createFromJson(response));
                }

                getEntriesCallback.onSuccess(list);
            } catch (JSONException e) {
                Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
                getEntriesCallback.onError(error);
            }
        }
    }
}
