package app.policy;

/**
 * Owner type that StringListTypeToken takes in its constructor; it holds no state.
 */
public class StringListParser {
}
