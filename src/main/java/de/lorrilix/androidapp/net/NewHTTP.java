package de.lorrilix.androidapp.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.interfaces.AsyncResponse;

/**
 * One HTTP request, run off the main thread. The delegate is called exactly once per request, on
 * the main thread, with the body ("" when there is none, also on a network failure), the call id
 * and the current page.
 */
public class NewHTTP {

    public static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

    // Shared so that all requests use one connection pool and dispatcher.
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int callId = 0;
    private AsyncResponse delegate;
    private RequestBody postBody;
    private String user;
    private String password;
    private int currentPage = 0;

    public NewHTTP(Context context) {
        this.context = context;
    }

    public NewHTTP setCallId(int callId) {
        this.callId = callId;
        return this;
    }

    public NewHTTP setDelegate(AsyncResponse delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * Sends the request as a POST with this body.
     */
    public NewHTTP withPostBody(RequestBody postBody) {
        this.postBody = postBody;
        return this;
    }

    /**
     * Sends HTTP Basic with this name and password instead of the stored login.
     */
    public NewHTTP setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
        return this;
    }

    public NewHTTP setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        return this;
    }

    public void getAsync(String url) {
        OkHttpClient requestClient = client.clone();
        if (user == null) {
            // While logged in, every request identifies the user with the stored name and hashed
            // password.
            SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(Constants.USER_LOGGED_IN, false)) {
                user = prefs.getString(Constants.USER_USERNAME, "");
                password = prefs.getString(Constants.USER_HASHED_PASSWORD, "");
            }
        }
        if (user != null) {
            requestClient.interceptors().add(new BasicAuthInterceptor(user, password));
        }

        Request.Builder builder = new Request.Builder().url(url);
        if (postBody != null) {
            builder.post(postBody);
        }

        requestClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliver("");
            }

            @Override
            public void onResponse(Response response) {
                // Non-2xx bodies are passed on as they are; callers parse their error codes.
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    body = "";
                }
                deliver(body);
            }
        });
    }

    private void deliver(final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.processFinish(body, callId, currentPage);
                }
            }
        });
    }
}
