package location.callback;

/**
 * What LocationTracker reports fixes to (LocationResultHandler).
 */
public interface LocationReporter {
}
