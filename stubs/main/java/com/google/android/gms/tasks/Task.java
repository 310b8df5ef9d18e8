// Stand-in of Google Play services' Task (the service is not rebuilt): the stand-in's work is done
// when the task is made, so listeners are called at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
