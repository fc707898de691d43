import javax.microedition.midlet.MIDlet;

/**
 * Static instance and controller let other classes reach the running MIDlet and its game canvas without
 * passing references around.
 */
public class Gloft13_2 extends MIDlet 
{
	public static Gloft13_2 instance;
	
	public static GameCore controller;
	
	public Gloft13_2 ()
	{
		instance = this;
		controller = new GameCore ();
	}
	
	public final void startApp () 
	{
		controller.resume ();
	}

	public final void pauseApp ()
	{
		GameCore.pause ();
	}
	
	public final void destroyApp (boolean unconditional) 
	{
		GameCore.release ();
		
		// Hand a pending URL to the platform before exiting
		if (Links.pendingExit != null) 
		{
            try 
            {
                // Yielding first lets other threads run before the platform takes over for the
                // pending URL.
                Thread.yield ();
                
                platformRequest (Links.pendingExit);
            }
		    catch (Exception exception) {}
		}
		
		notifyDestroyed ();
	}
}
