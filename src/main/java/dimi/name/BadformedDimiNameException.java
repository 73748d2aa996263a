package dimi.name;

/**
 * Thrown whenever there are problems parsing strings to dimi names.
 */
@SuppressWarnings("serial")
public class BadformedDimiNameException extends Exception {

    /**
     * Creates a new <code>BadformedDimiNameException</code> instance.
     */
    public BadformedDimiNameException() {
        // Carries no detail; parsers here throw this form without a message.
        super();
    }


    /**
     * Creates a new <code>BadformedDimiNameException</code> instance.
     *
     * @param msg a <code>String</code> exception information message
     */
    public BadformedDimiNameException(String msg) {
        // Use when the reason for the rejected name should be reported.
        super(msg);
    }

}
