/*
 * Builds one Retrofit client for a base URL, with Gson decoding and callbacks posted to the main
 * looper, and exposes the APIServices proxy. getInstance creates the instance only on the first
 * call; later calls return it unchanged even when given a different URL, so the first URL fixes
 * the base address.
 */
package app.obmeria.network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    public static RestClient restClient = null;
    public static APIServices apiServices;

    public RestClient(String url) {

        OkHttpClient okHttpClient = new OkHttpClient();
        // Callbacks run on the main thread, where they may touch views, as on a phone.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Retrofit.Builder builder = new Retrofit.Builder();
        Retrofit retrofit = builder
                .client(okHttpClient)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .build();

        // apiServices is static, so each new RestClient, including one built directly through this
        // public constructor, replaces the proxy every holder sees.
        apiServices = retrofit.create(APIServices.class);
    }


    public static RestClient getInstance(String url) {
        if (restClient == null) {
            restClient = new RestClient(url);
        }
        return restClient;
    }


    public APIServices getApiServices() {
        return apiServices;
    }


}
