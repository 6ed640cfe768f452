import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts WRAPPER in MicroEmulator (Headless, in this JVM, with the test's own classes) and
 * drives it by the device's keys. One MIDlet per test class: surefire forks a JVM per class.
 */
abstract class MidletHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Starts the MIDlet with the shipped descriptor, its properties replaced or added by the
	 * given "Name: value" lines.
	 */
	static WRAPPER start(final String... properties) throws Exception {
		final StringBuilder text = new StringBuilder();
		for (final String line : Files.readAllLines(Paths.get("src/main/jad/digger.jad"))) {
			boolean replaced = false;
			for (final String property : properties)
				replaced |= line.startsWith(property.substring(0, property.indexOf(':') + 1));
			if (!replaced)
				text.append(line).append('\n');
		}
		for (final String property : properties)
			text.append(property).append('\n');
		final File jad = File.createTempFile("digger", ".jad");
		jad.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(jad)) {
			out.write(text.toString().getBytes("UTF-8"));
		}
		Headless.main(new String[] {"--appclassloader", "system", "WRAPPER", "--propertiesjad",
			jad.getPath()});
		await("the portal menu", 5, () -> current() instanceof MenuCanvas);
		return (WRAPPER) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void press(final int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void release(final int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Presses and releases a key, then lets the event thread handle both. */
	static void tap(final int key) throws InterruptedException {
		press(key);
		release(key);
		Thread.sleep(150);
	}

	/** Waits up to the given seconds for the condition. */
	static void await(final String what, final double seconds, final Callable<Boolean> condition)
		throws Exception
	{
		final long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** From the portal menu with Start selected: Start, then a key skips the splash. */
	static TitleCanvas startGameFromPortal(final WRAPPER midlet) throws Exception {
		tap(FIRE);
		await("title screen", 5, () -> current() instanceof TitleCanvas);
		tap(SOFT_RIGHT);
		await("splash skipped", 5, () -> midlet.titleScreen.started);
		return midlet.titleScreen;
	}

	/** Exit Game from the title screen's menu (its last item), back to the portal. */
	static void exitGame() throws Exception {
		tap(SOFT_LEFT);
		tap(UP);
		tap(FIRE);
		await("the portal menu", 2, () -> current() instanceof MenuCanvas);
	}

	/** The colour, 0xRRGGBB, at a point of the device's screen as it was last painted. */
	static int pixel(final int x, final int y) {
		final MutableImage screen = DeviceImpl.getEmulatorContext().getDisplayComponent()
			.getDisplayImage();
		if (screen == null)
			return -1; // nothing painted yet
		final int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Reads a field of the game's own classes, private ones too. */
	static Object get(final Object target, final String name) throws Exception {
		return field(target, name).get(target);
	}

	static int getInt(final Object target, final String name) throws Exception {
		return ((Integer) get(target, name)).intValue();
	}

	static boolean getBoolean(final Object target, final String name) throws Exception {
		return ((Boolean) get(target, name)).booleanValue();
	}

	static void set(final Object target, final String name, final Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Field field(final Object target, final String name) throws Exception {
		final Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
