/*
 * Holds the process-wide server configuration singleton, whose public instance field must be set
 * before getInstance is called, plus server environment and usage enums.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ServerConfig {
    /**
     * Throws SDKException instead of returning null while instance is unset.
     */
    public static ServerConfig getInstance() throws SDKException {

        if (instance == null) {
            throw new SDKException("ServerConfig is not initialized yet.");
        }

        return instance;
    }

    public static ServerConfig instance;

    public static enum ServerEnv {
        Unknown,
        Dev,
        Test,
        Stg,
        Prod,
        Prod_ssl
    }

    public static enum ServerUsage {
        Unknown,
        Service,
        Sandbox,
    }
}
