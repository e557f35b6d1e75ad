/*
 * Holds one user's profile, with defaults of empty strings, 0 and false, and converts it to and
 * from JSON. The nested Field enum supplies each JSON key. setFromJson, toJson, toJsonForUnity and
 * fieldsToJsonArray all go through those keys, so changing a key changes every conversion
 * together. setFromJson passes the incoming id through stripUserId before storing it.
 */
package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a user.
 */
public class User 
{
	/*	The id of the user. */
	public String id = "";
	
	/*	A name for the user to be displayed. */
	public String displayName = "";
	
	/*	The nickname of the user. */
	public String nickname = "";
	
	/*	A short biography of the user. */
	public String aboutMe = "";
	
	/*	The user's age. */
	public int age = 0;
	
	/*	The user's date of birth. */
	public String birthday = "";
	
	/*	The user's gender. */
	public String gender = "";
	
	/*	The school grade of the user. */
	public int grade = 0;
	
	/*	Whether the user has the app. */
	public boolean hasApp = false;
	
	/*	The URL of the thumbnail image of the person's profile picture. */
	public String thumbnailUrl = "";
	
	/*	The job type of the user.  */
	public String jobType = "";
	
	/*	The blood type of the user. */
	public String bloodType = "";
	
	/*	Whether the user is verified.  */
	public boolean verified = false;
	
	/*	Whether the user is famous.  */
	public boolean famous = false;
	
	/**
	 * Each constant carries the JSON key for one field. IS_VERIFIED and IS_FAMOUS use the keys
	 * isVerified and isFamous, not the Java field names verified and famous.
	 */
	public enum Field
	{
		ID("id"),
		DISPLAY_NAME("displayName"),
		NICKNAME("nickname"),
		ABOUT_ME("aboutMe"),
		AGE("age"),
		BIRTHDAY("birthday"),
		GENDER("gender"),
		GRADE("grade"),
		HAS_APP("hasApp"),
		THUMBNAIL_URL("thumbnailUrl"),
		JOB_TYPE("jobType"),
		BLOOD_TYPE("bloodType"),
		IS_VERIFIED("isVerified"),
		IS_FAMOUS("isFamous");
		
		private final String mKey;
		private Field(String key)
		{
			mKey = key;
		}
		
		public String getKey()
		{
			return mKey;
		}
	}
	
	/**
	 * Creates and returns a new User.
	 */
	public static User createFromJson(JSONObject jo)
	{
		User result = new User();
		result.setFromJson(jo);
		return result;
	}

    /*
	 * Sanitizes the userId e.g. prefix:name -> name, or just returns it as is.
	 */
	public static String stripUserId(final String userId)
	{
		// A null id comes back as null, not as an empty string.
		if (userId == null)
			return null;

		// The split uses limit -1, which keeps empty parts, and only index 1 is returned. For
		// example, "p:name" gives "name", "a:b:c" gives "b", and ":" gives "".
		if (userId.contains(":"))
			return userId.split(":", -1)[1];

		// If any other format
		return userId;
	}

    public String getAboutMe() {
        return aboutMe;
    }

