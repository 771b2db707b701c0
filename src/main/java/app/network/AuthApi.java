/*
 * Declares the account calls as Retrofit form posts whose paths resolve under the server's base
 * address; ServiceFactory's call adapter returns each as a b_2, and nothing is sent until its a
 * method runs.
 */
package app.network;

import app.model.ApiResponse;
import app.model.LoginData;
import d.b_2;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The SDK server's account calls. Each sends its values as plain fields and again, encrypted by
 * Crypto, in {@code json}.
 */
public interface AuthApi {
    /**
     * Account and password go as plain fields beside their encrypted copy.
     */
    @FormUrlEncoded
    @POST("mobile/v1/user/login")
    b_2<ApiResponse<LoginData>> login(@Field("app_id") String appId, @Field("account") String account,
                                      @Field("password") String password, @Field("json") String json);

    /**
     * A visitor login names no account; the device_id and uaid fields are what identify the
     * visitor.
     */
    @FormUrlEncoded
    @POST("mobile/v1/user/visitor")
    b_2<ApiResponse<LoginData>> visitorLogin(@Field("app_id") String appId, @Field("device_id") String deviceId,
                                             @Field("uaid") String uaid, @Field("json") String json);

    /**
     * The password is sent twice, as password and confirm_password, together with the device and
     * installation ids.
     */
    @FormUrlEncoded
    @POST("mobile/v1/user/register")
    b_2<ApiResponse<LoginData>> signUp(@Field("app_id") String appId, @Field("account") String account,
                                       @Field("password") String password,
                                       @Field("confirm_password") String confirmPassword,
                                       @Field("email") String email, @Field("device_id") String deviceId,
                                       @Field("uaid") String uaid, @Field("json") String json);

    /**
     * Carries no app_id field, and its reply is typed with Object data, so the reply's data gets
     * no model of its own.
     */
    @FormUrlEncoded
    @POST("mobile/v1/user/forgot_password")
    b_2<ApiResponse<Object>> forgotPassword(@Field("email") String email, @Field("json") String json);

    /**
     * A login with Facebook's or Google's account: provider is "facebook" or "google".
     */
    @FormUrlEncoded
    @POST("mobile/v1/user/{provider}")
    b_2<ApiResponse<LoginData>> providerLogin(@Path("provider") String provider, @Field("app_id") String appId,
                                              @Field("id") String id, @Field("email") String email,
                                              @Field("name") String name, @Field("json") String json);
}
