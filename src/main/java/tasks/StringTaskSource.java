package tasks;

import results.AsyncResult;

/**
 * Supplies an asynchronous result that completes with a String.
 */
public interface StringTaskSource {
    AsyncResult<String> getTask();
}
