package se.mivinia.common.nso.template;

/**
 * Unchecked exception thrown when a template cannot be matched against the schema.
 */
public class TemplateEngineException extends RuntimeException {
    /**
     * Carries a message only; no cause is kept.
     */
    public TemplateEngineException(String message) {
        super(message);
    }
}
