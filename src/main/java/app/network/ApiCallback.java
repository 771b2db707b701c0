package app.network;

import d.b_2;
import d.x;

/**
 * Receives the reply to a call to the SDK server, or its failure.
 */
public abstract class ApiCallback<T> {
    public abstract void onSuccess(x<T> response);

    public abstract void onFailed(b_2<T> call, Throwable t);
}
