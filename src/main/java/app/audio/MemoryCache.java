package app.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state of the subtitle tasks, shared by the player and the extraction callbacks.
 * A task id in flags has been cancelled: every later step of that task checks contains and stops.
 * timestamps holds the FFmpeg session id of the task's running extraction, so a cancel can end it.
 */
public final class MemoryCache {
    public static MemoryCache instance;

    public final Map<String, Boolean> flags = new ConcurrentHashMap<>();
    public final Map<String, Long> timestamps = new ConcurrentHashMap<>();

    public static synchronized MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    public final boolean contains(String taskId) {
        return taskId != null && flags.containsKey(taskId);
    }
}
