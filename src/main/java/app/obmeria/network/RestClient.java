package app.obmeria.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily built singleton around one Retrofit client, with the services held in a static field.
 */
public class RestClient {

    public static RestClient restClient = null;
    public static APIServices apiServices;

    public RestClient(String url) {

        OkHttpClient okHttpClient = new OkHttpClient();

        Retrofit.Builder builder = new Retrofit.Builder();
        Retrofit retrofit = builder
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .build();

        // Static, so creating a second RestClient replaces the services every instance returns.
        apiServices = retrofit.create(APIServices.class);
    }


    /**
     * The url is used only on the first call; later calls return the existing client and ignore
     * their argument.
     */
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
