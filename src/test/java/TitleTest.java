/*
 * Tests the title screen by driving one MIDlet, started once for the whole class, through the
 * harness: tapping keys, then checking the current screen, sampled pixels and private fields of
 * the title canvas read by name. Because all tests share that MIDlet, the setup brings it back to
 * the title screen first, whether the last test ended in the game or at the portal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Timer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title screen: splash, its menu, the help pages and Exit Game.
 */
public class TitleTest extends MidletHarness {

	/**
	 * Colours that pixel() is compared with to tell the logo, the title image and the help page
	 * apart.
	 */
	private static final int LOGO = 0xC8A028, TITLE = 0x283C78, HELP = 0x9C0000;

	private static WRAPPER midlet;

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = start();
	}

	/** Each test begins on the title screen, its menu and help closed, or at the portal. */
	@Before
	public void toTitle() throws Exception {
		// The checks run in this order so that if leaving the game lands on the portal, the second
		// check still reaches the title.
		if (current() instanceof GameCanvas)
			tap(SOFT_LEFT);
		if (current() instanceof MenuCanvas)
			startGameFromPortal(midlet);
	}

	@Test
	public void theSplashShowsTheLogoThenTheTitleAfterAboutOneAndAHalfSeconds() throws Exception {
		exitGame();
		final long start = System.currentTimeMillis();
		tap(FIRE); // Start
		await("the splash", 2, () -> current() instanceof TitleCanvas);
		final TitleCanvas title = midlet.titleScreen;
		assertFalse(title.started);
		await("the logo", 2, () -> pixel(88, 100) == LOGO);
		await("the title", 4, () -> title.started);
		final long shown = System.currentTimeMillis() - start;
		// The bounds surround the roughly 1.5 s splash and leave slack for await's polling.
		assertTrue("after " + shown + " ms", shown >= 1200 && shown < 3000);
		await("the title image", 2, () -> pixel(88, 100) == TITLE);
	}

	@Test
	public void theLeftSoftKeyOpensTheMenuWhoseSelectionWrapsAndTheRightOneClosesIt()
		throws Exception
	{
		final TitleCanvas title = midlet.titleScreen;
		// The selection is left over from earlier tests, so only that it stays unchanged is
		// checked.
		final int selected = getInt(title, "selectedItem");
		tap(DOWN);
		tap(FIRE); // the menu is closed: neither moves nor picks
		assertEquals(selected, getInt(title, "selectedItem"));
		assertSame(title, current());
		tap(SOFT_LEFT);
		assertTrue(getBoolean(title, "menuOpen"));
		assertEquals(0, getInt(title, "selectedItem"));
		tap(UP);
		// From 0, UP wraps to 4, so the menu has five items.
		assertEquals(4, getInt(title, "selectedItem"));
		tap(DOWN);
		assertEquals(0, getInt(title, "selectedItem"));
		tap(DOWN);
		tap(DOWN);
		// Two DOWN moves from 0 select item 2.
		tap(FIRE); // Introduce
		assertFalse(getBoolean(title, "menuOpen"));
		assertTrue(getBoolean(title, "helpOpen"));
		tap(SOFT_RIGHT);
		assertFalse(getBoolean(title, "helpOpen"));
		tap(SOFT_LEFT);
		tap(DOWN);
		tap(SOFT_RIGHT);
		assertFalse(getBoolean(title, "menuOpen"));
		assertTrue(current() instanceof TitleCanvas);
	}

	@Test
	public void introduceTurnsPagesZeroToTwoAndAboutIgnoresArrows() throws Exception {
		final TitleCanvas title = midlet.titleScreen;
		tap(SOFT_LEFT);
		tap(DOWN);
		tap(DOWN);
		// The left soft key picks an item just as FIRE does.
		tap(SOFT_LEFT); // Introduce
		assertEquals(0, getInt(title, "helpPage"));
		await("the help page", 2, () -> pixel(88, 2) == HELP);
		// Each key is paired with the page it should give: RIGHT and DOWN go forward, LEFT and UP
		// go back, and paging wraps between 2 and 0.
		final int[] pages = {1, 2, 0, 2, 1};
		final int[] keys = {RIGHT, DOWN, RIGHT, LEFT, UP};
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
			assertEquals(pages[i], getInt(title, "helpPage"));
		}
		tap(SOFT_RIGHT);
		assertFalse(getBoolean(title, "helpOpen"));
		tap(SOFT_LEFT);
		// From 0, UP wraps to 4 and the next UP reaches 3.
		tap(UP);
		tap(UP);
		tap(FIRE); // About
		assertEquals(3, getInt(title, "helpPage"));
		tap(RIGHT);
		tap(LEFT);
		assertEquals(3, getInt(title, "helpPage"));
		tap(SOFT_LEFT);
		assertFalse(getBoolean(title, "helpOpen"));
		assertFalse(getBoolean(title, "menuOpen"));
		await("the title image", 2, () -> pixel(88, 100) == TITLE);
	}

	@Test
	public void aTimerTaskNotForTheStartupQuitsTheGameAtTickTwenty() throws Exception {
		// A daemon timer so the JVM can exit. With a 100 ms delay and period, about 17 runs have
		// happened by the 1700 ms check, fewer than twenty.
		new Timer(true).schedule(new TitleTimerTask(midlet.titleScreen, false), 100, 100);
		Thread.sleep(1700);
		assertTrue(current() instanceof TitleCanvas);
		await("the portal menu", 2, () -> current() instanceof MenuCanvas);
	}

	@Test
	public void exitGameReturnsToThePortalWhoseStartPlaysAgain() throws Exception {
		final TitleCanvas first = midlet.titleScreen;
		exitGame();
		assertTrue(current() instanceof MenuCanvas);
		tap(FIRE); // Start
		await("a new title screen", 2, () -> current() instanceof TitleCanvas);
		// Each Start builds a new title canvas, so the old reference must differ.
		assertNotSame(first, midlet.titleScreen);
		assertFalse(midlet.titleScreen.started);
		tap(SOFT_RIGHT); // a key skips the splash
		assertTrue(midlet.titleScreen.started);
		tap(SOFT_LEFT);
		tap(FIRE); // New Game
		await("the game", 2, () -> current() instanceof GameCanvas);
	}
}
