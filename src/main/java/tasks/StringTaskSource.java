/*
 * Supplies a Play services Task whose result is a String.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public interface StringTaskSource {
    Task<String> getTask();
}
