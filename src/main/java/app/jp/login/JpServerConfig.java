/*
 * Holds the endpoint set for one server mode. The constructor sets every field to null and env to
 * Unknown, and applyServerMode overwrites them for the chosen mode. Callers such as
 * DashboardLauncher cast ServerConfig.getInstance() to this type and read baseUrl, so a mode
 * should be applied before those reads, or they get null.
 */
package app.jp.login;

import android.util.Log;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;

/**
 * JP-specific server endpoints for each server mode.
 */
public class JpServerConfig extends ServerConfig {
    public String host;
    public String baseUrl;
    public String sslUrl;
    public String iapUrl;
    public String platformHost;
    public String analyticsUrl;
    /**
     * Stays Unknown until a handled mode is applied, and the default branch sets it back to
     * Unknown.
     */
    public ServerEnv env;

    public JpServerConfig() {
        this.host = null;
        this.baseUrl = null;
        this.sslUrl = null;
        this.iapUrl = null;
        this.platformHost = null;
        this.analyticsUrl = null;
        this.env = ServerEnv.Unknown;
    }

    /**
     * Each case assigns its fields and then returns, so no case falls through into the next.
     * analyticsUrl is set only for PRODUCTION and SANDBOX, and every other case leaves it at its
     * earlier value, which is null if no earlier call set it. Several modes use http rather than
     * https for baseUrl and sslUrl while keeping an https iapUrl, as RESERVED2 and RESERVED3 do.
     */
    public void applyServerMode(Ralnevan.ServerMode serverMode) {
        switch (serverMode) {
            case PRODUCTION:
                this.host = "sp.platform.example";
                this.baseUrl = "https://sp.platform.example";
                this.sslUrl = "https://ssl.sp.platform.example";
                this.iapUrl = "https://iap.platform.example";
                this.platformHost = "sp.platform-api.example";
                this.analyticsUrl = "https://pipes.analytics.platform.example";
                this.env = ServerEnv.Prod;
                return;
            case RESERVED0:
                this.host = "sp.test.platform.example";
                this.baseUrl = "https://sp.test.platform.example";
                this.sslUrl = "https://ssl.sp.test.platform.example";
                this.iapUrl = "https://currency.test.platform.example";
                this.platformHost = "dev.sp.platform-api.example";
                this.env = ServerEnv.Dev;
                return;
            case RESERVED1:
                this.host = "sp.dev6953.devhost.example";
                this.baseUrl = "http://sp.dev6953.devhost.example";
                this.sslUrl = "http://ssl.sp.dev6953.devhost.example";
                this.iapUrl = "http://dev6953.devhost.example";
                this.platformHost = "dev.sp.platform-api.example";
                this.env = ServerEnv.Dev;
                return;
            case RESERVED2:
                this.host = "sp.stg.platform.example";
                this.baseUrl = "http://sp.stg.platform.example";
                this.sslUrl = "http://ssl.sp.stg.platform.example";
                this.iapUrl = "https://iap.platform.example";
                this.platformHost = "sp.platform-api.example";
                this.env = ServerEnv.Stg;
                return;
            // Uses the same hosts as PRODUCTION, but with http base and ssl URLs and env tagged
            // Prod_ssl.
            case RESERVED3:
                this.host = "sp.platform.example";
                this.baseUrl = "http://sp.platform.example";
                this.sslUrl = "http://ssl.sp.platform.example";
                this.iapUrl = "https://iap.platform.example";
                this.platformHost = "sp.platform-api.example";
                this.env = ServerEnv.Prod_ssl;
                return;
            // Here baseUrl and sslUrl are the same URL, as they are in RESERVED5 and SANDBOX.
            case RESERVED4:
                this.host = "dev-sb-sp.test.platform.example";
                this.baseUrl = "https://dev-sb-sp.test.platform.example";
                this.sslUrl = "https://dev-sb-sp.test.platform.example";
                this.iapUrl = "https://sbdev.devhost.example";
                this.platformHost = "dev-sb.sp.platform-api.example";
                this.env = ServerEnv.Dev;
                return;
            case RESERVED5:
                this.host = "sp.sb.stg.platform.example";
                this.baseUrl = "http://sp.sb.stg.platform.example";
                this.sslUrl = "http://sp.sb.stg.platform.example";
                this.iapUrl = "http://sb.platform.example";
                this.platformHost = "sb.sp.platform-api.example";
                this.env = ServerEnv.Stg;
                return;
            case SANDBOX:
                this.host = "sb-sp.platform.example";
                this.baseUrl = "https://sb-sp.platform.example";
                this.sslUrl = "https://sb-sp.platform.example";
                this.iapUrl = "https://sb.platform.example";
                this.platformHost = "sb.sp.platform-api.example";
                this.analyticsUrl = "https://pipes.sb.analytics.platform.example";

                this.env = ServerEnv.Prod;
                return;
            // A mode with no case only resets env to Unknown and keeps every other field as it
            // was; the log line reads as the mode name followed by " in JP is not implemented
            // yet."
            default:
                Log.e("JPServerConfig",
                        serverMode.name() + " in " + Ralnevan.Region.JP.name() +
                                " is not implemented yet.");
                this.env = ServerEnv.Unknown;
                return;
        }
    }

}
