// Stand-in for the Gloop library, which can't be had here.
package io.toro.gloop.exception;

/**
 * Raised when a Gloop service can't be run.
 */
public class GloopException extends Exception {

    public GloopException(String message, Throwable cause) {
        super(message, cause);
    }
}
