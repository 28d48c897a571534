/*
 * Clears the callback's JSON object in the background and returns null, so delivery passes no
 * value on.
 */
package app.json;

public class SimpleJsonTask extends JsonAsyncTask {

    public SimpleJsonTask(JsonAsyncTask.JsonCallback callback) {
        super(callback);
    }

    protected String runInBackground(Object... args) {
        callback.setJson(null);
        return null;
    }

    @Override
    protected Object doInBackground(Object args[]) {
        return runInBackground(args);
    }
}
