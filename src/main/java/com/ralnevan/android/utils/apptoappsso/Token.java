package com.ralnevan.android.utils.apptoappsso;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

/**
 * Value stored under the fixed key "remember_me_token", holding the remember-me token and its app origin (a package name).
 */
public class Token extends Value {

    public String rememberMeToken;

    public String appOrigin;

    public Token() {
        rememberMeToken = "";
        appOrigin = "";
        key = "remember_me_token";
    }

    public Token(String rememberMeToken, String appOrigin) {
        super();
        key = "remember_me_token";
        this.rememberMeToken = rememberMeToken;
        this.appOrigin = appOrigin;
    }

    public Token(Parcel in) {
        super(in);
        // Fields are read after the key, matching the write order in writeToParcel: key, rememberMeToken,
        // appOrigin.
        rememberMeToken = in.readString();
        appOrigin = in.readString();
    }

    @Override
    public boolean isValid() {
        // Valid only when both the token and the origin are non-empty; null counts as empty.
        return !(TextUtils.isEmpty(rememberMeToken) || TextUtils.isEmpty(appOrigin));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key is written first, because Value(Parcel) reads it before this class reads the
        // rest.
        dest.writeString(key);
        dest.writeString(rememberMeToken);
        dest.writeString(appOrigin);
    }

    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    /**
     * Returns null when the value is not a Token, after logging. A null input also gives null.
     */
    public static Token from(Value value) {
        Token token = null;
        try {
            token = (Token) value;
        } catch (ClassCastException e) {
            Log.w("Token", "Caannot downcast Value to Token.", e);
        }
        return token;
    }
}
