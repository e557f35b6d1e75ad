package http;

import java.io.IOException;

import jp.obtarel.android.http.HttpRequest;

/**
 * Decides whether a failed request is sent again: at most max attempts in all.
 */
public class RetryPolicy {
    public final int max;

    public RetryPolicy(int max) {
        this.max = max;
    }

    /**
     * count is the number of attempts so far; the exception and request are not looked at. With
     * max 3, counts 1 and 2 retry and count 3 does not.
     */
    public boolean shouldRetry(IOException exception, int count, HttpRequest request) {
        return count < max;
    }
}
