/*
 * Holds the outcome of a billing step as a Status plus an int result code, with an
 * Observer/Observable pair for delivering it. ResultNotifier pushes a result to its registered
 * observers, and each ResultObserver casts the data and forwards it to onResult.
 */
package com.ralnevan.android.iab;

import java.util.Observable;
import java.util.Observer;

public class RalnevanBillingResult {
    public static enum Status {
        SUCCEED,
        ALREADY_PROCESSED,
        FAILED,
        CANCELLED,
        UNDETERMINED
    }

    public final int resultCode;
    public final Status status;

    public RalnevanBillingResult(Status status, int resultCode) {
        this.status = status;
        this.resultCode = resultCode;
    }

    /**
     * The message argument is accepted but not stored; only status and code are kept.
     */
    public RalnevanBillingResult(Status status, int resultCode, String message) {
        this.status = status;
        this.resultCode = resultCode;
    }

    /**
     * Casts the notified data to RalnevanBillingResult, so notifying with any other object type
     * throws ClassCastException.
     */
    public static abstract class ResultObserver implements Observer {

        @Override
        public void update(Observable o, Object data) {
            RalnevanBillingResult result = (RalnevanBillingResult) data;
            onResult(result);
        }

        public abstract void onResult(RalnevanBillingResult result);
    }

    public static class ResultNotifier extends Observable {
        public void notifyResult(RalnevanBillingResult result) {
            // Observable.notifyObservers does nothing unless the changed flag is set, so
            // setChanged must come first.
            setChanged();
            notifyObservers(result);
        }
    }
}
