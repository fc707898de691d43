import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {

    public static boolean running;

    public static volatile int pendingTrack = -1;

    public static int currentTrack = -1;

    public static Player players [];

    public static String [] mimeTypes = {"", "audio/x-wav", "audio/midi"};

    /**
     * Which build's track set loadPlayers keeps (2 keeps track 33, 1 leaves out its own set, any
     * other value leaves out track 7).
     */
    public static int variant;

    /**
     * GameCore.playSound's priority per sound id 0 to 30: a request is dropped while a sound with
     * a lower value plays. The music and jingles (ids 0 to 7) give way to effects (3); id 8, the
     * most frequent effect, gives way to everything, except on every sixth request (sound8Requests).
     */
    public static int [] soundPriorities = {5, 5, 5, 5, 5, 5, 5, 5, 6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
                                       3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    /** Requests for sound id 8 made while another sound plays, counted up to 6 by playSound. */
    public static int sound8Requests;

    public static void loadPlayers (boolean isIntro)
    {
        // One slot per track id 0 to 56; slots that are skipped or fail to load stay null.
        players = new Player [57];
        
    	System.gc ();

        // The sound archive is opened only for this load and unloaded afterwards, so a failure
        // partway still reaches unload.
        GameCore.loadChunks ("/s", false);
        
        try 
        {
            // The intro build loads only track 0; otherwise track 0 stays null and tracks 1 to 56
            // are loaded.
            if (isIntro)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream (GameCore.readChunk (0, false));
                players [0] = Manager.createPlayer (bais, mimeTypes [2]);
                players [0].realize ();
            }
            else
            {
                ByteArrayInputStream bais = new ByteArrayInputStream (GameCore.readChunk (1, false));
                players [1] = Manager.createPlayer (bais, mimeTypes [2]);
                players [1].realize ();
	            
	            for (int i = 2; i < 57; i++) 
	            {
	                byte [] track;
	                
	                // Track 33 only exists in variant 2
	                if ((variant != 2) && (i == 33))
	                {
	                    continue;
	                }
	                
	                // Each variant leaves out its own set of tracks
	                switch (variant)
	                {
	                case 1:
	                    if ((i == 34) || (i ==  8) ||
	                        (i ==  9) || (i == 15) ||
	                        (i == 16) || (i == 31) || (i == 35))
	                    {
	                        continue;
	                    }
	                    break;
	                
	                default:
	                    if (i == 7)
	                    {
	                        continue;
	                    }
	                    break;
	                }
	                
	                // A missing entry leaves its slot null; selectTrack then ignores that id.
	                if ((track = GameCore.readChunk (i, false)) == null)
	                    continue;
	                
	                ByteArrayInputStream trackStream = new ByteArrayInputStream (track);
	                
	                // i is always below 57 here, so every track is created as MIDI; the WAV type
	                // is never chosen.
	                players [i] = Manager.createPlayer (trackStream, mimeTypes [(i < 57) ? 2 : 1]);
	                players [i].realize ();
	            }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace ();
        }
        
        GameCore.closeChunks ();

        System.gc ();
    }
    
    public static void releaseAll () 
    {
        pendingTrack = -1;
        currentTrack = -1;

        for (int i = 0; i < players.length; i++) 
        {
        	if (players [i] != null)
        	{
	            players [i].close ();
	            
	            players [i] = null;
        	}
        }
    }

    public static boolean isPlaying () 
    {
        if (currentTrack == -1)
            return false;
        
        if (players [currentTrack] == null)
        	return false;
        
        if ((players [currentTrack].getState () == Player.STARTED))
            return true;
        
        return false;
    }

    public static synchronized void selectTrack (int id) 
    {
        // Some track ids are played with another track's sound
        switch (id)
        {
        case 36:
            id = 4;
            break;
        
        case 37:
            id = 43;
            break;
        }
        
        // A request for a track that never loaded is dropped and pendingTrack keeps its previous
        // value.
        if (players [id] == null)
        	return;
        
        pendingTrack = id;
    }

    public static int getCurrentTrack () 
    {
        return currentTrack;
    }

    private static void stopPlayer (int index) 
    {
        try 
        {
	        // A started player is only stopped, keeping its resources for a quick restart; a
	        // prefetched one that never started is deallocated.
	        if (Player.STARTED == players [index].getState ()) 
	        {
	            players [index].stop (); 
	        } 
	        else if (Player.PREFETCHED == players [index].getState ()) 
	        {
	            players [index].deallocate ();
	        }
        } 
        catch (Exception e) 
        {
            e.printStackTrace ();
        }
    }
    
    public static void stopCurrent () 
    {
        try 
        {
            if (currentTrack != -1) 
            {
                if (players [currentTrack] == null)
                	return;
                
                stopPlayer (currentTrack);
                
                currentTrack = -1;
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace ();
        }
    }

    public static void stop ()
	{
	    running = false;
	}

    public final void run () 
    {
        running = true;
        
        while (running) 
        {
            // The stop of the old track, the switch and the start all run on this thread, so
            // callers only set pendingTrack.
            if (pendingTrack != -1) 
            {
                try 
                {
                	if ((currentTrack != -1) && (players [currentTrack] != null)) 
                    {
                        stopPlayer (currentTrack);
                    }

                    // Taken under the class lock, so a track selected meanwhile is not cleared.
                    synchronized (SoundPlayer.class)
                    {
                        currentTrack = pendingTrack;
                        pendingTrack = -1;
                    }
                    
                    // A null slot clears the request and leaves currentTrack pointing at it;
                    // isPlaying then reports false.
                    if (players [currentTrack] == null)
                    	continue;

                    players [currentTrack].realize ();
                    players [currentTrack].prefetch ();
                    players [currentTrack].start ();
                } 
                catch (Exception e) 
                {
                    e.printStackTrace ();
                }
            } 
            else 
            {
                // Busy-waits with yield until a track is requested or stop clears running.
                Thread.yield ();
            }
        }
    }
}
