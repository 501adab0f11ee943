// Stand-in for Google Play services tasks (not served here): a result or an exception that
// arrives once; the listeners are called on the main thread, also those added after it arrived.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Only success and failure listeners are offered; the Play services Task also has getResult,
 * isSuccessful, completion listeners and continuations.
 */
public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        if (complete) dispatch();
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) dispatch();
        return this;
    }

    synchronized void setResult(TResult result) {
        this.result = result;
        complete = true;
        dispatch();
    }

    synchronized void setException(Exception exception) {
        this.exception = exception;
        complete = true;
        dispatch();
    }

    /** Hands every waiting listener to the main thread, each one once. */
    private void dispatch() {
        final TResult value = result;
        final Exception error = exception;
        if (error == null) {
            for (OnSuccessListener<? super TResult> l : successListeners) main.post(() -> l.onSuccess(value));
        } else {
            for (OnFailureListener l : failureListeners) main.post(() -> l.onFailure(error));
        }
        successListeners.clear();
        failureListeners.clear();
    }
}
