package im.optional;

/**
 * Told by ImManager when the channel is out of step.
 */
public interface WsFailListener {
    boolean onWsFailDetected();
}
