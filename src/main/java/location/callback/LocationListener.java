package location.callback;

/**
 * What LocationTracker reports errors to (LocationErrorHandler).
 */
public interface LocationListener {
}
