package app.model;

/**
 * The SDK server's reply: {@code {code, message, data}}, without data when it refuses.
 */
public class ApiResponse<T> {
    private int code;
    private String message;
    private T data;

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageCode() {
        return code;
    }
}
