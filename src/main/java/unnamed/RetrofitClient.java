/*
 * getClient builds an OkHttp client and a Retrofit on its first call and rebuilds both whenever a
 * different base URL is asked for; otherwise it returns the cached Retrofit. The interceptor runs
 * for every call and also reads the user agent and the clock afresh each time. Response bodies
 * meet the converter factories in the order they were added.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit instance for the server's HTTPS API. Every call carries the headers the Volley
 * requests send (user agent, app token, client timestamp). Bodies declared as JSONObject are read
 * with org.json; other types with Gson. One instance is kept per base URL: a new address (another
 * server after sign-in or failover) builds a new one.
 */
public final class RetrofitClient {

    /**
     * Both fields are read and written only inside the synchronized getClient.
     */
    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    private RetrofitClient() {
    }

    public static synchronized Retrofit getClient(Context context, String baseUrl) {
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            // The interceptor keeps this application context, so a rebuilt client never keeps an
            // activity alive.
            final Context app = context.getApplicationContext();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        // the token is read for each call, so a renewed token is used at once
                        Request request = chain.request().newBuilder()
                                .header("User-Agent", RequestManager.getUserAgent(app))
                                .header("X-frSIP-App-Token", RequestManager.getInstance(app).getAppToken())
                                .header("X-Client-Timestamp", "" + AppSettings.getCurrentTimeMillis() / 1000)
                                .build();
                        // The stamped copy goes out with the clock as whole epoch seconds, millis
                        // divided by 1000: 1700000000999 is sent as "1700000000".
                        return chain.proceed(request);
                    })
                    .build();
            // The JSONObject factory must stay before Gson's, which accepts any type and would
            // otherwise take JSONObject bodies.
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(new JsonObjectConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit;
    }

    /**
     * Reads a JSONObject response body; an empty body gives an empty object. Other types are left
     * to the next factory.
     */
    static final class JsonObjectConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type != JSONObject.class) {
                // Returning null tells Retrofit to ask the next factory, here Gson.
                return null;
            }
            return (Converter<ResponseBody, JSONObject>) body -> {
                try {
                    String text = body.string();
                    // A blank or whitespace-only body becomes {} instead of a parse error.
                    return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException e) {
                    // convert may only throw IOException, so bad JSON reaches the caller as a
                    // failed call.
                    throw new IOException(e);
                } finally {
                    // Runs on success and on failure alike, so the body is always released.
                    body.close();
                }
            };
        }
    }
}
