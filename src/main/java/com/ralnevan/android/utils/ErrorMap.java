/*
 * Fixed error codes, each with a description. BAD_REQUEST and SERVER_ERROR use the HTTP statuses
 * 400 and 500, and the rest use local codes from 10001 to 10005. Each constant's pair is set once
 * in the constructor and read through the getters.
 */
package com.ralnevan.android.utils;

public enum ErrorMap {
    BAD_REQUEST(400, "Bad Request"),
    SERVER_ERROR(500, "Server Error"),
    RALNEVAN_NOT_INITIALIZED(10001, "Ralnevan Not Initialized"),
    NETWORK_UNAVAILABLE(10002, "Network Unavailable"),
    SERVER_UNEXPECTED_RESPONSE(10003, "Server Unexpected Response"),
    INVALID_DATA(10004, "Invalid Data"),
    COMMON_APIMETHOD_INVALID_ARGUMENT(10005, "Invalid Argument");

    private final int code;
    private final String description;

    ErrorMap(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
