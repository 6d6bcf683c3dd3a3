package location.error;

/**
 * Why a location request could not be served, with a description for the server.
 */
public class LocationError {

    public enum ErrorType {
        LOCATION_DISABLED,
        LOCATION_PERMISSION_DENIED,
        LOCATION_RESOLUTION_REQUIRED,
        PLAY_SERVICES_UNAVAILABLE
    }

    public final ErrorType type;
    public final String description;

    public LocationError(ErrorType type, String description) {
        this.type = type;
        this.description = description;
    }
}
