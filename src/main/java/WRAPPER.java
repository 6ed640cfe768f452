/*
 * MIDlet subclass that sends startup and shutdown through a Controller. The first startApp sets
 * both flags and passes this MIDlet to a new Controller through setKey, bindGame and begin. Later
 * startApp calls go to Digger.startApp unless exiting is set. initApp clears exiting, builds the
 * display, title canvas and random source, then calls startApp again.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends Digger {
    private boolean started;
    /**
     * Static, so the flag that destroyMidlet sets is the same one startApp reads.
     */
    private static boolean exiting;


    public static void destroyMidlet(MIDlet midlet) {
        // A WRAPPER goes through a new Controller's finish, and any other MIDlet is destroyed
        // directly.
        if (midlet instanceof WRAPPER) 
        {
            exiting				= true;
            Controller controller	= new Controller(midlet);
            controller.setKey("00000000000000000");
            controller.bindGame((WRAPPER) midlet);
            controller.finish();
        } 
        else
            midlet.notifyDestroyed();
    }

    public final void notifyExit() {
        exiting = false;
        notifyDestroyed();
    }

    public void startApp() 
    {
        if (started) 
        {
            // While exiting is set, a resumed startApp does not show the title screen.
            if (exiting)
                return;
            try 
            {
                super.startApp();
            } 
            catch (Exception ignored) 
            {
            }
        } 
        else 
        {
            exiting	= true;
            started	= true;
            Controller controller	= new Controller(this);
            controller.setKey("00000000000000000");
            controller.bindGame(this);
            controller.begin();
        }
    }

    public final void initApp() 
    {
        exiting	= false;
        try 
        {
            super.display = Display.getDisplay(this);
           
            super.titleScreen     = new TitleCanvas(this);
            
           
            super.random        = new Random();
        } catch (Exception e) {
            // Setup failures are rethrown as Error with the message text only.
            throw new Error(e.toString());
        }

        try 
        {
            startApp();
        } 
        catch (Exception e) 
        {
            throw new Error(e.getMessage());
        }
    }
}
