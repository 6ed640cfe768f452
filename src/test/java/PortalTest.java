/*
 * Drives the portal menu end to end against a sign-in server run as a separate Java process on a
 * port found free at startup. The MIDlet starts once for the class with LoginURL and CommunityURL
 * aimed at that port, and the tests share its state in name order. p2's login adds the Community
 * row that p4, p5 and p7 count on, and p3 stops and restarts the server. Emulator messages are
 * collected so p5 can see the page request, and reflection reads MenuCanvas fields and the form's
 * commands.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The portal, against the sign-in stand-in, which the test starts on a free port.
 * The tests run in name order: the user logs in before the menu gains its Community row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest extends MidletHarness {

	private static int port;
	private static Process signIn;
	private static WRAPPER midlet;
	private static final Vector<String> messages = new Vector<String>();

	@BeforeClass
	public static void startSignInAndMidlet() throws Exception {
		// Binding port 0 lets the system pick a free port; closing the socket releases it for the
		// server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		signIn = startSignIn();
		// Keeps the text of every emulator message; Vector is synchronized, so the listener may
		// add from another thread while a test reads.
		Message.addListener((level, title, text, error) -> messages.add(text));
		midlet = start("LoginURL: http://localhost:" + port + "/login",
			"CommunityURL: http://localhost:" + port + "/community");
	}

	@AfterClass
	public static void stopSignIn() {
		signIn.destroy();
	}

	@Test
	public void p1_theMenuShowsTitleUserLogoAndRows() throws Exception {
		final MenuCanvas menu = (MenuCanvas) current();
		assertEquals("Digger", menu.getTitle());
		assertArrayEquals(new String[] {"Start", "Login", "Exit"}, labels(menu));
		assertNull(UserInfo.getUserParts()); // "Unregistered"
		// The point lies 48 pixels into the logo, which starts under the 23-pixel title bar and a
		// 12-pixel user line.
		await("the logo", 2, () -> pixel(88, 23 + 12 + 48) == 0x499BD5);
	}

	@Test
	public void p2_loginWelcomesTheUserAndAddsCommunity() throws Exception {
		login("ann", "secret", () -> {
			final Process stopped = signIn;
			// SIGSTOP freezes the server so the reply cannot arrive and the progress form stays up
			// long enough to check; the returned Resume sends SIGCONT.
			kill("-STOP", stopped); // the reply waits: the progress screen stays up
			return () -> kill("-CONT", stopped);
		});
		assertEquals("ann", UserInfo.getUserParts()[0]);
		assertEquals("1", UserInfo.getUserParts()[1]);
		assertArrayEquals(new String[] {"Start", "Login", "Community", "Exit"},
			labels((MenuCanvas) current()));
		final String session = UserInfo.getUserParts()[2];
		// A second login stores a new reply, so the session part changes, while addCommand's check
		// on the command id keeps a single Community row.
		login("ann", "secret", null);
		assertNotEquals(session, UserInfo.getUserParts()[2]);
		assertArrayEquals(new String[] {"Start", "Login", "Community", "Exit"},
			labels((MenuCanvas) current()));
	}

	@Test
	public void p3_refusedOrUnreachableLoginsShowAnErrorAndReturnToTheMenu() throws Exception {
		final String[] user = UserInfo.getUserParts();
		// A wrong password gets a reply other than HTTP 200, which fails the task with the reply
		// text; UserInfo.setReply runs only on 200, so the user parts stay the same.
		submitLogin("ann", "other");
		dismissError();
		assertArrayEquals(user, UserInfo.getUserParts());
		// Waiting for the process to end makes the next login fail to connect rather than race the
		// shutdown.
		signIn.destroy();
		signIn.waitFor();
		submitLogin("bob", "secret");
		dismissError();
		assertArrayEquals(user, UserInfo.getUserParts());
		// Restarted so later tests and stopSignIn have a live process.
		signIn = startSignIn();
	}

	@Test
	public void p4_keysMoveTheSelectionAndTheMenuScrolls() throws Exception {
		final MenuCanvas menu = select(0);
		// Expected selection and scroll, key by key, over the four rows; 21 is one row, so RIGHT
		// at row 2 first scrolls by a row and only then moves to row 3.
		final int[] keys = {DOWN, '8', RIGHT, RIGHT, UP, LEFT, '2', UP, UP};
		final int[] selected = {1, 2, 2, 3, 2, 1, 0, 0, 0};
		final int[] scroll = {0, 0, -21, -21, -21, -21, -21, 0, 0};
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
			assertEquals("selection after key " + i, selected[i], getInt(menu, "selectedIndex"));
			assertEquals("scroll after key " + i, scroll[i], getInt(menu, "scrollY"));
		}
	}

	@Test
	public void p5_communityAsksTheDeviceToOpenItsPage() throws Exception {
		select(2);
		// The digit 5 carries out the selected Community row.
		tap('5');
		await("the device's report", 3, () -> messages.contains(
			"MIDlet requests that the device handle the following URL: http://localhost:" + port
				+ "/community"));
	}

	@Test
	public void p6_startOpensTheGame() throws Exception {
		select(0);
		startGameFromPortal(midlet);
		assertSame(midlet.titleScreen, current());
		exitGame();
	}

	@Test
	public void p7_exitEndsTheMidlet() throws Exception {
		select(3);
		press(FIRE); // Exit, the last row: the MIDlet may be gone before a key release
		MIDletBridge.setThreadMIDletContext(null); // the emulator's MIDlet, not this thread's
		await("the MIDlet to end", 3, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	private static Process startSignIn() throws Exception {
		final Process process = new ProcessBuilder(
			System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"stubs/signin/SignInServer.java", String.valueOf(port)).inheritIO().start();
		// Starting a JVM that compiles the source file takes a while, so this polls with
		// connections until one is accepted, for up to 30 seconds.
		await("the sign-in stand-in", 30, () -> {
			try (Socket socket = new Socket("localhost", port)) {
				return true;
			} catch (final java.io.IOException notYet) {
				return false;
			}
		});
		return process;
	}

	private static void kill(final String signal, final Process process) throws Exception {
		new ProcessBuilder("kill", signal, String.valueOf(process.pid())).start().waitFor();
	}

	interface Pause {
		Resume pause() throws Exception;
	}

	interface Resume {
		void resume() throws Exception;
	}

	/** Logs in from the menu and waits for the menu; a pause holds the reply back a moment. */
	private static void login(final String name, final String password, final Pause pause)
		throws Exception
	{
		final Displayable before = current();
		// The pause is taken before the request goes out, so the reply is already held back when
		// it is sent.
		final Resume resume = pause == null ? null : pause.pause();
		submitLogin(name, password);
		if (resume != null) {
			await("the progress screen", 3, () -> current() instanceof Form
				&& "Please wait".equals(current().getTitle()));
			assertTrue(((Form) current()).get(0) instanceof Gauge);
			resume.resume();
		}
		// Requiring a different MenuCanvas with four rows means neither the menu left before the
		// login nor one without Community ends the wait.
		await("the menu after the login", 5, () -> current() instanceof MenuCanvas
			&& current() != before && labels((MenuCanvas) current()).length == 4);
	}

	/** Login row, then the form's OK. */
	private static void submitLogin(final String name, final String password) throws Exception {
		select(1);
		tap(FIRE);
		await("the login form", 2, () -> current() instanceof Form
			&& "Login".equals(current().getTitle()));
		final Form form = (Form) current();
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(password);
		assertEquals(TextField.PASSWORD, ((TextField) form.get(1)).getConstraints()
			& TextField.PASSWORD);
		// The form's commands are not reachable through public methods, so they are read by
		// reflection and OK is fired through display access as if chosen by a key.
		final Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (final Object command : (Vector<?>) commands.invoke(form))
			if ("OK".equals(((Command) command).getLabel()))
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command,
					form);
	}

	private static void dismissError() throws Exception {
		await("an error", 5, () -> current() instanceof Alert);
		final Alert alert = (Alert) current();
		assertSame(AlertType.ERROR, alert.getType());
		assertEquals(Alert.FOREVER, alert.getTimeout());
		// With no listener set, dismissing returns the display to the menu shown beneath the
		// alert.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND,
			alert);
		await("the menu", 2, () -> current() instanceof MenuCanvas);
	}

	/** Moves the menu's selection to the row, from the top. */
	private static MenuCanvas select(final int row) throws Exception {
		final MenuCanvas menu = (MenuCanvas) current();
		// Row 0 can still be scrolled, as in p4 where '2' leaves selection 0 at scroll -21, so
		// this presses UP until both are at the top.
		while (getInt(menu, "selectedIndex") > 0 || getInt(menu, "scrollY") < 0)
			tap(UP);
		while (getInt(menu, "selectedIndex") < row)
			tap(DOWN);
		return menu;
	}

	private static String[] labels(final MenuCanvas menu) throws Exception {
		final MenuCommand[] commands = (MenuCommand[]) get(menu, "commands");
		final String[] labels = new String[commands.length];
		for (int i = 0; i < labels.length; i++)
			labels[i] = commands[i].getLabel();
		return labels;
	}
}
