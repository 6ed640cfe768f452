/*
 * Full-screen title canvas that shows a splash logo first, then a title image with a pop-up menu
 * and paged help screens. The constructor schedules a TitleTimerTask every 100 ms; it advances
 * tickCount and sets started after 15 ticks, though any key press before that sets started at
 * once. Keys move a wrapping menu selection or page through help, and the soft keys open, activate
 * or close the menu. activateMenuItem sends the chosen entry to the Digger MIDlet, and each key
 * press ends with a synchronous repaint.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleCanvas extends FullCanvas {
    /** The game midlet. */
    public Digger digger;
    /** Used by Timertask to pace startup sequence. */
    public int tickCount;
    /** Splash finished, title screen shown. */
    public boolean started;
     
    
    private boolean introDone;
    /**
     * While true, the menu box is drawn and UP, DOWN and FIRE act on the selection.
     */
    private boolean menuOpen;
    /**
     * While true, the help panel covers the title and keys only page through help or close it.
     */
    private boolean helpOpen;
    private boolean musicOn; // not used
    /**
     * The order of these labels must match the case numbers in activateMenuItem.
     */
    private String [] menuItems;
    /**
     * Menu box top-left is (6, 94), 70 px wide, with 20 px rows; five rows make it 5 * 20 + 5 =
     * 105 px tall, reaching y = 199.
     */
    private int menuY;
    private int menuX;
    private int menuWidth;
    private int itemHeight;
    /**
     * Kept in 0..menuItems.length - 1 by wrapping in keyPressed.
     */
    private int selectedItem;
    /**
     * Read once at construction and used only to clear the splash background.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Pages 0 to 2 form the cycling introduction and keys pages; page 3 is the about page, which
     * arrow keys cannot leave.
     */
    private int helpPage;
    
    /** The Title screen image */
    private Image titleImage;
    private boolean soundOn; // not used
    public boolean gameStarted;

    public TitleCanvas(Digger digger) {
        this.digger = digger;
        titleImage = Digger.loadImage("/title.png");
        tickCount           = 0;
        started             = false;
        helpOpen            = false;
        musicOn             = false;
        introDone           = false;
        soundOn             = false;
        menuOpen            = false;
        menuItems           = new String[5];
        menuItems[0]        = "New Game";
        menuItems[1]        = "Continue";
        menuItems[2]        = "Introduce";
        menuItems[3]        = "About";
        menuItems[4]        = "Exit Game";
        menuY               = 94;
        menuX               = 6;
        menuWidth           = 70;
        itemHeight          = 20;
        selectedItem        = 0;
        screenWidth         = getWidth();
        screenHeight        = getHeight();
        helpPage            = 0;
        gameStarted         = false;
        
        // Delay and period are both 100 ms; the task's constructor resets tickCount to 0, and at
        // tick 15 (about 1.5 s) it sets started, repaints and cancels itself.
        new Timer().schedule(new TitleTimerTask(this, true), 100, 100);
    }

    public final void paint(final Graphics g) {
        if (!started) {
            g.setColor(255, 255, 255);
            g.fillRect(0,0, screenWidth, screenHeight);
            // Only a paint at tick 0 draws the logo; a paint on a later tick before started gives
            // a plain white screen.
            if (tickCount==0) {
                // The logo is reloaded on every such paint instead of being kept in a field.
                g.drawImage(Digger.loadImage("/logo.png"),
                        0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else {

            g.drawImage(titleImage, 0, 0,Graphics.TOP | Graphics.LEFT);

            //menu text
            Digger.drawOutlinedText(g, "Menu", 6, 180);
            if (menuOpen) {
            	
            	//menu background
            	g.setColor(0, 0, 0);
            	// The box is five pixels taller than the rows so the last row has room below its
            	// text.
            	g.fillRect(menuX, menuY, menuWidth, menuItems.length * itemHeight + 5);
            	g.setColor(0, 0, 255);
            	g.drawRect(menuX, menuY, menuWidth, menuItems.length * itemHeight + 5);
            	g.setColor(255, 255, 255);
            	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            	                       Font.SIZE_SMALL));
                for (int i = 0; i < menuItems.length; i++) {
                	// Anchor 0 counts as TOP | LEFT in MIDP; row i's text sits at y = 94 + 6 + 20
                	// * i.
                	g.drawString(menuItems[i], menuX + 5, i * itemHeight + menuY + 6, 0);
                }
                //selected item highlight
                g.setColor(0, 0, 128);
                // Drawn after all the labels, inset 3 px and 2 px shorter than a row; for
                // selectedItem 2 it starts at y = 2 * 20 + 94 + 4 = 138 and is 18 px tall.
                g.fillRect(menuX + 3, selectedItem * itemHeight + menuY + 4,
                           menuWidth - 7, itemHeight - 2);
                g.setColor(0, 0, 255);
                g.drawRect(menuX + 3, selectedItem * itemHeight + menuY + 4,
                           menuWidth - 7, itemHeight - 2);
                g.setColor(255, 255, 255);
                // The fill above covered this label, so it is drawn again on top.
                g.drawString(menuItems[selectedItem], menuX + 5,
                             selectedItem * itemHeight + menuY + 6, 0);
              
            }
            //open help screen
            if (helpOpen) {
                g.setColor(156, 0, 0); /* Red */
                // The panel uses fixed sizes and is not scaled to screenWidth or screenHeight.
                g.fillRect(0,0,176, 208);
                g.setColor(255, 255, 0); /* Yellow */
                g.drawRect(4,4,168,200);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                       Font.SIZE_SMALL));
                g.setColor(255, 255, 255); /* White */
                // Each page has exactly eight lines, and the case below fills all of them.
                String[] help = new String[8];
                switch (helpPage) {
                case 0:
                    help[0] = "   【Introduce】"; 
                    help[1] = "As an industious digger, you"; 
                    help[2] = "must dig up all gold in every"; 
                    help[3] = "level and avoid running into"; 
                    help[4] = "the enemy who wants to stop"; 
                    help[5] = " you from obtaining all the "; 
                    help[6] = "gold. In every level the ";    
                    help[7] = "surroundings are different ";
                    break;
                case 1:
                    help[0] = "so you must adopt different ";
                    help[1] = "strategies. When you dig up";
                    help[2] = "all gold then go to the gate";
                    help[3] = "in the bottom right corner ";
                    help[4] = "through which you can enter";
                    help[5] = "the next level. Remember that";
                    help[6] = "you can't destroy the enemies";
                    help[7] = "who are patroll back and forth.";
                    break;
                case 2:
                    help[0] = "   【Keys】";
                    help[1] = "press key '4' for LEFT";
                    help[2] = "press key '6' for RIGHT";
                    help[3] = "press key '2' for UP";
                    help[4] = "press key '8' for DOWN";
                    help[5] = "press key Left Button ";
                    help[6] = "to go back to Menu";
                    help[7] = "";
                    break;
                case 3:
                    help[0] = "    【About 】";
                    help[1] = "Sample Studio";
                    help[2] = "2005.4";
                    help[3] = ""; 
                    help[4] = ""; 
                    help[5] = ""; 
                    help[6] = "";    
                    help[7] = ""; 
                    break;
                }
                // Lines are 18 px apart from y = 17, so the eighth line is at y = 143.
                for (int i = 0; i < 8; i++)
                    g.drawString(help[i], 8, 17 + i * 18, 0);
            }
          
        }
    }

    public final void keyPressed(final int keyCode) {
        // While the splash shows, the first key only ends it; the timer still runs to tick 15 and
        // then sets started again.
        if (started == false) {
            started  = true;
        } else {
            // Arrow checks use the game action, while the soft keys are matched by their raw key
            // codes.
            int gameAction = getGameAction(keyCode);

            if (helpOpen==false) {

	            if (menuOpen && gameAction == Canvas.DOWN) {
	                selectedItem++;
	                // DOWN from the last item (index 4) wraps to 0.
	                if (selectedItem == menuItems.length) selectedItem = 0;
	            }
	            if (menuOpen && gameAction == Canvas.UP) {
	                selectedItem--;
	                // UP from 0 wraps to the last item.
	                if (selectedItem == -1) selectedItem = menuItems.length - 1;
	            }
	            if (menuOpen && gameAction == FIRE ) {
	                activateMenuItem();
	                // The menu is closed after activation, so choosing Introduce or About leaves
	                // only the help panel open.
	                menuOpen = false;
	            }
	            // left soft key
	            if (keyCode == -6) {
	                // The left soft key opens a closed menu with the first item selected; on an
	                // open menu it acts like FIRE.
	                if (menuOpen == false) {
		                menuOpen = true;
		                selectedItem = 0;
	                } else {
	                    activateMenuItem();
	                    menuOpen = false;
	                }
	            }
	            // right soft key
	            if (keyCode == -7 ) {
	                // The right soft key closes the menu without activating anything.
	                menuOpen = false;
	            }
            } else {
            	 if (helpOpen==true) {
            	 	// On the about page the arrows do nothing; only a soft key leaves it.
            	 	if (helpPage != 3 ) 
            	 	{
	               	 	if (gameAction == Canvas.UP || gameAction == Canvas.LEFT ) {
			                helpPage--;
			                // UP on page 0 wraps to page 2, so paging never reaches page 3.
			                if (helpPage == -1) helpPage = 2;
           		    	}
               			if (gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN ) {
                			helpPage++;
                			// DOWN past page 2 wraps to page 0.
                			if (helpPage == 3) helpPage = 0;
                		}
            		}
            		// either soft key closes the help screen
            		if (keyCode == -7 || keyCode == -6 ) {
            			helpOpen = false;
            		}
               	}
            }
        }
        // serviceRepaints makes the repaint finish before keyPressed returns.
        repaint();
        serviceRepaints();
    }

    /** Event handler when item is clicked or fired. */
    private void activateMenuItem() {
        switch (selectedItem) {
    
        case 0: // New Game
            // Set before showing the game so that Continue works later.
            gameStarted = true;
            // showGame must run first because it creates gameCanvas, which the next two calls use.
            digger.showGame();
			digger.gameCanvas.startGame(2);
		    digger.gameCanvas.startGameLoop();
            break;
        case 1: //  Continue
            // Continue does nothing until New Game has been chosen from this screen.
            if (gameStarted == true) {
				digger.showGame();
			}
            break;
        case 2: //  Introduce
            helpOpen = true;
            // Introduce always opens at the first page.
            helpPage = 0;
            repaint();
            serviceRepaints();
            break;
        case 3: // About
            helpOpen = true;
            // About goes straight to page 3, which is outside the arrow-key cycle.
            helpPage = 3;
            repaint();
            serviceRepaints();
            break;
        case 4: //  Exit
            digger.quit();
            break;
        }
    }
}
