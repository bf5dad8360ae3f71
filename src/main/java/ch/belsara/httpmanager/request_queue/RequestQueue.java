/*
 * Keeps outgoing HTTP requests in a local database and sends them one at a time, retrying failed
 * ones later. Callers get the shared instance through getInstance and add work with enqueue, which
 * stores the request and then calls sync. sync takes the next stored request through fetchRequest,
 * which only hands one out while the static status is AVAILABLE and a network is up, and marks the
 * queue BUSY. SendRequestTask performs the send; when it completes it removes the row, then
 * broadcasts success, broadcasts final failure or re-enqueues for a retry, and finally frees the
 * queue and calls sync again, so the queue drains request by request.
 */
package ch.belsara.httpmanager.request_queue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import ch.belsara.httpmanager.HTTPManager;
import ch.belsara.httpmanager.Response;

public class RequestQueue
{
    private final static String LOG_TAG = RequestQueue.class.getSimpleName();

    /**
     * Delay before a failed request may be retried: 5 * 60 * 1000 = 300000 milliseconds, five
     * minutes.
     */
    private final static long RETRY_INTERVAL = 5 * 60 * 1000;

    /**
     * BUSY means a request is being fetched or sent, so further sync calls do nothing until it
     * settles.
     */
    private enum Status{AVAILABLE, BUSY};

    private static Context mContext;
    private static RequestQueue mInstance = null;

    private final static Boolean lock = true;

    private static Status mStatus;

    private RequestQueue()
    {
        mStatus = Status.AVAILABLE;
    }

    /**
     * Each call replaces the stored context, even when the instance already exists; the
     * constructor runs only on the first call.
     */
    public static synchronized RequestQueue getInstance(Context context)
    {
        mContext = context;
        if(mInstance == null)
        {
            mInstance = new RequestQueue();
        }

        return mInstance;
    }

    /**
     * Returns the request's id after storing it, or -1 for null; if the queue is idle, the sync
     * call may start sending right away.
     */
    public long enqueue(Request request)
    {
        Log.d(LOG_TAG, "Adding new request to the Queue.");
        if(request != null)
        {
            synchronized (lock) {
                RequestQueueDB db = new RequestQueueDB(mContext);
                db.insert(request);
                db.close();
            }
            sync();
            return request.getId();
        }
        return -1;
    }

    private void remove(Request request)
    {
        if(request != null)
        {
            Log.d(LOG_TAG, "Removing request with id:" + request.getId() + " from the Queue");
            synchronized (lock)
            {
                RequestQueueDB db = new RequestQueueDB(mContext);
                db.delete(request);
                db.close();
            }
        }
    }

    /**
     * Status is checked and set inside one lock so two callers cannot both take a request; returns
     * null when busy, offline or the database has no next request, and in that last case restores
     * AVAILABLE.
     */
    private Request fetchRequest()
    {
        synchronized (lock)
        {
            if(mStatus == Status.AVAILABLE && isConnectedToNetwork())
            {
                mStatus = Status.BUSY;
                RequestQueueDB db = new RequestQueueDB(mContext);
                Request request = db.getNextRequest();
                db.close();

                if (request == null)
                {
                    mStatus = Status.AVAILABLE;
                }
                return request;
            }else{
                return null;
            }
        }
    }

    /**
     * Synchronise the existing requests with the remote server.
     */
    public void sync()
    {
        Request request = fetchRequest();

        if(request != null)
        {
            if(request.getPendingRetryCount() != 0) {
                long nextRetryTime = request.getNextRetryTime();
                // Not due yet: move it to the back of the queue
                if((nextRetryTime != 0) && (nextRetryTime >= System.currentTimeMillis()))
                {
                    // Status must be AVAILABLE again before enqueue, because enqueue calls sync,
                    // and fetchRequest returns nothing while BUSY.
                    remove(request);
                    synchronized (lock){
                        mStatus = Status.AVAILABLE;
                    }
                    enqueue(request);
                }else{
                    // A retry time of 0 or one already passed counts as due.
                    new SendRequestTask(request).execute();
                }
            }else {
                // A pending count of zero means no attempts remain, so the request is dropped
                // unsent.
                remove(request);
                synchronized (lock){
                    mStatus = Status.AVAILABLE;
                }
            }
        }
    }


