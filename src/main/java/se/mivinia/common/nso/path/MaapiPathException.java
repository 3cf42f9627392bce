/*
 * Unchecked exception raised when a keypath cannot be resolved or a path node cannot be built
 * reflectively, optionally wrapping the underlying cause.
 */
package se.mivinia.common.nso.path;

/**
 * Being unchecked, it passes through the path factory and navigation methods without throws
 * clauses.
 */
public class MaapiPathException extends RuntimeException {
    public MaapiPathException() {
    }

    public MaapiPathException(Throwable cause) {
        super(cause);
    }

    public MaapiPathException(String message) {
        super(message);
    }

    public MaapiPathException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaapiPathException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
