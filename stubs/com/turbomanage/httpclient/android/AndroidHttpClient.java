package com.turbomanage.httpclient.android;

import android.content.Context;
import android.os.AsyncTask;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

import java.net.SocketTimeoutException;

// Stand-in for the Android flavour of basic-http-client: the library's async client, each request run
// on an AsyncTask (background thread) and its callback delivered on the main thread.
public class AndroidHttpClient extends AsyncHttpClient {

    private static final AsyncRequestExecutorFactory EXECUTORS = new AsyncRequestExecutorFactory() {
        @Override
        public AsyncRequestExecutor getAsyncRequestExecutor(AsyncHttpClient client, AsyncCallback callback) {
            return new RequestTask(client, callback);
        }
    };

    public AndroidHttpClient(Context context, String baseUrl) {
        super(EXECUTORS, baseUrl);
    }

    private static class RequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> implements AsyncRequestExecutor {
        private final AsyncHttpClient client;
        private final AsyncCallback callback;
        private Exception error;

        RequestTask(AsyncHttpClient client, AsyncCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        @Override
        public void execute(HttpRequest request) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }

        @Override
        protected HttpResponse doInBackground(HttpRequest... requests) {
            try {
                HttpResponse response = client.tryMany(requests[0]);
                if (response == null) {
                    // every try timed out
                    error = new HttpRequestException(new SocketTimeoutException("No answer from " + requests[0].getPath()), null);
                }
                return response;
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            if (callback == null) {
                return;
            }
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onComplete(response);
            }
        }
    }
}
