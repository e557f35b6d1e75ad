/*
 * Turns request events into callbacks by building plain Message objects and dispatching them at
 * once on the calling thread; subclasses override onSuccess, onFailure and onComplete to receive
 * them.
 */
package http;

import android.os.Message;

import jp.obtarel.android.http.HttpRequest;

/**
 * Callback for business logic asynchronous events
 *
 */
public class ResponseHandler  {
    protected static final int ON_SUCCESS = 0;
    protected static final int ON_ERROR = 1;
    /**
     * ON_BEFORE_REQUEST has no case in dispatchMessage, so sending it has no effect here.
     */
    protected static final int ON_BEFORE_REQUEST = 2;
    protected static final int ON_COMPLETE = 3;

    public ResponseHandler() {

    }

    public void onSuccess(String response) { throw null; }
    public void onFailure(Throwable error, String content) { throw null; }
    public void onComplete() { }

    public void onError(Throwable error, String response, HttpRequest request) {
        // The array order of error, response and request matches what the ON_ERROR case reads
        // back.
        dispatchMessage(obtainMessage(ON_ERROR,
                new Object[]{error, response, request}));
    }

    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case ON_SUCCESS:
                Object[] success = (Object[]) msg.obj;
                String responseSuccess = (String) success[0];
                int statusCode = (Integer) success[1];
                onSuccess(responseSuccess);
                break;
            case ON_ERROR:
                Object[] failure = (Object[]) msg.obj;
                Throwable error = (Throwable) failure[0];
                String responseErr = (String) failure[1];
                HttpRequest request = (HttpRequest) failure[2];
                onFailure(error, responseErr);
                break;
            case ON_COMPLETE:
                onComplete();
                break;
        }
    }

    public Message obtainMessage(int what, Object response) {
        // Created directly rather than through a Handler, so the message has no target and is
        // consumed only by dispatchMessage.
        Message msg = new Message();
        msg.what = what;
        msg.obj = response;
        return msg;
    }
}
