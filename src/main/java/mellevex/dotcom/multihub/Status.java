package mellevex.dotcom.multihub;

/**
 * How far the objects sent to the target hub have come.
 */
public enum Status {
    IN_PROGRESS, COMPLETED, ERROR
}
