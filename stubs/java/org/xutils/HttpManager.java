/*
 * Small working replacement for the xUtils members this app calls (xUtils is not served): the
 * multipart upload is really posted, through OkHttp. The README names it.
 */
package org.xutils;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts on a background thread and calls back on the main thread, the result being the response
 * body as a String; a non-2xx answer is an error.
 */
public final class HttpManager {

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> Callback.Cancelable post(RequestParams params, final Callback.CommonCallback<T> callback) {
        final Call call = client.newCall(new Request.Builder().url(params.url()).post(params.body()).build());
        if (callback instanceof Callback.ProgressCallback) {
            ((Callback.ProgressCallback<T>) callback).onStarted();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = call.execute()) {
                    final String body = response.body().string();
                    final int code = response.code();
                    deliver(callback, response.isSuccessful() ? (Object) body
                            : new IOException("HTTP " + code + " " + body));
                } catch (IOException e) {
                    deliver(callback, call.isCanceled() ? new Callback.CancelledException(e.getMessage()) : e);
                }
            }
        }).start();
        return new Callback.Cancelable() {
            @Override
            public void cancel() {
                call.cancel();
            }

            @Override
            public boolean isCancelled() {
                return call.isCanceled();
            }
        };
    }

    private <T> void deliver(final Callback.CommonCallback<T> callback, final Object outcome) {
        mainHandler.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (outcome instanceof Callback.CancelledException) {
                    callback.onCancelled((Callback.CancelledException) outcome);
                } else if (outcome instanceof Throwable) {
                    callback.onError((Throwable) outcome, false);
                } else {
                    callback.onSuccess((T) outcome);
                }
                callback.onFinished();
            }
        });
    }
}
