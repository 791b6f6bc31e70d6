package errors;

/**
 * A failure of the consent flow: the consent SDK's error code and message.
 */
public class ConsentError {

    private final int code;
    private final String message;

    public ConsentError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
