/*
 * Runs one prepared HttpURLConnection off the main thread and reports the outcome to a
 * ResponseHandler. onPreExecute sends the before-request message; doInBackground either writes the
 * body with retries and then reads the reply, or only reads the reply. onPostExecute turns the
 * responseBody and exception fields, which the background step fills, plus the status code, into a
 * success or error call followed by a complete message.
 */
package http;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.util.HttpResponseException;

import app.web.MessageBuilder;

/**
 * AsyncTask for asynchronous requests that report to a ResponseHandler
 *
 */
public class AsyncRequestTask extends AsyncTask<Void,Void,Void> {

    public HttpURLConnection connection = null;
    public ResponseHandler callback = null;
    public HttpRequest request = null;
    public String body = null;
    public String responseBody = null;
	/**
	 * Holds the last background failure; readResponse also sets it when the input stream fails,
	 * even if the error stream still yields a body.
	 */
	public Exception exception = null;
    public int retryCount = 0;
    public final int maxRetries;
    
    public AsyncRequestTask(
    		HttpURLConnection connection, 
    		ResponseHandler callback,
    		HttpRequest request, 
    		String body, 
    		int maxRetries) {
        this.connection = connection;
        this.callback = callback;
        this.request = request;
        this.body = body;
        this.maxRetries = maxRetries;
    }
    
    /**
     * Copies the stream into memory one byte at a time until read returns -1; a null stream gives
     * null, which readResponse treats as no body.
     */
    public final ByteArrayInputStream readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
    	
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        
        int c = in.read();
        while(c != -1) {
            byteOut.write(c);
            c = in.read();
        }
        return new ByteArrayInputStream(byteOut.toByteArray());
    }
    
    /**
     * Repeats writeBody until it succeeds or the retry policy declines. A NullPointerException is
     * wrapped as an IOException, so the policy always sees an IOException, and when the loop ends
     * the last cause is attached to the thrown ConnectException.
     */
    public final void executeWithRetry() throws ConnectException {
        RetryPolicy retryPolicy = new RetryPolicy(maxRetries);
        boolean shouldRetry = true;

        IOException cause = null;
        while (shouldRetry) {
            try {
                writeBody();
                return;
            } catch (IOException e) {
                cause = e;
                retryCount += 1;
                shouldRetry = retryPolicy.shouldRetry(e, retryCount, request);
            } catch (NullPointerException e) {
                cause = new IOException(MessageBuilder.build("NPE in HttpClient").append(e.getMessage()).toString());
                retryCount += 1;
                shouldRetry = retryPolicy.shouldRetry(cause, retryCount, request);
            }
        }
        ConnectException ce = new ConnectException();
        ce.initCause(cause);
        throw ce;
    }
    
    public final String readResponse(HttpURLConnection connection) throws IOException {
        ByteArrayInputStream in = null;
        try {
            in = readAll(connection.getInputStream());
        } catch (IOException ioe) {
            this.exception = ioe;
            in = readAll(connection.getErrorStream());
        }

        String body = null;
        if (in != null) {
            // The "\\A" delimiter reads the whole stream as one token
            Scanner s = new Scanner(in).useDelimiter("\\A");
            body = s.hasNext() ? s.next() : "";
        }
        return body;
    }

    public final void writeBody() throws IOException {
        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
        BufferedWriter writer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        } else {
            writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        }
        writer.write(body);
        writer.flush();
        writer.close();
        out.close();

        // responseBody is set only after the whole write succeeded, so a failed attempt leaves it
        // null.
        responseBody = readResponse(connection);
    }

    // OVERRIDES

    @Override
    public void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute, so a cancelled task reports an
        // InterruptedException and sends no complete message.
        if (callback != null) {
            callback.onError(new InterruptedException(), null, request);
        }
    }

    @Override
    public void onPreExecute() {
        if (callback != null) {
            callback.dispatchMessage(callback.obtainMessage(ResponseHandler.ON_BEFORE_REQUEST, null));
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        if (connection != null) {
            // The body is sent only when the connection allows output and the body is non-empty;
            // otherwise the reply is read directly.
            final boolean hasBody =
                    connection.getDoOutput()
                    && body != null
                    && body.length() > 0;
            if (hasBody) {
                try {
                    executeWithRetry();
                } catch (IOException e) {
                    exception = e;
                    return null;
                } finally {
                    this.connection.disconnect();
                }
            } else {
                try {
                    responseBody = readResponse(this.connection);
                } catch (IOException e) {
                    exception = e;
                } finally {
                    this.connection.disconnect();
                }
            }
        }
        return null;
    }
    
    @Override
    public void onPostExecute(Void result) {
        if (callback != null) {
            // A body, even one from the error stream, means a status exists: a 404 with an error
            // body goes to onError as an HttpResponseException carrying that body, while a 200
            // dispatches ON_SUCCESS with the body and code.
            if (responseBody != null) {
                try {
                    if (connection.getResponseCode() >= 300) {
                        callback.onError(new HttpResponseException(connection.getResponseCode(),
                                        connection.getResponseMessage(), connection.getHeaderFields()), responseBody, null);
                    } else {
                        callback.dispatchMessage(callback.obtainMessage(ResponseHandler.ON_SUCCESS,
                                        new Object[]{responseBody, connection.getResponseCode()}));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e, null, null);
                }
            }
            else if (exception != null) {
            	callback.onError(exception, null, request);
            }
            else {
            	callback.onError(new IllegalStateException(), null, request);
            }
            // ON_COMPLETE follows both the success and the error paths.
            callback.dispatchMessage(callback.obtainMessage(ResponseHandler.ON_COMPLETE, null));
        }
    }
}
