/*
 * Plays one MIDI resource through the Mobile Media API, keeping at most one Player. loadMidi stops
 * and closes any previous player before creating and realizing the new one, and playLooped starts
 * it repeating indefinitely. stop and playLooped do nothing when no player is loaded, and media
 * errors in them are ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
{
    private Player player;
    
    public MidiPlayer() {
        this.player = null;
    }
    
    public final boolean loadMidi(final String s) {
        try {
            this.stop();
            this.destroy();
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(s), "audio/midi");
            if (this.player != null) {
                this.player.realize();
            }
            return true;
        }
        catch (Exception ex) {
            // On failure any partly created player is closed and cleared, so later calls do
            // nothing, and false is returned.
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            return false;
        }
    }
    
    public final void destroy() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
    
    public final void stop() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
        }
        catch (MediaException ex) {}
    }
    
    public final void playLooped(final boolean b) {
        try {
            if (this.player == null) {
                return;
            }
            // A loop count of -1 makes the player repeat indefinitely.
            this.player.setLoopCount(-1);
            this.player.start();
        }
        catch (MediaException ex) {}
    }
}
