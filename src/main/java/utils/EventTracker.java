package utils;

import java.util.Map;

/**
 * Records the app's events and user actions in the log.
 */
public class EventTracker {

    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void logEvent(String name, Map params) {
        AppLogger.debug("EventTracker", "event " + name + " " + params);
    }

    public void logAction(String name, Map params) {
        AppLogger.debug("EventTracker", "action " + name + " " + params);
    }
}
