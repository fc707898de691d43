import javax.microedition.midlet.MIDlet;

/**
 * Static instance and controller let other classes reach the running MIDlet and its loader without
 * passing references around.
 */
public class Gloft13_2 extends MIDlet 
{
	public static Gloft13_2 instance;
	
	public static ResourceLoader controller;
	
	public Gloft13_2 ()
	{
		instance = this;
		controller = new ResourceLoader ();
	}
	
	public final void startApp () 
	{
		controller.open ();
	}

	public final void pauseApp ()
	{
		ResourceLoader.suspend ();
	}
	
	public final void destroyApp (boolean conditional) 
	{
		ResourceLoader.close ();
		
		// Hand a pending URL to the platform before exiting
		if (AppConfig.url != null) 
		{
            try 
            {
                // Yielding first lets other threads run before the platform takes over for the
                // pending URL.
                Thread.yield ();
                
                platformRequest (AppConfig.url);
            }
		    catch (Exception exception) {}
		}
		
		notifyDestroyed ();
	}
}
