// Stand-in for Firebase Storage's task (not served): wraps the finished task of an upload.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public class StorageTask<T> {

    private final Task<T> task;

    StorageTask(Task<T> task) {
        this.task = task;
    }

    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }
}
