// Stand-in for Google Play services' Task (play-services-tasks): only the type is used here.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}
