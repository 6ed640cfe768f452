import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen menu of MenuCommands. Colours come from app properties, and each literal is the
 * value used when the property is absent.
 */
public final class MenuCanvas extends Canvas {

	private final MenuCommand[]		commands;

	private final Font				titleFont;
	private final Font				menuFont;
	private final int				fontHeight;

	private final int				menuBackgroundColor;
	private final int				menuFontColor;
	private final int				menuSelectFontColor;
	private final int				menuSelectBackgroundColor;
	private final int				menuSelectBorderColor;
	private final int				titleBackgroundColor;
	private final int				titleBorderColor;
	private final int				titleFontColor;

	private final boolean			showUser;
	private final boolean			centerLogo;
	private final Image				logoImage;

	private int						selectedIndex;
	private int						scrollY;

	private Image					icon;
	private int						iconSize;

	private Image					titleBarImage;
	private Image					menuImage;

	/*
	 * The height of each menu row, including padding.
	 */
	private final int				rowHeight;

	private final Controller		controller;



	// Null object protection.
	private static Image loadImage(String resourceName) {
		// Any failure yields null, and every image from here is checked for null before use.
		try {
			return Image.createImage(resourceName);
		} catch (Exception e) {
		}
		return null;
	}

	public MenuCanvas(final Controller controller, final MenuCommand[] commands) {
		setTitle(Text.appTitle);
		setFullScreenMode(true);
		final MIDlet midlet = controller.getMidlet();
		this.controller = controller;
		this.commands = commands;

		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_LARGE);
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// Measured from titleFont because row labels are drawn in titleFont, not menuFont.
		fontHeight	= titleFont.getHeight();

		titleBackgroundColor = Controller.parseInt(midlet.getAppProperty(
			"MenuTitleBackgroundColor"), 0x282828);
		titleBorderColor = Controller.parseInt(midlet.getAppProperty(
			"MenuTitleBorderColor"), 0x3B3B3B);
		titleFontColor = Controller.parseInt(midlet.getAppProperty(
			"MenuTitleFontColor"), 0xFF9905);

		menuBackgroundColor = Controller.parseInt(midlet.getAppProperty(
			"MenuBackgroundColor"), 0x000000);
		menuFontColor = Controller.parseInt(midlet.getAppProperty(
			"MenuFontColor"), 0x499BD5);
		menuSelectFontColor = Controller.parseInt(midlet.getAppProperty(
			"MenuSelectFontColor"), 0x499BD5);
		menuSelectBackgroundColor = Controller.parseInt(midlet.getAppProperty(
			"MenuSelectBackgroundColor"), 0x0E283A);
		menuSelectBorderColor = Controller.parseInt(
			midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);
		
		showUser = Controller.readBoolean(midlet.getAppProperty(
			"MenuShowUser"), true);
		centerLogo = Controller.readBoolean(midlet.getAppProperty(
			"MenuCenterLogo"), true);
			
		logoImage = loadImage("/hovr/hovr.png");
		icon = loadImage("/hovr/icon.png");
		// Without an icon strip iconSize stays 0, so rows size to the font alone and drawIcon
		// draws nothing.
		if (icon != null)
			iconSize	= icon.getHeight();

