/*
 * Queues HTTP requests and runs them one at a time through a fresh AsyncHttpClient each. The
 * public entry points build a NetRequest under the lock, append it, and call trySendRequest, which
 * moves the head of the queue into currentRequest and has startRequest begin the GET, POST or file
 * download chosen by its type. Every handler remembers the request that was current when it was
 * built and ignores callbacks once that request is no longer current. On success the body goes to
 * the request's delegate or to Native on the GL view. On failure reportError runs and the whole
 * queue is dropped. closeRequest then clears the slot and starts the next request.
 */
package com.kb.common;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetProcessor {
    private static final String TAG = "NetProcessor";

    /**
     * Created when the class loads; the constructor is package-private, so code outside this
     * package reaches the queue only through this instance.
     */
    public static NetProcessor Instance = new NetProcessor();

    NetProcessor() {

    }

    /**
     * One queued call. type selects the builder in startRequest: -1 GET, -2 image POST, -3
     * download to file, -4 form POST.
     */
    public class NetRequest {
        /**
         * Holds the client that startRequest got from a builder, or null if the builder failed.
         */
        public AsyncHttpClient connection = null;
        /**
         * Taken from ++LastId, so the first request gets 0.
         */
        long id;
        String request = null;
        Header[] postHeaders = null;
        byte[] postData = null;
        int type = 0;
        String file = null;
        /**
         * Handle passed back to Native calls; while it is 0, progress is not forwarded.
         */
        long queryObj = 0;
        /**
         * When set, in-memory results and every error go to it instead of to Native.
         */
        INetProcessorDelegate delegate = null;
        /**
         * Filled by the in-memory handler's onSuccess just before the delegate or Native gets the
         * request.
         */
        byte[] responseData = null;
        int responseLength = 0;
        boolean allowProxy = false;

        NetRequest() {}
    }

    /**
     * Starts at -1, so the first id is 0. It is only incremented inside createNetRequest, which
     * every caller runs while holding the lock.
     */
    long LastId = -1;
    /**
     * FIFO queue of waiting requests; the head is index 0 and new requests are appended.
     */
    List<NetRequest> requests = new ArrayList<NetRequest>();
    /**
     * Guards the requests list and the taking of currentRequest; currentRequest is cleared and
     * read without it.
     */
    Lock lock = new ReentrantLock();

    /**
     * volatile because handlers on other threads read and clear it without the lock.
     */
    volatile NetRequest currentRequest = null;

    /**
     * Drops every waiting request, then clears the current slot and tries the queue again, which
     * is now empty. The in-flight HTTP call is not cancelled; its handler can still fire later,
     * finds its own request no longer current, and does nothing.
     */
    public void clearRequests() {
        lock.lock();
        try {
            requests.clear();
        } finally {
            lock.unlock();
        }
        closeRequest();
    }

    /**
     * A new client per request keeps addHeader defaults from one request out of the next; the
     * arguments are the HTTP and HTTPS ports.
     */
    private AsyncHttpClient getClient() {
        return new AsyncHttpClient(80, 443);
    }

    /**
     * Handler for in-memory responses (types -1, -2, -4). It is made while its request is
     * current, and each callback acts only while that request is still current.
     */
    private ResponseHandlerInterface getAsyncHandler() {
        // Only startRequest calls the builders, after trySendRequest has made the request current.
        // The handler compares against this reference by identity.
        final NetRequest owner = currentRequest;
        return new AsyncHttpResponseHandler(true) {
            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {
                if (currentRequest == null || currentRequest != owner) return;
                if (currentRequest.queryObj != 0) {
                    // Copied into a final so the GL-thread task still has this request after
                    // currentRequest has moved on.
                    final NetRequest request = currentRequest;
                    if (Backgammon.mGLView != null) {
                        Backgammon.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (request != null)
                                    Native.ProgressData(NativeManager.Instance, request.queryObj, (int)bytesWritten, (int)totalSize);
                            }
                        });
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e(TAG, "Success statusCode" + statusCode);
                if (currentRequest == null || currentRequest != owner) return;
                currentRequest.responseData = responseBody;
                // A null body is reported with length 0.
                currentRequest.responseLength = responseBody != null ? responseBody.length : 0;
                // The delegate runs on the handler's thread, and closeRequest waits for it to
                // return, so the next request starts only afterwards.
                if (currentRequest.delegate != null) {
                    currentRequest.delegate.requestComplete(currentRequest);
                } else {
                    if (Backgammon.mGLView != null) {
                        // Read into finals before closeRequest at the end clears currentRequest
                        // and may already start the next request.
                        final int byteLength = currentRequest.responseLength;
                        final byte[] bytes = currentRequest.responseData;
                        final long queryObj = currentRequest.queryObj;
                        Backgammon.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Native.RecieveData(NativeManager.Instance, bytes, byteLength, queryObj);
                            }
                        });
                    }
                }
                closeRequest();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, "Connection failed!. Error - " + error.getLocalizedMessage());

                if (currentRequest == null || currentRequest != owner) return;
                // Uses owner, which was just checked to equal currentRequest.
                reportError(owner, statusCode);
                // A failure discards the whole queue, not just this request; each dropped request
                // reports its own error.
                failRequests(statusCode);
            }
        };
    }

    /**
     * Handler that streams the body into path. It returns null if the file cannot be created;
     * client.get then refuses the null handler and the request fails to start.
     */
    FileAsyncHttpResponseHandler getFileAsyncHandler(String path) {
        // Same capture as in getAsyncHandler.
        final NetRequest owner = currentRequest;
        File out = new File(path);
        try {
            // createNewFile returns false without throwing when the file already exists, so an
            // existing path still gets a handler. Only a thrown exception, such as a missing
            // parent directory, leads to null.
            out.createNewFile();
        } catch (Throwable e) {
            return null;
        }

        return new FileAsyncHttpResponseHandler(out, false, false, true) {
            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {
                if (currentRequest == null || currentRequest != owner) return;
                if (currentRequest.queryObj != 0) {
                    final NetRequest request = currentRequest;
                    if (Backgammon.mGLView != null) {
                        Backgammon.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (request != null)
                                    Native.ProgressData(NativeManager.Instance, request.queryObj, (int) bytesWritten, (int) totalSize);
                            }
                        });
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (currentRequest == null || currentRequest != owner) return;
                // An empty downloaded file sends RecieveError instead of RecieveData; the queue
                // still moves on.
                if (file.length() != 0) {
                    if (Backgammon.mGLView != null) {
                        // Native gets null bytes and length 0 here; the data stays in the
                        // downloaded file.
                        final long queryObj = currentRequest.queryObj;
                        Backgammon.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Native.RecieveData(NativeManager.Instance, null, 0, queryObj);
                            }
                        });
                    }
                } else {
                    reportError(owner, statusCode);
                }

                closeRequest();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                if (currentRequest == null || currentRequest != owner) return;
                try
                {
                    // Removes the partial file; any exception is swallowed so the error is still
                    // reported.
                    file.delete();
                }catch (Throwable e)
                {

                }
                reportError(owner, statusCode);
                failRequests(statusCode);
            }
        };
    }

    /**
     * Each builder returns null if the library rejects the URL. That null becomes
     * request.connection; no handler then runs, so trySendRequest fails the request itself.
     */
    AsyncHttpClient getConnectionForFileRequest(String url, String path) {
        AsyncHttpClient client = getClient();
        try {
            // This GET passes no context and no headers; postHeaders are not used for downloads.
            client.get(url, getFileAsyncHandler(path));
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        }
        return client;
    }

    AsyncHttpClient getConnectionForRequest(String url, Header[] headers) {
        AsyncHttpClient client = getClient();
        try {

            // Headers are optional. Each becomes a default header of this client only, which is
            // fine because the client is not reused.
            if (headers != null) {
                for (int i = 0; i < headers.length; i++) {
                    client.addHeader(headers[i].getName(), headers[i].getValue());
                }
            }

            client.get(Utils.context, url, getAsyncHandler());
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        }
        return client;
    }

    AsyncHttpClient getConnectionForPostImageRequest(String url, byte[] data) {
        AsyncHttpClient client = getClient();
        try {
            ByteArrayEntity entity = new ByteArrayEntity(data);
            client.post(Utils.context, url, entity, "image/jpg", getAsyncHandler());
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        }

        return client;
    }

    AsyncHttpClient getConnectionForPostRequest(String url, Header[] headers, byte[] data) {
        AsyncHttpClient client = getClient();
        try {
            ByteArrayEntity entity = new ByteArrayEntity(data);
            // Here the headers go with the call itself instead of being set as client defaults.
            client.post(Utils.context, url, headers, entity, "multipart/form-data", getAsyncHandler());
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        }

        return client;
    }

    /**
     * Does not lock by itself; each caller already holds the lock, which keeps ++LastId and the
     * append together.
     */
    NetRequest createNetRequest(String r, int type) {
        NetRequest request = new NetRequest();
        request.id = ++LastId;
        request.request = r;
        request.type = type;
        return request;
    }

    void trySendRequest() {
        // Sends only when nothing is in flight. The check is made again under the lock, where the
        // request is taken and made current, and the recursion retries only if no request became
        // current.
        if (currentRequest == null && requests.size() > 0) {
            NetRequest req = null;
            lock.lock();
            try
            {
                if (currentRequest == null && requests.size() > 0) {
                    req = requests.get(0);
                    // Taking from index 0 keeps requests in arrival order.
                    requests.remove(0);
                    currentRequest = req;
                }
            } finally {
                lock.unlock();
            }
            if (req != null)
            {
                // currentRequest is set before startRequest, so a handler that fires at once
                // finds its request. One that could not start fails like a failed call.
                startRequest(req);
                if (req.connection == null) {
                    reportError(req, 0);
                    failRequests(0);
                }
            }
            if (currentRequest == null && requests.size() > 0)
                trySendRequest();
        }
    }

    /**
     * A type outside -1 to -4 leaves connection null. trySendRequest then reports status 0 and
     * drops the queue, just as if the builder had failed.
     */
    void startRequest(NetRequest request) {
        if (request.type == -1) {
            request.connection = getConnectionForRequest(request.request, request.postHeaders);
        } else if (request.type == -2) {
            request.connection = getConnectionForPostImageRequest(request.request, request.postData);
        } else if (request.type == -3) {
            request.connection = getConnectionForFileRequest(request.request, request.file);
        } else if (request.type == -4) {
            request.connection = getConnectionForPostRequest(request.request, request.postHeaders, request.postData);
        }
    }

    /**
     * Queues a -3 download of url into path; the handler is built only when the request starts.
     */
    public void getFile(String url, String path, long queryObj, boolean allowProxy) {
        lock.lock();
        try {
            NetRequest request = createNetRequest(url, -3);
            request.file = path;
            request.queryObj = queryObj;
            request.allowProxy = allowProxy;
            requests.add(request);
        } finally {
            lock.unlock();
        }
        // requests.size() is read after unlocking, so the count is only approximate and is used
        // just for the log.
        Log.e(TAG, "NetProcessor: get file - " + url + " count: " + requests.size());
        trySendRequest();
    }

    public void sendUrl(String url, long queryObj, boolean allowProxy) {
        lock.lock();
        try {
            NetRequest request = createNetRequest(url, -1);
            request.queryObj = queryObj;
            request.allowProxy = allowProxy;
            requests.add(request);
        } finally {
            lock.unlock();
        }
        Log.e(TAG, "NetProcessor: send url - " + url + " count: " + requests.size());
        trySendRequest();
    }

    /**
     * GET whose result goes to the delegate. queryObj stays 0, so progress is not forwarded, and
     * the headers are added to the client.
     */
    public void sendUrlWithDelegate(String url, Header[] headers, String file, INetProcessorDelegate delegate) {
        lock.lock();
        try {
            NetRequest request = createNetRequest(url, -1);
            request.postHeaders = headers;
            request.delegate = delegate;
            request.file = file;
            requests.add(request);
        } finally {
            lock.unlock();
        }
        // Logs only the part of the URL before the first '?', leaving the query string out.
        Log.e(TAG, "NetProcessor: send url - " + url.split("\\?")[0] + " count: " + requests.size());
        trySendRequest();
    }

    /**
     * Queues a -2 POST of data sent as image/jpg, with no headers.
     */
    public void postUrl(String url, byte[] data, long queryObj, boolean allowProxy) {
        lock.lock();
        try {
            NetRequest request = createNetRequest(url, -2);
            request.postData = data;
            request.queryObj = queryObj;
            request.allowProxy = allowProxy;
            requests.add(request);
        } finally {
            lock.unlock();
        }

        Log.e(TAG, "NetProcessor: post url - " + url + " count: " + requests.size());
        trySendRequest();
    }

    /**
     * Queues a -4 POST of data as multipart/form-data with the given headers; the result goes to
     * the delegate.
     */
    public void postUrlWithDelegate(String url, Header[] headers, byte[] data, String file, INetProcessorDelegate delegate) {
        lock.lock();
        try {
            NetRequest request = createNetRequest(url, -4);
            request.postHeaders = headers;
            request.postData = data;
            request.delegate = delegate;
            request.file = file;
            requests.add(request);
        } finally {
            lock.unlock();
        }
        Log.e(TAG, "NetProcessor: post url - " + url + " count: " + requests.size());
        trySendRequest();
    }

    /**
     * Reports a failed request: to its delegate, or to native code on the GL thread.
     */
    void reportError(final NetRequest request, int statusCode) {
        // The delegate is called at once on the calling thread; without a delegate, the error is
        // queued to the GL view only if that view exists.
        if (request.delegate != null) {
            request.delegate.requestFailed(request, statusCode);
        } else if (Backgammon.mGLView != null) {
            Backgammon.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.RecieveError(NativeManager.Instance, request.queryObj);
                }
            });
        }
    }

    /**
     * After a failure: drops every waiting request with its own error, then clears the current
     * slot and tries the queue again.
     */
    void failRequests(int statusCode) {
        List<NetRequest> dropped;
        lock.lock();
        try {
            // Copies the queue and clears it under the lock, then reports outside it. Requests a
            // delegate adds from requestFailed land in the empty queue and are started by
            // closeRequest.
            dropped = new ArrayList<NetRequest>(requests);
            requests.clear();
        } finally {
            lock.unlock();
        }
        for (NetRequest request : dropped)
            reportError(request, statusCode);
        closeRequest();
    }

    /**
     * Ends with trySendRequest, so the queue moves on after each request.
     */
    void closeRequest() {
        // Must be cleared first, because trySendRequest starts nothing while a request is current.
        currentRequest = null;

        trySendRequest();
    }

    /**
     * Both callbacks run on whichever thread called the handler or reportError, not on the GL
     * view.
     */
    public interface INetProcessorDelegate {
        public void requestComplete(NetRequest request);
        public void requestFailed(NetRequest request, int statusCode);
    }
}
