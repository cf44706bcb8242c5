package com.prinetra.pj;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: runs the services the app started. Each
 * service class gets one instance, as on Android; every started intent goes through its
 * onStartCommand on the main thread, and an IntentService's queue is then worked off on its own
 * thread. Local broadcasts are delivered by idling the main looper.
 */
final class Host {

    /**
     * Keyed by class name, the same as an intent's component class name, so each class has one
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, so every start gets its own start id.
     */
    private int startId;

    /**
     * LocalBroadcastManager's instance is static and outlives each test's application, with the
     * receivers of earlier tests' services and screens: each test starts with a new one.
     */
    static void resetBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Uses the given, already created service for the intents started for its class. */
    void put(ServiceController<? extends Service> controller) {
        services.put(controller.get().getClass().getName(), controller);
    }

    /** Runs the started services until none is left to start; returns how many intents ran. */
    int runStartedServices() {
        int count = 0;
        Intent intent;
        // Running services can start more, such as a load that leads to an expand, so repeat until
        // nothing new is started.
        while (true) {
            // take every start first, so a cancel reaches a queue that has not been worked off
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(intent);
                count++;
            }
            // Idling each IntentService's looper works off the intents queued by onStartCommand.
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf(serviceLooper((IntentService) controller.get())).idle();
                }
            }
            // Idling the main looper delivers local broadcasts, and their receivers may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                return count;
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (controller.get() instanceof IntentService) {
                // The looper is paused so onStartCommand only queues work; an intent that follows,
                // such as a cancel, reaches the service before the queue runs.
                shadowOf(serviceLooper((IntentService) controller.get())).pause();
            }
            services.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            // Reads IntentService's private looper field; a rename fails the test with an
            // AssertionError.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
