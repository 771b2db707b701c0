package d;

import android.os.Handler;
import android.os.Looper;

import app.network.ApiCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * A call to the SDK server. {@link #a} sends it without blocking; the reply or the failure reaches
 * the callback on the main thread, as the callbacks show toasts.
 */
public class b_2<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Call<T> call;

    public b_2(Call<T> call) {
        this.call = call;
    }

    public void a(final ApiCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, final Response<T> response) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callback.onSuccess(new x<>(response.body()));
                        } else {
                            callback.onFailed(b_2.this, new HttpException(response));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<T> call, final Throwable t) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(b_2.this, t);
                    }
                });
            }
        });
    }
}
