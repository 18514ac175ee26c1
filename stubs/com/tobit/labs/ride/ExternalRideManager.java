// Stand-in for the maker's external ride integration (com.tobit.labs.ride).
package com.tobit.labs.ride;

import android.content.Context;

import com.tobit.javaLogger.Log;

/**
 * One instance per process, created by {@link #get(Context)} and released by {@link #destroy()}.
 */
public class ExternalRideManager {

    private static final String TAG = ExternalRideManager.class.getSimpleName();

    private static ExternalRideManager instance;

    private Context context;

    private ExternalRideManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ExternalRideManager get(Context context) {
        if (instance == null) {
            instance = new ExternalRideManager(context);
            Log.v(TAG, "created");
        }
        return instance;
    }

    /** Releases the integration; the next {@link #get(Context)} creates a new one. */
    public void destroy() {
        synchronized (ExternalRideManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        context = null;
        Log.v(TAG, "destroyed");
    }
}