    private class SendRequestTask extends AsyncTask<Void, Void, Response>
    {
        private Request mRequest;

        public SendRequestTask(Request request)
        {
            mRequest = request;
        }

        @Override
        protected void onPreExecute() {
            mStatus = RequestQueue.Status.BUSY;
        }

        @Override
        protected Response doInBackground(Void... params) {

            Response response = null;

            if(mRequest != null)
            {
                Log.d(LOG_TAG, "Processing request (id: " + mRequest.getId() + ").");

                HTTPManager httpManager = new HTTPManager(mRequest.getUrl());

                // Multipart supports only POST and PUT; plain requests support POST, PUT and GET.
                // Any other method is logged and leaves the response null.
                if(mRequest.isMultipart())
                {
                    switch (mRequest.getMethod())
                    {
                        case POST:
                            response = httpManager.postMultiPart(mRequest.getParts());
                            break;
                        case PUT:
                            response = httpManager.putMultiPart(mRequest.getParts());
                            break;
                        default:
                            Log.e(LOG_TAG, "Unknown method" + mRequest.getMethod());
                    }
                }else {
                    switch (mRequest.getMethod()) {
                        case POST:
                            response = httpManager.post(mRequest.getParamJson());
                            break;
                        case PUT:
                            response = httpManager.put(mRequest.getParamJson());
                            break;
                        case GET:
                            response = httpManager.get(mRequest.getUrlParams());
                            break;
                        default:
                            Log.e(LOG_TAG, "Unknown method" + mRequest.getMethod());
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response response){
            // The row is deleted before the outcome is examined; a retry re-inserts it through
            // enqueue, while a null response drops it with no broadcast.
            remove(mRequest);
            if(response == null) {
                mStatus = RequestQueue.Status.AVAILABLE;
                sync();
                return;
            }
            // Integer division groups codes by hundreds: 200 and 204 give 2 and count as success,
            // 304 gives 3 and counts as failure.
            if(response.getStatusCode()/100 == 2) {
                Log.d(LOG_TAG, "Request success for request (id: " + mRequest.getId() + "). Status code: " + response.getStatusCode());
                Intent intent = new Intent("ch.belsara.httpmanager.send_complete");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("request_id", mRequest.getId());
                intent.putExtra("response_status", response.getStatusCode());
                intent.putExtra("response_body", response.getResponseBody());
                mContext.sendBroadcast(intent);
            }else{
                Log.d(LOG_TAG, "Request failed for request (id: " + mRequest.getId() + "). Status code: " + response.getStatusCode() + ". Response: " + response.getResponseBody());
                // Each failure uses one attempt: with 3 pending, the request is re-queued with 2
                // and a retry time five minutes ahead; with 1 pending, the count reaches 0 and
                // send_failed is broadcast.
                int retryCount = mRequest.getPendingRetryCount()-1;
                if(retryCount > 0) {
                    mRequest.setPendingRetryCount(retryCount);
                    long nextRetryTime = RETRY_INTERVAL + System.currentTimeMillis();
                    mRequest.setNextRetryTime(nextRetryTime);
                    // Status is still BUSY here, so the sync inside enqueue does nothing; the sync
                    // at the end of this method picks up the next request.
                    enqueue(mRequest);
                }else {
                    Log.d(LOG_TAG, "Request failed for request (id: " + mRequest.getId() + "). Status code: " + response.getStatusCode());
                    Intent intent = new Intent("ch.belsara.httpmanager.send_failed");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("request_id", mRequest.getId());
                    intent.putExtra("response_status", response.getStatusCode());
                    intent.putExtra("response_body", response.getResponseBody());
                    mContext.sendBroadcast(intent);
                }
            }
            mStatus = RequestQueue.Status.AVAILABLE;
            sync();
        }
    }


    /**
     * A connecting network also counts as usable; with no active network, requests wait for a
     * later sync.
     */
    private boolean isConnectedToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }
}
