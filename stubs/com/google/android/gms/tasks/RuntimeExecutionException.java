// Stand-in for Play services' RuntimeExecutionException (com.google.android.gms.tasks): thrown by
// Task.getResult() for a task that failed, with the task's exception as its cause.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
