package app.policy;

/**
 * Payload kind that BasePasscodePolicy.isSupportedPolicy() recognises; it carries no behaviour of
 * its own yet.
 */
public abstract class CommandPolicy extends BasePasscodePolicy {
}
