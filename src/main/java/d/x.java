package d;

/**
 * A reply from the SDK server: {@code b} is the decoded body.
 */
public class x<T> {
    public final T b;

    public x(T b) {
        this.b = b;
    }
}
