import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game and the rules it rests on, played by keys from the title screen;
 * its state is read from GameCanvas's own fields.
 */
public class GameTest extends MidletHarness {

	/** A way through each shipped level: R, L, U, D arrows; 2, 4, 6, 8 digit keys. */
	private static final String[] WAYS = {"RRRUULLL", "RLDDDRRRRUUDDR", "RRRR", "RRUULDDLLLL",
		"RRRRDDLLLL", "RRRDDLLL", "DDDRRUUU", "RRRRLLD", "RRRR", "RRRUU", "RRRRRRDDLLLLLL",
		"RRRRDDLLLLD"};

	private static WRAPPER midlet;
	private static GameCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = start();
		startGameFromPortal(midlet);
	}

	/** Each test begins on the title screen, with no game thread left running. */
	@Before
	public void toTitle() throws Exception {
		if (current() instanceof GameCanvas)
			tap(SOFT_LEFT);
		await("title screen", 5, () -> current() instanceof TitleCanvas);
		if (game != null) {
			final Thread thread = (Thread) get(game, "gameThread");
			while (thread.isAlive()) {
				set(game, "running", Boolean.FALSE);
				thread.join(200);
			}
		}
	}

	@Test
	public void newGameStartsAtLevelZeroWithFiveLivesAndNoScore() throws Exception {
		newGame();
		play("RR");
		assertEquals(30, getInt(game, "score"));
		tap(SOFT_LEFT);
		newGame();
		assertSame(game, current());
		assertEquals(0, getInt(game, "levelNumber"));
		assertEquals(5, getInt(game, "lives"));
		assertEquals(0, getInt(game, "score"));
		assertEquals(1, getInt(game, "playerCol"));
		assertEquals(3, getInt(game, "playerRow"));
	}

	@Test
	public void continueDoesNothingBeforeTheFirstNewGame() throws Exception {
		exitGame(); // then Start: a title screen with no game of its own yet
		startGameFromPortal(midlet);
		titleMenu(1);
		Thread.sleep(300);
		assertTrue(current() instanceof TitleCanvas);
	}

	@Test
	public void arrowsAndDigitKeysMoveDigAndTakeGems() throws Exception {
		newGame();
		play("6");
		assertEquals(0, tile(2, 3));
		play("R");
		assertEquals(30, getInt(game, "score"));
		assertEquals(1, getInt(game, "gemsCollected"));
		play("62U4L");
		assertEquals(2, getInt(game, "playerCol"));
		assertEquals(1, getInt(game, "playerRow"));
		assertEquals(60, getInt(game, "score"));
		assertEquals(2, getInt(game, "gemTotal"));
	}

	@Test
	public void theExitOpensOnceEveryGemIsTakenAndLeadsToTheNextLevel() throws Exception {
		newGame();
		play("RRRUUL");
		assertEquals(29, tile(1, 1));
		play("L");
		assertEquals(49, tile(1, 1));
		play("L");
		awaitLevel(1);
		assertEquals(1, getInt(game, "playerCol"));
		assertEquals(0, getInt(game, "gemsCollected"));
	}

	@Test
	public void rocksArePushedAndFallAndFallingThingsHitWhatIsBelow() throws Exception {
		newGame();
		clear(0);
		play("R"); // level 1: the rock goes into the hole beside it and falls
		await("the pushed rock to fall", 2, () -> tile(3, 2) == 30 && tile(3, 1) == 0);
		assertEquals(0, tile(2, 1));
		play("LDDDRRRRUU"); // under the gem, which falls onto the player
		await("the gem to be caught", 2, () -> getInt(game, "gemsCollected") == 1);
		assertEquals(0, tile(5, 1));
		assertEquals(90, getInt(game, "score"));
		play("DDR");
		awaitLevel(2);
		play("R"); // the rock falls down the shaft onto its enemy
		await("the enemy under the rock to die", 3, () -> enemy(1) == null);
		assertEquals(150, getInt(game, "score"));
		assertEquals(5, getInt(game, "lives"));
	}

	@Test
	public void enemiesPatrolTurnAtObstaclesAndKillOnTouch() throws Exception {
		newGame();
		clear(0);
		clear(1);
		final int startX = enemy(0)[0];
		final int startDirection = enemy(0)[6];
		tap(LEFT); // a wall: the game runs, the player stays
		await("the enemy to turn and move", 5,
			() -> enemy(0)[6] != startDirection && enemy(0)[0] != startX);
		assertEquals(1, getInt(game, "playerCol"));
		press(DOWN); // dig down into its tunnel and wait there
		await("the enemy to reach the player", 30, () -> getInt(game, "lives") == 4);
		release(DOWN);
	}

	@Test
	public void deathCostsALifeAndTheLastOneEndsTheGame() throws Exception {
		newGame();
		clear(0);
		clear(1);
		press(DOWN);
		for (int lives = 4; lives >= 0; lives--) {
			final int left = lives;
			await("a death", 30, () -> getInt(game, "lives") == left);
			release(DOWN);
			if (lives > 0) {
				await("the retry", 3, () -> !getBoolean(game, "playerDead"));
				press(DOWN);
			}
		}
		await("game over", 3, () -> getBoolean(game, "gameOver"));
		await("the title screen", 6, () -> current() instanceof TitleCanvas);
		assertFalse(midlet.titleScreen.gameStarted);
		titleMenu(1); // Continue: the game has ended
		Thread.sleep(300);
		assertTrue(current() instanceof TitleCanvas);
	}

	@Test
	public void teleportsMoveThePlayerToTheOtherEnd() throws Exception {
		newGame();
		clear(0);
		clear(1);
		clear(2);
		play("RR");
		assertEquals(6, getInt(game, "playerCol"));
		assertEquals(3, getInt(game, "playerRow"));
		play("UD");
		assertEquals(3, getInt(game, "playerCol"));
		assertEquals(1, getInt(game, "playerRow"));
	}

	@Test
	public void leftSoftKeyGoesToTheTitleAndContinueComesBack() throws Exception {
		newGame();
		press(RIGHT); // still held while the title shows: the game waits meanwhile
		await("a move", 2, () -> getInt(game, "targetCol") == 2);
		tap(SOFT_LEFT);
		assertTrue(current() instanceof TitleCanvas);
		final int x = getInt(game, "playerX");
		Thread.sleep(500);
		assertEquals(x, getInt(game, "playerX"));
		release(RIGHT);
		titleMenu(1);
		await("the game", 2, () -> current() == game);
		assertEquals(0, getInt(game, "score"));
		press(RIGHT); // on to the wall, taking the gem on the way
		await("the wall", 3, () -> getInt(game, "playerCol") == 4);
		release(RIGHT);
		assertEquals(30, getInt(game, "score"));
	}

	@Test
	public void clearingTheLastLevelPlaysTheEndingThenTheTitle() throws Exception {
		newGame();
		for (int level = 0; level < 11; level++)
			clear(level);
		play(WAYS[11]);
		await("the ending", 5, () -> getBoolean(game, "endingShown"));
		await("the title screen", 80, () -> current() instanceof TitleCanvas);
		assertFalse(midlet.titleScreen.gameStarted);
		assertEquals(600, getInt(game, "score"));
	}

	@Test
	public void thePlayerIsBlockedByRocksThatCannotMoveAndAClosedExit() throws Exception {
		newGame();
		set(game, "levelNumber", Integer.valueOf(99));
		clear(0); // into the test level 100
		blocked(LEFT); // a rock with a rock behind it
		blocked(RIGHT); // a rock with an enemy behind it
		blocked(DOWN); // rocks move only sideways
		assertEquals(30, tile(2, 2));
		assertEquals(30, tile(4, 2));
		assertEquals(30, tile(3, 3));
		play("UL"); // one gem of two: the exit stays shut
		blocked(LEFT);
		assertEquals(29, tile(1, 1));
	}

	@Test
	public void rocksRollOffStacksAndAFallingRockKills() throws Exception {
		newGame();
		set(game, "levelNumber", Integer.valueOf(100));
		clear(0); // into the test level 101
		play("RRL"); // the rock above falls onto a rock and rolls off to the right
		await("the rock to roll right", 3, () -> tile(4, 3) == 30);
		assertEquals(0, tile(3, 1));
		assertEquals(0, tile(3, 2));
		play("RRRRR"); // the next one cannot roll right, so it rolls left
		await("the rock to roll left", 3, () -> tile(5, 3) == 30);
		assertEquals(0, tile(6, 1));
		play("D"); // leaving the cell below a rock drops it on the player
		await("the rock to kill", 3, () -> getInt(game, "lives") == 4);
		assertEquals(30, tile(7, 2));
	}

	/** Opens the title menu and picks the item with the left soft key. */
	private static void titleMenu(final int item) throws Exception {
		tap(SOFT_LEFT);
		for (int i = 0; i < item; i++)
			tap(DOWN);
		tap(SOFT_LEFT);
	}

	private static void newGame() throws Exception {
		titleMenu(0);
		game = midlet.gameCanvas;
		awaitLevel(0);
	}

	/** Waits for the level to be loaded and its opening pause to end. */
	private static void awaitLevel(final int level) throws Exception {
		await("level " + level, 8,
			() -> getInt(game, "levelNumber") == level && getBoolean(game, "introShowing"));
		await("the level to start", 4, () -> !getBoolean(game, "introShowing"));
	}

	private static void clear(final int level) throws Exception {
		play(WAYS[level]);
		awaitLevel(getInt(game, "levelNumber") + 1);
	}

	/** Moves one cell a key: holds it until the move begins, then waits for the arrival. */
	private static void play(final String keys) throws Exception {
		for (final char key : keys.toCharArray()) {
			final int code = "RLUD".indexOf(key) >= 0 ? new int[] {RIGHT, LEFT, UP, DOWN}["RLUD"
				.indexOf(key)] : key;
			press(code);
			await("a move by " + key, 2, () -> getInt(game, "targetCol") != getInt(game, "playerCol")
				|| getInt(game, "targetRow") != getInt(game, "playerRow"));
			release(code);
			await("the arrival", 5, () -> getBoolean(game, "tileAligned")
				&& getInt(game, "targetCol") == getInt(game, "playerCol")
				&& getInt(game, "targetRow") == getInt(game, "playerRow"));
		}
	}

	/** Holds the key for some steps of the game and checks that the player stayed put. */
	private static void blocked(final int key) throws Exception {
		final int x = getInt(game, "playerX");
		final int y = getInt(game, "playerY");
		press(key);
		Thread.sleep(400);
		release(key);
		Thread.sleep(200);
		assertEquals(x, getInt(game, "playerX"));
		assertEquals(y, getInt(game, "playerY"));
	}

	private static int tile(final int col, final int row) throws Exception {
		return ((int[][][]) get(game, "tileMap"))[row][col][0];
	}

	private static int[] enemy(final int index) throws Exception {
		return ((int[][]) get(game, "enemies"))[index];
	}
}
