package se.mivinia.common.nso.schema;

/**
 * Unchecked exception thrown when a schema node, key, hash or value cannot be found or converted.
 */
public class SchemaException extends RuntimeException {
    public SchemaException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
