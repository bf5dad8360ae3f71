/*
 * Serializable description of a queued HTTP call: method, URL, optional JSON body, query
 * parameters or multipart parts, plus retry bookkeeping. RequestQueueDB stores it as a
 * Java-serialised blob and assigns its id.
 */
package ch.belsara.httpmanager.request_queue;

import java.io.Serializable;
import java.util.HashMap;

import ch.belsara.httpmanager.Method;

public class Request implements Serializable
{
    /**
     * Stays 0 until RequestQueueDB.insert sets it; insert treats an id above 0 as a row id to
     * keep.
     */
    private long mId;
    private final Method mMethod;
    private final String mUrl;
    private String mParamJson;
    /**
     * These fields are declared as HashMap rather than Map so that their declared types are
     * Serializable.
     */
    private HashMap<String, String> mUrlParams;
    /**
     * A File value serialises its path, not the file's content.
     */
    private HashMap<String, Object> mParts;
    private int mPendingRetryCount;
    /**
     * Epoch milliseconds; getNextRequest picks only rows whose stored time is before now, so the
     * default 0 is due at once.
     */
    private long mNextRetryTime;

    public Request(Method method, String url, int pendingRetryCount)
    {
        mMethod = method;
        mUrl = url;
        mPendingRetryCount = pendingRetryCount;
    }

    public long getId()
    {
        return mId;
    }

    /**
     * Package-private, so only classes in the queue package can assign ids.
     */
    void setId(long id)
    {
        mId = id;
    }

    public Method getMethod()
    {
        return mMethod;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public String getParamJson()
    {
        return mParamJson;
    }

    public void setParamJson(String paramJson)
    {
        mParamJson = paramJson;
    }

    public HashMap<String, String> getUrlParams()
    {
        return mUrlParams;
    }

    public void setUrlParams(HashMap<String, String> urlParams)
    {
        mUrlParams = urlParams;
    }

    public boolean isMultipart()
    {
        return mParts != null;
    }

    public HashMap<String, Object> getParts()
    {
        return mParts;
    }

    public void setParts(HashMap<String, Object> parts)
    {
        mParts = parts;
    }

    public int getPendingRetryCount()
    {
        return mPendingRetryCount;
    }

    public void setPendingRetryCount(int pendingRetryCount)
    {
        mPendingRetryCount = pendingRetryCount;
    }

    public long getNextRetryTime()
    {
        return mNextRetryTime;
    }

    public void setNextRetryTime(long nextRetryTime)
    {
        mNextRetryTime = nextRetryTime;
    }
}
