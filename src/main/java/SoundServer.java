/*
 * Plays MIDI clips held in memory on a background thread. loadSounds reads 57 byte arrays once
 * from the "/s" chunk pack, queueSound records an index under the class lock, and the run loop
 * picks that index up, closes any player still marked current and starts a new MIDI player on
 * those bytes. pendingIndex is the hand-off between callers and the loop, while currentIndex and
 * player are also changed by stopSound and reset. loadSounds must run first, because queueSound
 * indexes the array directly.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundServer implements Runnable {
	
	public static boolean running    = false;
	public static volatile int pendingIndex = -1;
	public static int     currentIndex = -1;
	public static Player player=null;
	public static byte [][]sounds;
	// Loads the 57 MIDI sound entries from the "/s" resource pack
	public static void loadSounds() {
		System.out.println("qqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqq");
		System.gc();				
		GameCore.loadChunks("/s", false);	
		try
		{
			// The array is read only once, but later calls still open and close the chunk pack.
			if(sounds==null){	
				sounds=new byte[57][];			
				for(int i=0;i<57;i++){					
					// If a read throws, the loop stops and the remaining entries stay null, and
					// queueSound then ignores them.
					sounds[i]=GameCore.readChunk(i, false);
					System.out.println(sounds[i]+" ttttttttttttttttttttttttttttttttttttttttttttttttttv "+i);
				}
			}
		}
			catch(Exception e){System.out.println("Load Sounds "+(-1));e.printStackTrace();}
		GameCore.closeChunks();
		System.gc();
		
	}
	
	public static void reset() {
		pendingIndex=-1;
		currentIndex=-1;
		player=null;
	}
	public static boolean isAvailable() { return true; } 
	
	public static synchronized void queueSound(int index) {
		// The index must be from 0 to 56, or this line throws before any remapping.
		System.out.println(pendingIndex+" 11111111111111111111111111111111111111111 "+index+" "+36+" "+37+" "+sounds[index]);
			// Sounds 36 and 37 are played through sounds 4 and 43
			switch (index)
			{
				case 36:
					index = 4;
					break;

				case 37:
					index = 43;
					break;
			}
			System.out.println(pendingIndex+" 11111111111111111111111111111111111111111 "+index);
		if (sounds[index] == null) {
			return;
		}	 

		// A newer call before the loop picks this up replaces it, so queueing 5 then 9 plays only
		// 9.
		pendingIndex = index;
		System.out.println("EOF play m_pendingSnd "+pendingIndex);
	
			
		
	}
	
	private static void closePlayer()
	{
		try
		{
			// A null player throws here, and the catch below only prints it.
			if(Player.STARTED==player.getState())
				player.stop();
			else if(Player.PREFETCHED==player.getState())
				player.deallocate();
			
			player.close();
			player=null;
		}
		catch(Exception e)
		{
			System.out.println("Stop Safe Sound");
			e.printStackTrace();
		}
	}
	
	public static void stopSound() {		
		try
		{			
			if(-1!=currentIndex)
			{
				if(player!=null)
				{
					closePlayer();
					currentIndex=-1;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Stop Sound");
			e.printStackTrace();
		}
	}	
	
	public static void stop() { running = false; }
	
	public final void run() {
		
		
		running = true;
		
		
		while (running) {
			
			if (pendingIndex != -1) {
				try
				{	
					
					// The playing clip is cut off before the next one starts.
					if(-1!=currentIndex){							
						if(player!=null){
							closePlayer();
						}								
							
					}
					
					// Pending is cleared before the player is built, so a sound whose player fails
					// to create or start is dropped, not retried on every pass.
					// Taken under the class lock, so a sound queued meanwhile is not cleared.
					synchronized (SoundServer.class) {
						currentIndex = pendingIndex;
						pendingIndex = -1;
					}
					
					if(sounds[currentIndex]!=null){				
						player=Manager.createPlayer(new ByteArrayInputStream(sounds[currentIndex]),"audio/midi");
						player.realize();
						System.out.println("ssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssss");
						player.start();
					}
					}
					catch(Exception e)
					{
						System.out.println("Sound Server Main Loop");
						e.printStackTrace();
					}									
				}
			
			else {
				// When idle, the loop spins with yields rather than blocking.
				Thread.yield();
			}
		}
		
		
	}
	
}
