/*
 * Wraps one Retrofit client for one server address, with Gson decoding the bodies and a call
 * adapter that hands back a b_2 for methods declared to return one.
 */
package app.network.service;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import d.b_2;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the SDK server's APIs on Retrofit. SdkConfig.init sets {@link #instance} for the server's
 * address.
 */
public class ServiceFactory {
    /**
     * Null until the first SdkConfig.init, which replaces it whenever serverUrl no longer matches
     * baseUrl.
     */
    public static ServiceFactory instance;

    public final String baseUrl;
    private final Retrofit retrofit;

    public ServiceFactory(String baseUrl) {
        this.baseUrl = baseUrl;
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(new CallAdapter.Factory() {
                    @Override
                    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
                        // Returning null tells Retrofit that this factory doesn't handle the
                        // return type, so other adapters are tried.
                        if (getRawType(returnType) != b_2.class) {
                            return null;
                        }
                        // For b_2<ApiResponse<LoginData>> this yields ApiResponse<LoginData>, the
                        // type Gson decodes the body into.
                        final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
                        return new CallAdapter<Object, b_2<Object>>() {
                            @Override
                            public Type responseType() {
                                return responseType;
                            }

                            @Override
                            public b_2<Object> adapt(Call<Object> call) {
                                // The call is only wrapped here; b_2.a is what enqueues it.
                                return new b_2<>(call);
                            }
                        };
                    }
                })
                .build();
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
