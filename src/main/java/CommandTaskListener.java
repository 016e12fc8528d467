import javax.microedition.lcdui.Command;

/**
 * This task listener adds a preconfigured command after a successful task
 * execution.
 */
final class CommandTaskListener implements TaskListener {
    private final Browser host;
    private final Command command;

    public CommandTaskListener(Browser host, Command command) {
        this.host = host;
        this.command = command;
    }

         /**
          * Nothing is needed before the task runs.
          */
         public final void onStart() {
           }

    /**
     * The command appears only after the task has ended without an exception.
     */
    public final void onFinish() {
        host.addCommand(command);
    }

    public final void onError(Exception exception) {
        // A failure reaches the host's error handling and the command is not added.
        host.handleError(exception);
    }
}
