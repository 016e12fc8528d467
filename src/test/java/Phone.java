import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Runs the suite's MIDlets in MicroEmulator's headless mode, the stand-in servers as their proxy. */
final class Phone {
    static PortalServerStub servers;

    /** Starts a MIDlet with the suite's JAD plus the given "key: value" lines, on fresh record stores. */
    static MIDlet start(String midletClass, String... jadLines) throws Exception {
        if (servers == null) {
            servers = new PortalServerStub(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(servers.port()));
        }
        Thread download = AdLoader.downloadThread;
        if (download != null) {
            download.join(); // a previous MIDlet's ad download would fill the new stores
        }
        Path jad = Files.createTempFile("suite", ".jad");
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("src/main/jad/blackjack.jad")));
        lines.addAll(Arrays.asList(jadLines));
        Files.write(jad, lines);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.toString(), midletClass});
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the same MIDlet anew, as a user would, keeping the record stores. */
    static MIDlet restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The current screen, read without creating the MIDlet's Display (MicroEmulator's getDisplay is not thread safe). */
    static Displayable current() {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return access == null ? null : access.getCurrent();
    }

    static <T> T await(String what, Supplier<T> probe) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            pause(20);
        }
        fail("timed out waiting for " + what + " (on screen: " + current() + " of " + MIDletBridge.getCurrentMIDlet() + ")");
        return null;
    }

    /** Waits until the current screen is of the given class. */
    static <T> T screen(Class<T> type) {
        return type.cast(await(type.getSimpleName() + " on screen, have " + current(),
            () -> type.isInstance(current()) ? current() : null));
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a game action's key on the current canvas. */
    static void press(int gameAction) {
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        display().keyReleased(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Presses a key on the game and waits until its thread has handled it. */
    static void key(GameCanvas game, int keyCode) {
        game.keyPressed(keyCode);
        await("key handled", () -> {
            synchronized (game) {
                for (boolean down : game.keyStates) {
                    if (down) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Opens the game's menu and picks the entry that many rows below Resume. */
    static void menu(GameCanvas game, int downs) {
        key(game, Canvas.KEY_STAR);
        for (int i = 0; i < downs; i++) {
            key(game, game.getKeyCode(Canvas.DOWN));
        }
        key(game, game.getKeyCode(Canvas.FIRE));
    }

    static Command command(String label) {
        return await("command " + label + " on " + current(), () -> {
            Displayable d = current();
            for (Object c : d == null ? new Vector<>() : commands(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    return (Command) c;
                }
            }
            return null;
        });
    }

    /** Fires the command with this label on the current screen. */
    static void fire(String label) {
        Command c = command(label);
        display().commandAction(c, current());
    }

    /** Chooses an entry of an implicit list, as FIRE on it does. */
    static void choose(int index) {
        javax.microedition.lcdui.List list = screen(javax.microedition.lcdui.List.class);
        list.setSelectedIndex(index, true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    static Vector<?> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field, to see what a screen shows. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the page the portal shows, "" while another screen is current. */
    static String pageText() {
        StringBuffer text = new StringBuffer();
        if (current() instanceof BrowserCanvas) {
            ((HtmlPage) field(current(), "page")).appendText(text);
        }
        return text.toString();
    }

    /** Waits for start.html, then lets its loading screen's events settle. */
    static void startPage() {
        await("start page", () -> pageText().contains("Press Start Game"));
        pause(100);
    }

    static boolean requested(String part) {
        synchronized (servers) {
            return servers.requests.stream().anyMatch(r -> r.contains(part));
        }
    }

    /** True once the MIDlet has ended and the emulator's launcher has taken over. */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }
}
