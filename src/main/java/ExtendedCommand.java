/*
 * A Command that also carries key, value and target strings next to the usual label, type and
 * priority. Both public constructors delegate to the private full constructor, and the target-only
 * form leaves key and value null. Callers read the extra strings back through the getters when the
 * command fires.
 */
import javax.microedition.lcdui.Command;

/**
 * Extended form of a Command, which holds a key/value pair and a target.
 */
final class ExtendedCommand extends Command {
    private final String key;
    private final String value;
    private final String target;
    private final Runnable action;

    /**
     * The label comes last here, unlike the Command constructor where it comes first.
     */
    public ExtendedCommand(String key, int commandType, int priority, String target, String value, String name) {
        this(key, commandType, priority, target, value, name, null);
    }

    /**
     * Builds a command that carries only a target, with no key or value.
     */
    public ExtendedCommand(String target, String name, int commandType, int priority) {
        this(null, commandType, priority, target, null, name, null);
    }

    private ExtendedCommand(String key, int commandType, int priority, String target, String value, String name, Runnable action) {
        super(name, commandType, priority);
        this.key = key;
        this.target = target;
        this.value = value;
        this.action = null;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final String getTarget() {
        return target;
    }

    public final Runnable getAction() {
        return action;
    }
}
