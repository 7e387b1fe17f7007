package t3.utils.common.tasks;

/**
 * The outcome of work done off the UI thread. The worker reports any error here, then hands the
 * task to the UI thread, where run() shows the outcome.
 */
public abstract class BackgroundTask implements Runnable {

    private Throwable errorCause;
    private String errorMessage;

    public boolean hasFailed() {
        return errorCause != null;
    }

    public Throwable getErrorCause() {
        return errorCause;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Marks the task failed; a later report replaces an earlier one.
     */
    public void reportError(Exception error) {
        errorCause = error;
        errorMessage = error.getMessage();
    }
}
