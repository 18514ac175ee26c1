/*
 * Two process-wide Otto buses, built once when the class loads and differing only in their
 * identifier, each a TolerantBus that tracks its subscribers in a set guarded by one lock.
 */
package com.Renrivo.android.slitte.utils.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.tobit.javaLogger.Log;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The app's two Otto buses. Events may be posted from any thread; registering an object twice
 * and unregistering an unknown object are both ignored.
 */
public class EventBus {
    private static final String TAG = EventBus.class.getSimpleName();

    private static final Bus INSTANCE = new TolerantBus("main");
    private static final Bus NOTIFICATION_INSTANCE = new TolerantBus("notification");

    public static Bus getInstance() {
        return INSTANCE;
    }

    public static Bus getNotificationInstance() {
        return NOTIFICATION_INSTANCE;
    }

    private static class TolerantBus extends Bus {
        /**
         * Identity-based, so two distinct subscribers that are equal by equals are still
         * registered separately.
         */
        private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

        TolerantBus(String identifier) {
            // ThreadEnforcer.ANY lets register, unregister and post run on any thread; Otto
            // delivers each event on the thread that posts it.
            super(ThreadEnforcer.ANY, identifier);
        }

        @Override
        public void register(Object object) {
            synchronized (registered) {
                if (registered.contains(object)) {
                    Log.v(TAG, "Already registered: " + object.getClass().getSimpleName());
                    return;
                }
                super.register(object);
                // Added only after Otto accepted the object, so if super.register throws, the
                // object stays unmarked and can be registered again.
                registered.add(object);
            }
        }

        @Override
        public void unregister(Object object) {
            synchronized (registered) {
                if (!registered.remove(object)) {
                    Log.v(TAG, "Not registered: " + (object == null ? "null" : object.getClass().getSimpleName()));
                    return;
                }
                super.unregister(object);
            }
        }
    }
}
