/*
 * MIDlet base that holds the display, the title and game canvases and a random source, and
 * switches the display between the title and game screens. The game canvas is created on the first
 * showGame call and reused after that. quit passes the MIDlet to WRAPPER.destroyMidlet instead of
 * calling notifyDestroyed itself. The static helpers load an image, giving null when loading
 * throws, and draw small outlined text.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Digger extends MIDlet {
    public Display display;
    public GameCanvas gameCanvas;
    public TitleCanvas titleScreen;
    public Random random;

	public void startApp() {
		showTitle();
	}

    public void pauseApp() 
    {
    	
    }

    public void destroyApp(boolean unconditional) 
    {
    }

	public final void quit() {
		destroyApp(true);
		WRAPPER.destroyMidlet(this);
	}

    public final void showTitle() 
    {
        // display and titleScreen are only assigned by the WRAPPER subclass's initApp, so this
        // needs initApp to have run first, or display is null here.
        display.setCurrent(titleScreen);
    }

    public final void showGame() 
    {
        if (gameCanvas == null)
            gameCanvas = new GameCanvas(this);
        // After the lazy creation above, gameCanvas is never null at this check.
        if (gameCanvas != null)
            display.setCurrent(gameCanvas);
            
    }

    public static Image loadImage(String name) {
        try {
          return Image.createImage(name);
        } catch (Exception error) {
          System.out.println( "No pic " + name);
        }
        // Callers get null for a missing or unreadable image and must cope with it.
        return null;
      }
      
      /**
       * Black copies are drawn one pixel below, right and diagonally, then white on top, so the
       * text stays readable on any background.
       */
      public static void drawOutlinedText(Graphics g, String text, int x, int y) {
    	  	
    	    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    	    g.setColor(0);
    	    g.drawString(text, x, y+1, Graphics.TOP | Graphics.LEFT);
    	    g.drawString(text, x+1, y, Graphics.TOP | Graphics.LEFT);
    	    g.drawString(text, x+1, y+1, Graphics.TOP | Graphics.LEFT);
    	    g.setColor(255,255,255);
    	    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }
  
}
