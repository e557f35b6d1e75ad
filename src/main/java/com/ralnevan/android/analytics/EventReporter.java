/*
 * Holds the analytics reporter and queues events for sending on a single-thread executor. The
 * constructor flushes stored requests under "analytics", creates an EventBuffer backed by an
 * NgPipesSender for the given URL, and registers two sanitizers in a fixed order. The constructor
 * does not set the static instance, so something must assign it before report sends anything.
 * report serializes the event on the caller's thread and submits an EventSendTask, so sends run
 * one at a time in submission order.
 */
package com.ralnevan.android.analytics;

import android.content.Context;
import android.util.Log;

import app.analytics.AlphanumericSanitizer;
import app.analytics.EventBuffer;
import app.analytics.EventSendTask;
import app.analytics.JsonProcessor;
import app.analytics.NgPipesSender;
import app.analytics.UpperCaseKeySanitizer;

import storage2.AnalyticsInitializer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EventReporter {
    public static EventReporter instance;
    public final EventBuffer buffer;
    public final ArrayList<JsonProcessor> processors = new ArrayList<>();
    public final ExecutorService executor = Executors.newFixedThreadPool(1);

    public EventReporter(Context context, String analyticsUrl) {
        new AnalyticsInitializer(context, null).flushRequests("analytics");
        this.buffer = new EventBuffer(new NgPipesSender(analyticsUrl));
        this.processors.add(new AlphanumericSanitizer());
        this.processors.add(new UpperCaseKeySanitizer());
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * While instance is null, the event is dropped with only a warning, and nothing is kept for
     * later.
     */
    public static void report(AnalyticsEvent analyticsEvent) {
        if (isInitialized()) {
            if (instance == null) {
                Log.w("EventReporter", "EventReporter's instance is not created yet.", new IllegalStateException());
            }
            EventReporter eventReporter = instance;
            JSONObject jsonObject = analyticsEvent.toJsonObject();
            eventReporter.executor.submit(new EventSendTask(eventReporter, jsonObject));
        } else {
            Log.w("EventReporter", "EventReporter's instance is not created. Please initialize Ralnevan.");
        }
    }
}
