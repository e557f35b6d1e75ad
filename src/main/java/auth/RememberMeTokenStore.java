/*
 * Keeps one remember-me token, a token string plus its app origin, as two entries in a private
 * SharedPreferences file, and exposes it through the KeyValueStore calls for the single key
 * "remember_me_token". Every other key is ignored by all four methods, so a manager can call
 * handles first and route only that key here.
 */
package auth;

import app.web.MessageBuilder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import storage.KeyValueStore;

/**
 * A data shared store that is designed to store the remember me token.
 */
public class RememberMeTokenStore implements KeyValueStore {
    public final Context context;

    public RememberMeTokenStore(Context context) {
        this.context = context;
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences(
                "com.ralnevan.android.utils.apptoappsso",
                Context.MODE_PRIVATE);
    }

    @Override
    public boolean handles(String key) {
        return "remember_me_token".equals(key);
    }

    @Override
    public void remove(String key) {
        if (!"remember_me_token".equals(key)) return;

        SharedPreferences.Editor editor = getPreferences().edit();
        // Both entries are dropped in one edit, so a later get sees empty strings for the token
        // and the origin together.
        editor.remove("com.ralnevan.android.utils.apptoappsso.tokenkey");
        editor.remove("com.ralnevan.android.utils.apptoappsso.tokenoriginkey");
        editor.apply();
    }

    @Override
    public Value get(String key) {
        Value result = null;
        if ("remember_me_token".equals(key)) {
            // Missing entries default to empty strings, so for the handled key get returns a Token
            // even when nothing was stored; only other keys give null.
            String rememberMeToken = getPreferences().getString("com.ralnevan.android.utils.apptoappsso.tokenkey", "");
            String appOrigin = getPreferences().getString("com.ralnevan.android.utils.apptoappsso.tokenoriginkey", "");
            result = new Token(rememberMeToken, appOrigin);
        }
        return result;
    }

    @Override
    public void put(String key, Value value) {
        if (value == null) return;
        if (!"remember_me_token".equals(key)) return;

        // Token.from gives null when the value cannot become a Token; that case is logged with the
        // value's key and nothing is written.
        Token token = Token.from(value);
        if (token == null) {
            Log.e("TokenManager",
                    MessageBuilder.build("Cannot store the value to local due to cast error:").append(value.key).toString());
        } else {
            SharedPreferences.Editor editor = getPreferences().edit();
            // The token goes under the token key and its app origin under the origin key,
            // the same pair get() reads back as rememberMeToken and appOrigin.
            editor.putString("com.ralnevan.android.utils.apptoappsso.tokenkey", token.rememberMeToken);
            editor.putString("com.ralnevan.android.utils.apptoappsso.tokenoriginkey", token.appOrigin);
            editor.apply();
        }
    }
}
