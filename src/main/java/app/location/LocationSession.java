package app.location;

import location.LocationTracker;

/**
 * The LocationInfo request being served: its handlers are the ones LocationTracker reports to.
 */
public class LocationSession {

    public final LocationErrorHandler errorHandler;
    public final LocationResultHandler resultHandler;

    public LocationSession(LocationErrorHandler errorHandler, LocationResultHandler resultHandler) {
        this.errorHandler = errorHandler;
        this.resultHandler = resultHandler;
    }

    /**
     * Points the tracker at this session's handlers. Null ends the current session, so later
     * fixes and errors are reported to no one.
     */
    public static void setCurrent(LocationSession session) {
        LocationTracker tracker = session != null
                ? LocationTracker.getInstance(session.resultHandler.request.context) : LocationTracker.instance;
        if (tracker != null) {
            tracker.listener = session != null ? session.errorHandler : null;
            tracker.reporter = session != null ? session.resultHandler : null;
        }
    }
}
