/**
 * This interface describes the methods for a class to listen to a runnable on
 * execution time and presence of an exception after execution.
 */
interface TaskListener {
    /**
     * Called before execution begins, then onFinish on success or onError on an exception.
     */
    void onStart();

    void onFinish();

    void onError(Exception e);
}
