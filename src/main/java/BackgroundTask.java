/**
 * This class represents a runnable for tasks that should be executed in the
 * background and report their progress.
 */
class BackgroundTask implements Runnable {
    protected final Browser host;
    private TaskListener listener;

    public BackgroundTask(Browser host) {
        this.host = host;
    }

    /**
     * onStart, execute, onFinish run in that order on the calling thread; any exception from
     * execute or onFinish goes to onError, and without a listener it is swallowed.
     */
    public final void run() {
        try {
            if(listener != null) {
                listener.onStart();
            }
            execute();
            if(listener != null) {
                listener.onFinish();
            }
        } catch(Exception e) {
            if(listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Subclasses put their work here; the default does nothing.
     */
    protected void execute() {
    }

    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }
}
