// Stand-in for Play services' Tasks (com.google.android.gms.tasks): complete tasks made from a result or
// an exception, which is how every stand-in call answers.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
