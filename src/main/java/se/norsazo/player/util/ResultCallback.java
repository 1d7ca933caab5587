package se.norsazo.player.util;

/**
 * Receives the result of an asynchronous task.
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