    public int getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getBloodType() {
        return bloodType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGender() {
        return gender;
    }

    public int getGrade() {
        return grade;
    }

    public String getId() {
        return id;
    }

    public String getJobType() {
        return jobType;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isFamous() {
        return famous;
    }

    public boolean isHasApp() {
        return hasApp;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Every field is overwritten. A missing key becomes "", 0 or false through optString, optInt
     * and optBoolean, so no earlier value survives a call.
     */
    public void setFromJson(JSONObject jo) {
        // The stored id is the stripped one, so toJson later writes "name" for an input of
        // "p:name".
        this.setId(stripUserId(jo.optString(Field.ID.getKey())));
        this.setDisplayName(jo.optString(Field.DISPLAY_NAME.getKey()));
        this.setNickname(jo.optString(Field.NICKNAME.getKey()));
        this.setAboutMe(jo.optString(Field.ABOUT_ME.getKey()));
        this.setAge(jo.optInt(Field.AGE.getKey()));
        this.setBirthday(jo.optString(Field.BIRTHDAY.getKey()));
        this.setGender(jo.optString(Field.GENDER.getKey()));
        this.setGrade(jo.optInt(Field.GRADE.getKey()));
        this.setHasApp(jo.optBoolean(Field.HAS_APP.getKey()));
        this.setThumbnailUrl(jo.optString(Field.THUMBNAIL_URL.getKey()));
        this.setJobType(jo.optString(Field.JOB_TYPE.getKey()));
        this.setBloodType(jo.optString(Field.BLOOD_TYPE.getKey()));
        this.setIsVerified(jo.optBoolean(Field.IS_VERIFIED.getKey()));
        this.setIsFamous(jo.optBoolean(Field.IS_FAMOUS.getKey()));
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsFamous(boolean famous) {
        this.famous = famous;
    }

    public void setIsVerified(boolean verified) {
        this.verified = verified;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Writes all fourteen fields under their Field keys. Age and grade are written as JSON numbers
     * and the three flags as booleans. A string field set to null through its setter is left out,
     * because put with a null value removes the key.
     */
    public JSONObject toJson()
	{
		JSONObject jo = new JSONObject();
		
		try 
		{
			jo.put(Field.ID.getKey(), this.getId());
			jo.put(Field.DISPLAY_NAME.getKey(), this.getDisplayName());
			jo.put(Field.NICKNAME.getKey(), this.getNickname());
			jo.put(Field.ABOUT_ME.getKey(), this.getAboutMe());
			jo.put(Field.AGE.getKey(), this.getAge());
			jo.put(Field.BIRTHDAY.getKey(), this.getBirthday());
			jo.put(Field.GENDER.getKey(), this.getGender());
			jo.put(Field.GRADE.getKey(), this.getGrade());
			jo.put(Field.HAS_APP.getKey(), this.isHasApp());
			jo.put(Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
			jo.put(Field.JOB_TYPE.getKey(), this.getJobType());
			jo.put(Field.BLOOD_TYPE.getKey(), this.getBloodType());
			jo.put(Field.IS_VERIFIED.getKey(), this.isVerified());
			jo.put(Field.IS_FAMOUS.getKey(), this.isFamous());
		} 
		catch (JSONException e) 
		{
			// Most likely never reachable here.
			e.printStackTrace();
		}
		return jo;
	}
	
	/**
	 * Same as toJson except that grade is never written, so the result has at most thirteen keys.
	 */
	public JSONObject toJsonForUnity()
	{
		JSONObject jo = new JSONObject();

		try {
			jo.put(Field.ID.getKey(), this.getId());
			jo.put(Field.DISPLAY_NAME.getKey(), this.getDisplayName());
			jo.put(Field.NICKNAME.getKey(), this.getNickname());
			jo.put(Field.ABOUT_ME.getKey(), this.getAboutMe());
			jo.put(Field.AGE.getKey(), this.getAge());
			jo.put(Field.BIRTHDAY.getKey(), this.getBirthday());
			jo.put(Field.GENDER.getKey(), this.getGender());
			jo.put(Field.HAS_APP.getKey(), this.isHasApp());
			jo.put(Field.THUMBNAIL_URL.getKey(), this.getThumbnailUrl());
			jo.put(Field.JOB_TYPE.getKey(), this.getJobType());
			jo.put(Field.BLOOD_TYPE.getKey(), this.getBloodType());
			jo.put(Field.IS_VERIFIED.getKey(), this.isVerified());
			jo.put(Field.IS_FAMOUS.getKey(), this.isFamous());
		}
		catch (JSONException e)
		{
			// Most likely never reachable here.
			e.printStackTrace();
		}
		return jo;
	}
	
	/**
	 * The null check comes before the loop, so a null array throws IllegalArgumentException and an
	 * empty array gives an empty JSONArray. A null element would throw NullPointerException at
	 * getKey.
	 */
	public static JSONArray fieldsToJsonArray(Field[] fields)
	{
		JSONArray result = new JSONArray();
		if (fields == null)
		{
			throw new IllegalArgumentException("The fields argument for User.fieldsToJsonArray() is null.");
		}
		
		for (Field field : fields)
		{
			result.put(field.getKey());
		}
		
		return result;
	}
}
