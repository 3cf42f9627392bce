/*
 * An unchecked exception type whose constructors each forward their arguments unchanged to
 * RuntimeException, so callers need not declare or catch it.
 */
package se.mivinia.common.nso.channel;

public class MaapiChannelException extends RuntimeException {
    public MaapiChannelException() {
        super();
    }

    public MaapiChannelException(Throwable cause) {
        super(cause);
    }

    public MaapiChannelException(String message) {
        super(message);
    }

    public MaapiChannelException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Lets a caller turn off suppressed exceptions or stack trace capture.
     */
    public MaapiChannelException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
