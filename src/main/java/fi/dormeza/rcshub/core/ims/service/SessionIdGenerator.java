package fi.dormeza.rcshub.core.ims.service;

/**
 * Generates session and message ids: decimal numbers that grow with time and never repeat within
 * the process (receivers parse session ids as long).
 */
public class SessionIdGenerator {
    private static long lastId = 0;

    public static synchronized String getNewId() {
        long id = System.currentTimeMillis() * 1000;
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return Long.toString(id);
    }
}
