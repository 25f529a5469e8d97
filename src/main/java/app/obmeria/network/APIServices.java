/*
 * Retrofit interface: a GET to expiration with a username query parameter, decoded into
 * ApiResponse.
 */
package app.obmeria.network;

import app.obmeria.models.ApiResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIServices {
    @GET("expiration")
    Call<ApiResponse> login(@Query("username") String username);
}
