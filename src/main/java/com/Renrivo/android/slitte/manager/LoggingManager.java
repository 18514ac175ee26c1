/*
 * Sets up a Logstash-backed session logger behind the static com.tobit.javaLogger.Log facade, but
 * only when the data-privacy preference allows it, and tags Firebase Crashlytics with the same
 * session UUID and site id. getINSTANCE stores the caller's Context in a static field before the
 * first construction, because the private constructor and initTobitLogger read that field. Failed
 * init attempts are counted in preferences along with the last stack trace. The next successful
 * init reports both and then resets them.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.util.Log;

import com.Renrivo.android.slitte.BuildConfig;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.util.LoggingUtil;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tobit.javaLogger.LogstashLog;
import com.tobit.loggerInterface.LogData;
import com.tobit.utilities.logger.LogstashSettings;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LoggingManager {

    private static final String TAG = LoggingManager.class.getCanonicalName();

    //Preferences
    private static final String PREF_INIT_LOGGER_FAILED = "PREF_INIT_LOGGER_FAILED";
    /**
     * Holds the stack trace of the most recent failed init; it is removed again after a successful
     * init.
     */
    private static final String PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE = "PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE";

    private static LoggingManager INSTANCE;
    /**
     * Overwritten on every getINSTANCE call, so initTobitLogger uses the context of the latest
     * caller, not necessarily the one that created the instance.
     */
    private static Context context;

    public static LoggingManager getINSTANCE(Context context) {
        // Assigned before the null check so the constructor below can read it.
        LoggingManager.context = context;
        if (INSTANCE == null) {
            INSTANCE = new LoggingManager();
        }
        return INSTANCE;
    }


    private LoggingManager() {
        // With no stored value, consent defaults to true outside the chayns app and to false
        // inside it. In the chayns app, logging therefore stays off until consent is stored.
        boolean dataprivacyGranted = Preferences.getPreference(context, "PREF_DATA_PRIVACY_GRANTED", !SlitteApp.Companion.isChaynsApp());

        if (dataprivacyGranted) {
            this.initTobitLogger();
        }
    }

    public void initTobitLogger() {
        // Counts failures since the last successful init. For example, two failed starts leave 2,
        // and the next success logs a warning with failedSinceLastInit=2.
        int initFailedCount = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, 0);
        String lastInitExcStacktrace = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE, null);

        //resolve the log temp path inside the cache dir
        try {
            new File(context.getCacheDir() + "/" + context.getPackageName() + "/LogTemp");
        } catch (Exception e) {
            e.printStackTrace();

            //save stats
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, ++initFailedCount);
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE, ExceptionUtils.getStackTrace(e));

            Log.e(TAG, "LogeTemp failed", e);
            return;
        }

        //init logger
        try {
            Log.v(TAG, "init logger");

            String siteId = context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2);
            // A fresh UUID per init identifies this logging session; the same value goes to
            // Crashlytics as ctx_guid so both can be matched.
            UUID uuid = UUID.randomUUID();

            // Offline limits are 50 * 1024 * 1024 = 52,428,800 bytes for the log directory and 5 *
            // 1024 * 1024 = 5,242,880 bytes for the cache.
            LogstashSettings.Builder logStashSettingsBuilder = new LogstashSettings.Builder()
                    .setAppName("log_api_chaynsAndroid")
                    .setTeamName("apps")
                    .setIdentifier(siteId)
                    .setDisableInitLog(true)
                    .setFileBuffer(true)
                    .setOperatingSystemVersion()
                    .setMaxOfflineLogDirSize(50 * 1024 * 1024)
                    .setFileBufferInCacheDir(context)
                    .setMaxOfflineLogCacheSize(5 * 1024 * 1024)
                    .setAppVersion(BuildConfig.VERSION_NAME)
                    .setContextUid(uuid);

            FirebaseCrashlytics.getInstance().setCustomKey("ctx_guid", uuid.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("site_id", siteId);
            FirebaseCrashlytics.getInstance().setCustomKey("build_type", BuildConfig.BUILD_TYPE);

            logStashSettingsBuilder.setServerUri("https://timber.example");
            logStashSettingsBuilder.setPassword("<LOGSTASH_PASSWORD>");
            logStashSettingsBuilder.setMaxBufferTime(5 * 60);
            logStashSettingsBuilder.setMinLogLevel(Log.INFO);

            // Registers the Logstash sink on the static facade, so later Log calls across the app,
            // including NetworkHelper's, are routed through it.
            com.tobit.javaLogger.Log.attach(new LogstashLog(logStashSettingsBuilder.build()));

            LoggingUtil.INSTANCE.addLoggerToExternalLibraries(com.tobit.javaLogger.Log.asLogInstance());

            // A warning carrying the last stack trace marks recovery after earlier failures;
            // otherwise an info entry records a count of 0.
            if (initFailedCount > 0)
                com.tobit.javaLogger.Log.w(TAG, "Init session logger", new LogData().add("failedSinceLastInit", initFailedCount).add("lastStacktrace", lastInitExcStacktrace));
            else
                com.tobit.javaLogger.Log.i(TAG, "Init session logger", new LogData().add("failedSinceLastInit", initFailedCount));

            // Flushes the init entry first; the counters are reset only once every step above has
            // succeeded.
            com.tobit.javaLogger.Log.flush();
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, 0);
            Preferences.removePreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE);

        } catch (Exception e) {
            e.printStackTrace();

            // Same bookkeeping as the cache-path failure, so failures in either stage add to one
            // counter.
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, ++initFailedCount);
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE, ExceptionUtils.getStackTrace(e));
            Log.e(TAG, "init logger failed", e);
        }
    }

    /**
     * Only drops the reference; the attached logger stays on the facade. The next getINSTANCE
     * re-runs the consent check and may run initTobitLogger again.
     */
    public void clearInstance() {
        INSTANCE = null;
    }
}
