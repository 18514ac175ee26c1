// Stand-in for the maker's Logstash sender (com.tobit.javaLogger): keeps entries in a local file buffer, sends nothing.
package com.tobit.javaLogger;

import com.tobit.loggerInterface.ILogger;
import com.tobit.loggerInterface.LogData;
import com.tobit.utilities.logger.LogstashSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Entries at or above the settings' min level go to android.util.Log and, with the file buffer
 * on, are appended as JSON lines to {@value #BUFFER_FILE} in the buffer dir. The file never grows
 * past the max offline cache size: the oldest lines are dropped first.
 */
public class LogstashLog implements ILogger {

    private static final String TAG = LogstashLog.class.getSimpleName();
    private static final String BUFFER_FILE = "logstash-buffer.jsonl";

    private final LogstashSettings settings;
    private OutputStream out;
    private long fileSize;

    public LogstashLog(LogstashSettings settings) {
        this.settings = settings;
    }

    @Override
    public synchronized void log(int level, String tag, String message, Throwable throwable, LogData data) {
        if (level < settings.getMinLogLevel()) {
            return;
        }
        String line = toJson(level, tag, message, throwable, data);
        android.util.Log.println(level, TAG, line);
        if (settings.isFileBuffer() && settings.getFileBufferDir() != null) {
            append(line);
        }
    }

    @Override
    public synchronized void flush() {
        if (out == null) {
            return;
        }
        try {
            out.flush();
        } catch (IOException e) {
            android.util.Log.e(TAG, "flush of the file buffer failed", e);
        }
    }

    private String toJson(int level, String tag, String message, Throwable throwable, LogData data) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("timestamp", System.currentTimeMillis());
            entry.put("level", level);
            entry.put("tag", tag);
            entry.put("message", message);
            entry.put("appName", settings.getAppName());
            entry.put("teamName", settings.getTeamName());
            entry.put("identifier", settings.getIdentifier());
            entry.put("appVersion", settings.getAppVersion());
            entry.put("os", settings.getOperatingSystemVersion());
            entry.put("contextUid", settings.getContextUid() == null ? null : settings.getContextUid().toString());
            if (throwable != null) {
                entry.put("exception", android.util.Log.getStackTraceString(throwable));
            }
            if (data != null) {
                JSONObject custom = new JSONObject();
                for (Map.Entry<String, Object> pair : data.getData().entrySet()) {
                    custom.put(pair.getKey(), JSONObject.wrap(pair.getValue()));
                }
                entry.put("data", custom);
            }
        } catch (JSONException e) {
            android.util.Log.w(TAG, "entry not fully converted", e);
        }
        return entry.toString();
    }

    private void append(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        long max = settings.getMaxOfflineLogCacheSize();
        if (bytes.length > max) {
            android.util.Log.w(TAG, "entry larger than the file buffer, dropped");
            return;
        }
        File file = new File(settings.getFileBufferDir(), BUFFER_FILE);
        try {
            if (out == null) {
                File dir = settings.getFileBufferDir();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                fileSize = file.length();
                out = new BufferedOutputStream(new FileOutputStream(file, true));
            }
            if (fileSize + bytes.length > max) {
                OutputStream full = out;
                out = null;
                full.close();
                fileSize = trim(file, max - bytes.length);
                out = new BufferedOutputStream(new FileOutputStream(file, true));
            }
            out.write(bytes);
            fileSize += bytes.length;
        } catch (IOException e) {
            android.util.Log.e(TAG, "write to the file buffer failed", e);
        }
    }

    /** Drops the oldest lines until the file holds at most {@code keep} bytes; returns its new size. */
    private static long trim(File file, long keep) throws IOException {
        Deque<byte[]> lines = new ArrayDeque<>();
        long size = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                lines.addLast(bytes);
                size += bytes.length;
            }
        }
        while (size > keep && !lines.isEmpty()) {
            size -= lines.removeFirst().length;
        }
        try (OutputStream rewrite = new FileOutputStream(file, false)) {
            for (byte[] bytes : lines) {
                rewrite.write(bytes);
            }
        }
        return size;
    }
}
