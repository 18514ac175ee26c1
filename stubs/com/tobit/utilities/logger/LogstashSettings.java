// Stand-in for the maker's Logstash logger settings (com.tobit.utilities.logger).
package com.tobit.utilities.logger;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.UUID;

/**
 * Settings of a Logstash sink, made by {@link Builder}.
 */
public class LogstashSettings {

    private final String appName;
    private final String teamName;
    private final String identifier;
    private final boolean disableInitLog;
    private final boolean fileBuffer;
    private final String operatingSystemVersion;
    private final long maxOfflineLogDirSize;
    private final File fileBufferDir;
    private final long maxOfflineLogCacheSize;
    private final String appVersion;
    private final UUID contextUid;
    private final String serverUri;
    private final String password;
    private final int maxBufferTime;
    private final int minLogLevel;

    private LogstashSettings(Builder builder) {
        appName = builder.appName;
        teamName = builder.teamName;
        identifier = builder.identifier;
        disableInitLog = builder.disableInitLog;
        fileBuffer = builder.fileBuffer;
        operatingSystemVersion = builder.operatingSystemVersion;
        maxOfflineLogDirSize = builder.maxOfflineLogDirSize;
        fileBufferDir = builder.fileBufferDir;
        maxOfflineLogCacheSize = builder.maxOfflineLogCacheSize;
        appVersion = builder.appVersion;
        contextUid = builder.contextUid;
        serverUri = builder.serverUri;
        password = builder.password;
        maxBufferTime = builder.maxBufferTime;
        minLogLevel = builder.minLogLevel;
    }

    public String getAppName() {
        return appName;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public UUID getContextUid() {
        return contextUid;
    }

    public boolean isFileBuffer() {
        return fileBuffer;
    }

    /** Directory of the offline file buffer; null until {@link Builder#setFileBufferInCacheDir} was called. */
    public File getFileBufferDir() {
        return fileBufferDir;
    }

    public long getMaxOfflineLogCacheSize() {
        return maxOfflineLogCacheSize;
    }

    public int getMinLogLevel() {
        return minLogLevel;
    }

    public static class Builder {

        private String appName;
        private String teamName;
        private String identifier;
        private boolean disableInitLog;
        private boolean fileBuffer;
        private String operatingSystemVersion;
        private long maxOfflineLogDirSize = 50L * 1024 * 1024;
        private File fileBufferDir;
        private long maxOfflineLogCacheSize = 5L * 1024 * 1024;
        private String appVersion;
        private UUID contextUid;
        private String serverUri;
        private String password;
        private int maxBufferTime;
        private int minLogLevel = android.util.Log.VERBOSE;

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setTeamName(String teamName) {
            this.teamName = teamName;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setDisableInitLog(boolean disableInitLog) {
            this.disableInitLog = disableInitLog;
            return this;
        }

        public Builder setFileBuffer(boolean fileBuffer) {
            this.fileBuffer = fileBuffer;
            return this;
        }

        /** Takes the version of the running Android. */
        public Builder setOperatingSystemVersion() {
            this.operatingSystemVersion = "Android " + Build.VERSION.RELEASE;
            return this;
        }

        public Builder setMaxOfflineLogDirSize(long maxOfflineLogDirSize) {
            this.maxOfflineLogDirSize = maxOfflineLogDirSize;
            return this;
        }

        public Builder setFileBufferInCacheDir(Context context) {
            this.fileBufferDir = new File(context.getCacheDir(), "LogstashBuffer");
            return this;
        }

        public Builder setMaxOfflineLogCacheSize(long maxOfflineLogCacheSize) {
            this.maxOfflineLogCacheSize = maxOfflineLogCacheSize;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setContextUid(UUID contextUid) {
            this.contextUid = contextUid;
            return this;
        }

        public Builder setServerUri(String serverUri) {
            this.serverUri = serverUri;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setMaxBufferTime(int maxBufferTime) {
            this.maxBufferTime = maxBufferTime;
            return this;
        }

        public Builder setMinLogLevel(int minLogLevel) {
            this.minLogLevel = minLogLevel;
            return this;
        }

        public LogstashSettings build() {
            return new LogstashSettings(this);
        }
    }
}
