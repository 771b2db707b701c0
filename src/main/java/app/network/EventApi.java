/*
 * Posts a game event's fields as a form, together with the same fields encrypted in json.
 */
package app.network;

import java.util.Map;

import app.model.ApiResponse;
import d.b_2;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The SDK server's event reports (MFSdk).
 */
public interface EventApi {
    @FormUrlEncoded
    @POST("mobile/v1/event")
    b_2<ApiResponse<Object>> report(@FieldMap Map<String, String> fields, @Field("json") String json);
}
