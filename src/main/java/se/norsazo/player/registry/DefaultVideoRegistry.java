/*
 * Fetches video metadata by id over HTTP and hands the parsed Video to a caller's Result callback.
 * Each lookup or preload wraps a FetchVideoTask. A pool thread, or a new thread, runs that task
 * only to build the request and enqueue it on the shared OkHttp client. The response then arrives
 * on OkHttp's callback thread, where Gson turns the JSON body into a Video. The base URL and
 * User-Agent are set at construction and used by every task.
 */
package se.norsazo.player.registry;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

import se.norsazo.player.model.Video;
import se.norsazo.player.util.HttpClient;

public class DefaultVideoRegistry implements VideoRegistry {

    /**
     * Request URLs are formed as base plus videoId with no separator added, so any base URL passed
     * in must end with a slash as these two do.
     */
    public static final String LEGACY_BASE_URL = "https://api.mediaco.example/videoplayer-api/video/";
    public static final String DEFAULT_BASE_URL = "https://api.mediaco.example/video/";

    private static final String TAG = "DefaultVideoRegistry";

    private final Gson gson = new Gson();

    private final ThreadPoolExecutor mPool;
    private OkHttpClient httpClient;


    private String baseUrl = LEGACY_BASE_URL;
    private String userAgent = "";

    /**
     * Runs the Context constructor first, then replaces the default legacy base URL with the given
     * one.
     */
    public DefaultVideoRegistry(String url, Context context) {
        this( context );
        baseUrl = url;
    }

    @SuppressLint("DefaultLocale")
    public DefaultVideoRegistry(Context context) {
        httpClient = HttpClient.instance(context);
        // The SynchronousQueue holds no tasks: a submission goes straight to a thread, growing
        // from 5 up to 100 threads, and idle threads above 5 end after one minute.
        mPool = new ThreadPoolExecutor(5, 100, 1, TimeUnit.MINUTES, new SynchronousQueue<>());
        try {
            // The User-Agent is the player version followed by the platform's http.agent property;
            // if formatting fails, a fixed string without that property is used.
            userAgent = String.format( "player/%s.%d %s", "6.0.0.612", 1, System.getProperty( "http.agent" ));
        } catch ( Exception e) {
            userAgent = String.format( "mediaco player/%s.%d", "6.0.0.612", 1 );
        }
    }

    @Override
    public void lookup(String videoId, Result result) {
        // A null id is dropped silently, so the result never hears back.
        if (videoId != null) {
            submitTask(new FetchVideoTask(videoId, userAgent, result));
        }
    }

    @Override
    public void preload(String videoId) {
        // No Result is given, so the response is fetched and then discarded by the null checks in
        // the callback.
        submitTask(new FetchVideoTask(videoId, userAgent, null));
    }

    private void submitTask(Runnable fetchVideoTask) {
        // With all 100 pool threads busy, the pool would reject a submission, so a plain thread is
        // started instead; the same happens after shutdown.
        if (mPool.isShutdown() || mPool.getActiveCount() == mPool.getMaximumPoolSize()) {
            new Thread(fetchVideoTask).start();
        } else {
            mPool.submit(fetchVideoTask);
        }
    }

    private class FetchVideoTask implements Runnable {
        private final String videoId;
        private final Result result;
        private String userAgent = "";

        public FetchVideoTask(String videoId, String userAgent, Result result) {
            this.videoId = videoId;
            this.result = result;
            this.userAgent = userAgent;
        }

        @Override
        public void run() {
            Request request = new Request.Builder()
                    .addHeader( "User-Agent", userAgent )
                    .url( baseUrl + videoId).build();
            // enqueue returns at once, so the pool thread is freed before the response arrives.
            httpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (result != null) {
                                result.onError(new VideoLookupException(e, videoId));
                            }
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            try {
                                if (result != null) {
                                    // Non-2xx codes become a VideoLookupException naming the id
                                    // and code; parsing failures thrown here are caught below and
                                    // reported the same way.
                                    if (response.isSuccessful()) {
                                        String json = response.body().string();
                                        Video video = deserialize(json);
                                        result.onResult(video);
                                    } else {
                                        result.onError(new VideoLookupException(
                                                "Lookup of video:" + videoId + " resulted in http response code:" + response.code(), videoId));
                                    }
                                }
                            } catch (Exception e) {
                                if (result != null) {
                                    result.onError(new VideoLookupException(e, videoId));
                                }
                            } finally {
                                try {
                                    response.body().close();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    });
        }

    }

    private Video deserialize(String json) throws JSONException {
        return gson.fromJson(json, Video.class);
    }
}