		// Row height is the taller of font and icon plus 4. For example, font 18 and icon 16 give
		// 22.
		rowHeight = ((fontHeight > iconSize) ? fontHeight : iconSize) + 2 + (2);
	}

	/**
	 * Draw the icon at the specified location. The icon must be a wide image,
	 * with all frames side-by-side.
	 * @param g the graphics
	 * @param frameIndex the zero-based frame index
	 * @param x the left
	 * @param y the top
	 */
	private void drawIcon(final Graphics g, final int frameIndex, final int x,
		final int y)
	{
		// Frames are iconSize wide, so frame n is shown by clipping to one cell and shifting the
		// strip left by n * iconSize. With 16 px icons, frame 3 is drawn at x - 48. The old clip
		// is restored so later drawing is not cut off.
		if (icon != null) {
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			g.setClip(x, y, iconSize, iconSize);
			g.drawImage(icon, x - frameIndex * iconSize, y, Graphics.LEFT
				| Graphics.TOP);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Get the off-screen menu image.
	 * @return the image
	 */
	private Image getMenuImage() {
		final int width = getWidth();

		// Refresh the menu?
		if (menuImage == null || menuImage.getWidth() != width) {

			/*
			 * Create a buffer to include the entire menu.
			 */
			menuImage = Image.createImage(width, commands.length * rowHeight);

			final Graphics g = menuImage.getGraphics();
			g.setFont(titleFont);

			for (int i = 0; i < commands.length; i++) {
				// Border colour equals background, so unselected rows show no visible border.
				drawMenuItem(commands[i], g, width, i, 0,
					menuBackgroundColor, menuBackgroundColor, menuFontColor);
			}
		}
		return menuImage;
	}

	/**
	 * Draw a menu item.
	 * @param command the command
	 * @param g the graphics
	 * @param screenWidth the screen width
	 * @param index the zero-based index
	 * @param screenY the screen Y
	 * @param backgroundColor the background colour
	 * @param borderColor the border colour
	 * @param fontColor the font colour
	 */
	private void drawMenuItem(
		final MenuCommand command,
		final Graphics g,
		final int screenWidth,
		final int index,
		final int screenY,
		final int backgroundColor,
		final int borderColor,
		final int fontColor)
	{

		// screenY is the menu's top; it is 0 inside the cached buffer.
		final int y = screenY + rowHeight * index;

		// Paint the background and border.
		g.setColor(backgroundColor);
		g.fillRect(0, y, screenWidth, rowHeight);
		g.setColor(borderColor);
		g.drawRect(0, y, screenWidth, rowHeight);

		// Pick an icon, and draw it.
		final String commandId = command.getCommandId();
		// The icon frame is chosen by id; unknown or null ids use frame 3. Frame 0 belongs to the
		// title bar.
		int iconIndex = 3;
		if ("cmd:start".equals(commandId)) {
			iconIndex = 1;
		} else if ("cmd:login".equals(commandId)) {
			iconIndex = 2;
		} else if ("cmd:exit".equals(commandId)) {
			iconIndex = 6;
		} else if ("cmd:help".equals(commandId)) {
			iconIndex = 4;
		} else if ("cmd:community".equals(commandId)) {
			iconIndex = 5;
		}
		drawIcon(g, iconIndex, 5, y + (rowHeight - iconSize) / 2);

		// Draw the text.
		g.setColor(fontColor);
		// The label is centred using titleFont's height, so the caller must have set titleFont on
		// g.
		g.drawString(command.getLabel(), 10 + iconSize, y
			+ (rowHeight - titleFont.getHeight()) / 2, Graphics.LEFT
			| Graphics.TOP);
	}

	/**
	 * Get the title bar image.
	 * @return the image, or null if no title
	 */
	private Image getTitleBarImage() {
		// No title?
		if (getTitle() == null)
			return null;

		final int width = getWidth();

		// Refresh the title?
		if (titleBarImage == null || titleBarImage.getWidth() != width) {
			// The taller of icon and title font, plus 3 px above and 3 px below.
			final int height = (iconSize > titleFont.getHeight() ? iconSize
				: titleFont.getHeight()) + 3 + 3;
			titleBarImage = Image.createImage(width, height);
			final Graphics g = titleBarImage.getGraphics();
			g.setColor(titleBackgroundColor);
			g.fillRect(0, 0, width, height);
			g.setColor(titleBorderColor);
			g.drawLine(0, height - 1, width, height - 1);
			drawIcon(g, 0, 4, 3);
			g.setFont(titleFont);
			g.setColor(titleFontColor);
			g.drawString(getTitle(), 4 + 4 + iconSize, (height - titleFont
				.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}

		return titleBarImage;
	}

	protected final void paint(final Graphics g) {

		final int width = getWidth();
		final int height = getHeight();
      
		
        
		// y accumulates the heights of title bar, user line, logo and menu. Everything below the
		// title bar is shifted by scrollY, which never goes above 0.
		int y = 0;

		// Clear the background.
		g.setColor(menuBackgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		/*
		 * Draw the fixed part of the menu which does not scroll.
		 */

		final Image titleBar;
		if ((titleBar = getTitleBarImage()) != null) {
			g.drawImage(titleBar, 0, 0, Graphics.LEFT | Graphics.TOP);
			y += titleBar.getHeight();

			/*
			 * Clip the scrollable content below the title bar.
			 */
			g.setClip(0, titleBar.getHeight(), width, getHeight()
				- titleBar.getHeight());
		}

		/*
		 * Cope with the menu scrolling off-screen. Scroll all content, not just
		 * the menu itself.
		 */
		g.translate(0, scrollY);


		// Draw the login status.
		if (showUser) {
			final String[] parts = UserInfo.getUserParts();
			// Only a three-part result counts; anything else shows "Unregistered".
			final String userName = parts != null && parts.length == 3 ? parts[0] : null;

			g.setColor(menuFontColor);
			g.setFont(menuFont);

			final String loginLabel = userName != null ? "Welcome "
				+ userName : "Unregistered";
			// Right-aligned with a 5 px margin.
			g.drawString(loginLabel, width - menuFont.stringWidth(loginLabel)
				- 5, y, Graphics.LEFT | Graphics.TOP);
			y += menuFont.getHeight();
		}


		// Draw the logo above the menu.
		if (logoImage != null) {
			g.drawImage(logoImage, centerLogo ? (width - logoImage.getWidth()) / 2 : 5,
				y, Graphics.LEFT | Graphics.TOP);
			y += logoImage.getHeight();
		}

		

		// Draw the menu, then the selected item over it.
		final Image menu;
		if ((menu = getMenuImage()) != null) {
			g.drawImage(menu, 0, y, Graphics.LEFT | Graphics.TOP);
			g.setFont(titleFont);
			// Redraws the selected row in selection colours at the same offset over the cached
			// image. selectedIndex must lie within commands.
			drawMenuItem(commands[selectedIndex], g, width, selectedIndex, y,
				menuSelectBackgroundColor, menuSelectBorderColor,
				menuSelectFontColor);
			y += menu.getHeight();
		}
        
	}

	/**
	 * Game actions are checked first. Digit keys 2, 8 and 5 are a fallback for devices that do not
	 * map them. LEFT moves up and RIGHT moves down.
	 */
	protected final void keyPressed(final int keyCode) {
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
		case Canvas.LEFT:
			moveUp();
			return;

		case Canvas.RIGHT:
		case Canvas.DOWN:
			moveDown();
			return;

		case Canvas.FIRE:
			activateSelected();
			return;
		}

		switch (keyCode) {
		// Alphanumeric directions.
		case '2':
			moveUp();
			return;
		case '8':
			moveDown();
			return;

		// Alphanumeric fire.
		case '5':
			activateSelected();
			return;
		}
	}
	
	
	/*
	 * Activate the selected command.
	 */
	private final void activateSelected() {

		final MenuCommand command = commands[selectedIndex];
		if (commands != null) {
			controller.activate(command);
		}
	}

	/**
	 * If the next item is not fully visible, the view scrolls up one row instead, and the
	 * selection moves only once it fits. At the last item nothing happens.
	 */
	private final void moveDown() {
		if (selectedIndex + 1 < commands.length) {
			if (isItemVisible(selectedIndex + 1))
				++selectedIndex;
			else
				scrollY -= rowHeight;
			repaint();
		}
	}

	/**
	 * Scrolling is clamped at 0 so content never moves below its start. At the first item, presses
	 * scroll back toward the title and logo.
	 */
	private final void moveUp() {
		if (selectedIndex - 1 >= 0) {
			if (isItemVisible(selectedIndex - 1))
				--selectedIndex;
			else {
				scrollY += rowHeight;
				if (scrollY > 0)
					scrollY = 0;
			}
		} else {
			scrollY += rowHeight;
			if (scrollY > 0)
				scrollY = 0;
		}
		repaint();
	}

	/**
	 * Determine if the item at the specified zero-based index is visible,
	 * allowing for clipping by the edge of the screen.
	 * @param index the index
	 * @return true if visible
	 */
	private boolean isItemVisible(final int index) {

		// Rebuilds paint's layout: scrollY, the user line if shown, title bar and logo.
		int y = scrollY + (showUser ? menuFont.getHeight() : 0);

		final Image titleBar;
		if ((titleBar = getTitleBarImage()) != null)
			y += titleBar.getHeight();

            
		if (logoImage != null) {
			y += logoImage.getHeight();
		}

		// Check the top edge of the menu item.
		y += index * rowHeight;
		// An item counts as visible when its top is at least one row below the screen top and its
		// top plus two rows fits the height. With 22 px rows on a 208 px screen, the top must lie
		// between 22 and 164.
		if (y < rowHeight)
			return false;

		// Check the bottom edge.
		y += rowHeight << 1;
		if (y > getHeight())
			return false;
		return true;
	}

	protected final void showNotify() {
		setFullScreenMode(true);
	}
}
