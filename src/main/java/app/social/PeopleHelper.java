/*
 * Holds static helpers for user lookups and two API callbacks that turn getUser and getUsers
 * responses into listener calls. withRequiredFields extends a caller's field list with a fixed set
 * of extra fields, and isNonNumeric checks whether an id string is the exact decimal form of a
 * long. In both handlers a connection failure becomes NETWORK_UNAVAILABLE, an API error is logged
 * and passed on unchanged, and a result is parsed with User.createFromJson.
 */
package app.social;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.utils.ErrorMap;

import app.log.ErrorLogger;
import app.log.ThrowableLogger;
import network.ApiCallback;
import app.web.MessageBuilder;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleHelper {

	public static User.Field[] withRequiredFields(User.Field[] requestedFields) {
		// A null request defaults to DISPLAY_NAME alone before the required fields are added.
		if (requestedFields == null) {
			requestedFields = new User.Field[1];
			requestedFields[0] = User.Field.DISPLAY_NAME;
		}
		// The requested fields keep their order, and any missing required fields are appended in
		// array order. For example, {GRADE, DISPLAY_NAME} yields GRADE, DISPLAY_NAME, ID,
		// NICKNAME, HAS_APP, THUMBNAIL_URL, IS_VERIFIED, IS_FAMOUS. Duplicates in the request are
		// kept, because only the required fields are checked.
		ArrayList<User.Field> finalFields = new ArrayList<User.Field>(Arrays.asList(requestedFields));
		User.Field[] required = {User.Field.ID, User.Field.NICKNAME, User.Field.HAS_APP, User.Field.THUMBNAIL_URL, User.Field.IS_VERIFIED, User.Field.IS_FAMOUS, User.Field.GRADE};
		for (int i = 0; i < required.length; i++) {
			if (!finalFields.contains(required[i])) {
				finalFields.add(required[i]);
			}
		}
		return finalFields.toArray(new User.Field[finalFields.size()]);
	}

	// Returns true unless the string is exactly the decimal form of a long.
	public static boolean isNonNumeric(String userId) {
		try {
			// The round trip rejects forms that parseLong accepts but does not print back: "+5"
			// and "007" give true, while "-5" gives false. null throws NumberFormatException and
			// so also gives true.
			return !String.valueOf( Long.parseLong( userId ) ).equals( userId );
		} catch (NumberFormatException e) {
			return true;
		}
	}

	public static class GetUserHandler extends ApiCallback {

		public final People.OnGetUserComplete listener;

		public GetUserHandler(People.OnGetUserComplete listener) {
			super(listener);
			this.listener = listener;
		}

		@Override
		public void onFailure(Throwable throwable, String response) {
			StringBuilder message = MessageBuilder.build("getUser request failure due to not connecting to the server: ");
			ThrowableLogger.logThrowable(throwable, message, "JPPeople");
			listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
		}

		@Override
		public void onResult(JSONObject result) {
			User user = User.createFromJson(result);
			// A parsed user with a null or empty id is reported as a 404 error rather than a
			// success.
			if (user.getId()!= null && user.getId().length() != 0) {
				listener.onSuccess(user);
			} else {
				Error error = new Error(404, "The specified user was not found");
				listener.onError(error);
			}
		}

		@Override
		public void onApiError(Error error, JSONObject meta) {
			StringBuilder message = MessageBuilder.build("getUser request failure").append(error.getCode());
			ErrorLogger.logError(error, message, "JPPeople");
			listener.onError(error);
		}
	}

	public static class GetUsersHandler extends ApiCallback {

		public final People.OnGetUsersComplete listener;

		public GetUsersHandler(People.OnGetUsersComplete listener) {
			super(listener);
			this.listener = listener;
		}

		@Override
		public void onFailure(Throwable throwable, String response) {
			StringBuilder message = MessageBuilder.build("getUsers request failure due to not connecting to the server: ");
			ThrowableLogger.logThrowable(throwable, message, "RalnevanJsonHttpResponseHandler");
			listener.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
		}

		@Override
		public void onResult(JSONObject result) {
			ArrayList<User> friendsList = new ArrayList<User>();
			PagingResult pagingResult = new PagingResult();

			try {
				// Three response shapes are accepted: a list under "entry", a single user object
				// carrying "id", or neither, which yields an empty list.
				if (result.has("entry")) {
					JSONArray friendsArray = result.getJSONArray("entry");
					for (int i = 0; i < friendsArray.length(); i++) {
						friendsList.add(User.createFromJson(friendsArray.getJSONObject(i)));
					}
				} else if (result.has("id")) {
					friendsList.add(User.createFromJson(result));
				}
				// Without totalResults, the total is just the number of users parsed; for example,
				// three entries give a total of 3.
				if (result.has("totalResults")) {
					pagingResult.setFromResponseJson(result);
				} else {
					pagingResult.total = friendsList.size();
				}
			} catch (JSONException e) {
				Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
				listener.onError(error);
				return;
			}

			listener.onSuccess(friendsList, pagingResult);
		}

		@Override
		public void onApiError(Error error, JSONObject meta) {
			StringBuilder message = MessageBuilder.build("getUsers request failure").append(error.getCode());
			ErrorLogger.logError(error, message, "RalnevanJsonHttpResponseHandler");
			listener.onError(error);
		}
	}
}
