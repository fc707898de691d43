/*
 * Plays MIDI tracks on a background thread, holding every track's bytes in memory. loadAll reads
 * 57 byte arrays once, queueTrack records a requested index in a volatile pending slot, and run
 * polls that slot, closes the active Player and builds, realizes and starts a new one from the
 * stored bytes. All state is static; the class lock guards the hand-off from pending to current.
 * loadAll must have filled midiData before queueTrack is called, since it indexes that array
 * directly. stop ends the polling loop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable
{
    /**
     * -1 means nothing is queued; callers write it and the playback thread clears it.
     */
    public static volatile int pendingTrack;
    public static int currentTrack;
    public static Player player;
    public static byte[][] midiData;
    public static boolean running;

    public static void loadAll() {
        System.gc();
        GameCore.loadChunks("/s", false);
        try {
            // Tracks are read only on the first call; later calls open and close the chunk source
            // without reading.
            if (MidiPlayer.midiData == null) {
                MidiPlayer.midiData = new byte[57][];
                for (int i = 0; i < 57; ++i) {
                    MidiPlayer.midiData[i] = GameCore.readChunk(i, false);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCore.closeChunks();
        System.gc();
    }

    public static void reset() {
        MidiPlayer.pendingTrack = -1;
        MidiPlayer.currentTrack = -1;
        MidiPlayer.player = null;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static synchronized void queueTrack(int track) {
        // tracks 36 and 37 play the data of other tracks
        switch (track) {
            case 36: {
                track = 4;
                break;
            }
            case 37: {
                track = 43;
                break;
            }
        }
        // A track with no data is ignored and any earlier pending request stays. An index outside
        // 0 to 56 throws.
        if (MidiPlayer.midiData[track] == null) {
            return;
        }
        MidiPlayer.pendingTrack = track;
    }

    private static void closePlayer() {
        try {
            // A started player is stopped and a prefetched one deallocated before closing. If any
            // step throws, player stays non-null.
            if (Player.STARTED == MidiPlayer.player.getState()) {
                MidiPlayer.player.stop();
            }
            else if (Player.PREFETCHED == MidiPlayer.player.getState()) {
                MidiPlayer.player.deallocate();
            }
            MidiPlayer.player.close();
            MidiPlayer.player = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stopCurrent() {
        try {
            if (MidiPlayer.currentTrack != -1 && MidiPlayer.player != null) {
                closePlayer();
                MidiPlayer.currentTrack = -1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void run() {
        MidiPlayer.running = true;
        // Spins with Thread.yield until a track is queued; clearing running ends the loop after
        // the current pass.
        while (MidiPlayer.running) {
            if (MidiPlayer.pendingTrack != -1) {
                try {
                    if (MidiPlayer.currentTrack != -1 && MidiPlayer.player != null) {
                        closePlayer();
                    }
                    // Taken under the class lock, so a track queued meanwhile is not cleared.
                    synchronized (MidiPlayer.class) {
                        MidiPlayer.currentTrack = MidiPlayer.pendingTrack;
                        MidiPlayer.pendingTrack = -1;
                    }
                    if (MidiPlayer.midiData[MidiPlayer.currentTrack] != null) {
                        MidiPlayer.player = Manager.createPlayer(new ByteArrayInputStream(MidiPlayer.midiData[MidiPlayer.currentTrack]), "audio/midi");
                        MidiPlayer.player.realize();
                        MidiPlayer.player.start();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                Thread.yield();
            }
        }
    }

    static {
        // Both start at -1, so run plays nothing until a track is queued.
        MidiPlayer.pendingTrack = -1;
        MidiPlayer.currentTrack = -1;
    }

    public static void stop() {
        MidiPlayer.running = false;
    }
}
