/*
 * Builds and runs HTTP requests over HttpURLConnection, either on the calling thread or as an
 * AsyncRequestTask on the thread pool. HttpRequest supplies a map holding the connection under
 * "connection" and an optional body under "body". configureConnection then applies the default
 * headers, a User-Agent and the timeouts. executeSync writes the body and collects status, headers
 * and the whole body into an HttpResult; executeAsync hands the same pieces to a task that reports
 * to a ResponseHandler.
 */
package http;

import android.content.Context;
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
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;

import jp.obtarel.android.http.HttpRequest;

/**
 * HttpClient sends http requests synchronously or asynchronously
 */
public class HttpClient {
    // Default values
    public static final String DEFAULT_USER_AGENT = String.format("ralnevan-http-client/%s", "1.4.0");

    // Default number of retries to make for failed HTTP requests.
    public int maxRetries = 5;

    // Default Http Timeouts
    public int connectTimeout = 30000;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection takes them: 30 seconds to connect
     * and 10 seconds between reads.
     */
    public int readTimeout    = 10000;

    // Default User-Agent
    public String userAgent = DEFAULT_USER_AGENT;

    // Default Base URL
    public String baseUrl = "";

    public int requestType;

    // Default Headers
    public Map<String, String> defaultHeaders = null;

    /**
     * Keyed weakly by Context, so an entry can disappear once its Context is collected; each list
     * holds weak task references that executeAsync prunes.
     */
    public final Map<Context, List<WeakReference<AsyncRequestTask>>> activeTasks;

    public HttpClient() {
        defaultHeaders = createDefaultHeaders();
        activeTasks = new WeakHashMap<>();
    }

    public void setBaseUrl(String url) {
        // A null URL is stored as an empty string, so getURLConnection always receives a non-null
        // base.
        baseUrl = url == null ? "" : url;
    }

    public void setUserAgent(String ua) {
    	userAgent = ua;
    }

    public void setCookieStore(CookieStore cookieStore) {
        // A null policy makes CookieManager accept cookies only from the original server, and
        // setDefault installs it for every HttpURLConnection in the process, not just this client.
        CookieManager manager = new CookieManager(cookieStore, null);
        CookieHandler.setDefault(manager);
    }

    public void executeAsync(HttpRequest request, ResponseHandler responseHandler) {
        Map<String, Object> connectionMap = request.getURLConnection(baseUrl, null);

        if (connectionMap != null) {
            HttpURLConnection connection = configureConnection(connectionMap);
            String body = (String) connectionMap.get("body");
            AsyncRequestTask task = new AsyncRequestTask(connection, responseHandler, request, body, maxRetries);

            // clean up active tasks
            for (Context context : activeTasks.keySet()) {
                List<WeakReference<AsyncRequestTask>> tasks = activeTasks.get(context);
                // Removes references whose task was collected or has status FINISHED; removal goes
                // through the iterator so the list can change during the walk.
                Iterator<WeakReference<AsyncRequestTask>> iterator = tasks.iterator();
                while (iterator.hasNext()) {
                    WeakReference<AsyncRequestTask> taskRef = iterator.next();
                    if (taskRef.get() == null || taskRef.get().getStatus() == AsyncTask.Status.FINISHED) {
                        iterator.remove();
                    }
                }
            }
            // The shared thread pool lets several requests run in parallel instead of queueing on
            // AsyncTask's serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (responseHandler != null) {
            // When no connection map can be built, the handler gets onFailure directly, with no
            // before-request or complete message.
            responseHandler.onFailure(new IllegalStateException("Could not create respone handler!"), null);
        }
    }

    public HttpResult executeSync(HttpRequest request) throws IOException {
        HttpResult result = new HttpResult();
        Map<String, Object> connectionMap = request.getURLConnection(baseUrl, null);
        if (connectionMap == null) {
            throw new IOException("Could not create a connection");
        }
        HttpURLConnection connection = configureConnection(connectionMap);
        try {
        	connection.connect();
        	String body = (String) connectionMap.get("body");
            // A request without a body, such as a GET, has no output to write.
            if (body != null) {
                writeBody(connection, body);
            }
			// Asking for the response code after the optional body write sends the request and
			// waits for the status.
			result.statusCode = connection.getResponseCode();
			result.headers = connection.getHeaderFields();
	        // The header field with a null key is the status line, for example "HTTP/1.1 200 OK".
	        result.message = connection.getHeaderField(null);

			ByteArrayInputStream in = null;
            try {
				in = readAll(connection.getInputStream());
			} catch (IOException ioe) {
				in = readAll(connection.getErrorStream());
			}

            // in is null only when getInputStream failed and there is no error stream; then
            // result.body stays null.
            if (in != null) {
    			// The "\\A" delimiter reads the whole stream as one token
    			Scanner s = new Scanner(in).useDelimiter("\\A");
    			result.body = s.hasNext() ? s.next() : "";
            }
        } catch (IOException e) {
            // Only the failure's toString text is kept, so callers get the message but not the
            // original exception as cause.
            throw new IOException(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    public static Map<String, String> createDefaultHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "utf-8");
        return headers;
    }

    public final HttpURLConnection configureConnection(Map<String, Object> connectionMap) {
        HttpURLConnection connection = (HttpURLConnection)connectionMap.get("connection");
        if (connection != null) {
	        // Default headers overwrite same-named properties already on the connection; the
	        // User-Agent below is filled in only when neither the request nor the defaults set
	        // one.
	        for (String key : defaultHeaders.keySet()) {
	        	connection.setRequestProperty(key, defaultHeaders.get(key));
	        }

	        String uagent = connection.getRequestProperty("User-Agent");
	        if (uagent == null) {
	        	connection.setRequestProperty("User-Agent", userAgent);
	        }

	        connection.setConnectTimeout(connectTimeout);
	        connection.setReadTimeout(readTimeout);
        }

        return connection;
    }

	public final void writeBody(HttpURLConnection connection, String body) throws IOException {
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
	}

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
}
