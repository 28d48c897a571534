/*
 * Base for AsyncTasks that work with a callback holding a JSONObject: the background result is
 * cast to String in onPostExecute and passed to deliverResult, which the subclasses here extend
 * before calling through.
 */
package app.json;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

abstract public class JsonAsyncTask extends AsyncTask {
    public interface ResultListener {
        public void onResult(JsonAsyncTask task);
    }
    public interface JsonCallback {
        public JSONObject getJson();
        public void setJson(JSONObject json);
    }

    protected final JsonCallback callback;
    private ResultListener listener;

    public JsonAsyncTask(JsonAsyncTask.JsonCallback callback) {
        this.callback = callback;
    }

    public void setListener(JsonAsyncTask.ResultListener l) {
        listener = l;
    }

    protected void deliverResult(String value) {
        // The listener gets the task itself, not the value; with no listener nothing happens.
        if (listener != null) listener.onResult(this);
    }

    public void executeOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    @Override
    protected void onPostExecute(Object value) {
        deliverResult((String)value);
    }
}
