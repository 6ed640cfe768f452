import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The portal. Shows its menu before the game and again after the game quits, runs the login and
 * reports progress and errors. Commands added after a login stay in the menu for later
 * controllers.
 */
final class Controller {

	private static final Vector	addedCommands	= new Vector();

	private final MIDlet		midlet;
	private String				key;
	private WRAPPER				game;
	private MenuCanvas			menu;

	public Controller(final MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Get the MIDlet.
	 * @return the MIDlet
	 */
	public final MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Set the key sent with every login request.
	 * @param key the key
	 */
	public final void setKey(final String key) {
		this.key = key;
	}

	/**
	 * Bind the game started and ended from the menu.
	 * @param game the game
	 */
	public final void bindGame(final WRAPPER game) {
		this.game = game;
	}

	/**
	 * Show the portal menu on the first start.
	 */
	public final void begin() {
		showMenu();
	}

	/**
	 * The game has quit: show the portal menu again.
	 */
	public final void finish() {
		showMenu();
	}

	/**
	 * Carry out a menu command.
	 * @param command the command
	 */
	public final void activate(final MenuCommand command) {
		final String commandId = command.getCommandId();
		if ("cmd:start".equals(commandId)) {
			game.initApp();
		} else if ("cmd:login".equals(commandId)) {
			showLogin();
		} else if ("cmd:community".equals(commandId)) {
			try {
				midlet.platformRequest(command.getAction());
			} catch (final ConnectionNotFoundException e) {
				showError(e);
			}
		} else if ("cmd:exit".equals(commandId)) {
			game.notifyExit();
		}
	}

	/**
	 * Show a running gauge while a task works.
	 */
	public final void showProgress() {
		final Form form = new Form("Please wait");
		form.append(new Gauge(null, false, Gauge.INDEFINITE,
			Gauge.CONTINUOUS_RUNNING));
		getDisplay().setCurrent(form);
	}

	/**
	 * Show the portal menu again after a task.
	 */
	public final void hideProgress() {
		getDisplay().setCurrent(menu);
	}

	/**
	 * Add a command to the portal menu once, and show the menu with it.
	 * @param command the command
	 */
	public final void addCommand(final Command command) {
		final String commandId = ((MenuCommand) command).getCommandId();
		boolean present = false;
		for (int i = 0; i < addedCommands.size(); i++) {
			if (commandId.equals(((MenuCommand) addedCommands.elementAt(i))
				.getCommandId()))
				present = true;
		}
		if (!present)
			addedCommands.addElement(command);
		showMenu();
	}

	/**
	 * Show an error over the portal menu until it is dismissed.
	 * @param e the error
	 */
	public final void showError(final Exception e) {
		final String message = e.getMessage();
		final Alert alert = new Alert("Error", message != null ? message : e
			.getClass().getName(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// After the menu that hideProgress shows, in turn: the alert returns to it.
		getDisplay().setCurrent(alert);
	}

	/**
	 * Handle a failed task.
	 * @param e the error
	 */
	public final void handleError(final Exception e) {
		showError(e);
	}

	/**
	 * Close a connection, ignoring errors.
	 * @param connection the connection, or null
	 */
	public static final void closeConnection(final HttpConnection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Close a stream, ignoring errors.
	 * @param stream the stream, or null
	 */
	public static final void closeStream(final InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Close a stream, ignoring errors.
	 * @param stream the stream, or null
	 */
	public static final void closeStream(final OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Read a colour property: "#RRGGBB" or "0xRRGGBB" as hex, else decimal.
	 * @param value the property value, or null
	 * @param defaultValue the value when absent or unreadable
	 * @return the number
	 */
	public static final int parseInt(final String value, final int defaultValue) {
		if (value != null) {
			try {
				if (value.startsWith("#"))
					return Integer.parseInt(value.substring(1), 16);
				if (value.startsWith("0x"))
					return Integer.parseInt(value.substring(2), 16);
				return Integer.parseInt(value);
			} catch (final NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	/**
	 * Read a boolean property, "true" or "false" in any case.
	 * @param value the property value, or null
	 * @param defaultValue the value when absent or unreadable
	 * @return the boolean
	 */
	public static final boolean readBoolean(final String value,
		final boolean defaultValue)
	{
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		return defaultValue;
	}

	private Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	/*
	 * Show the menu: Start, Login, the added commands, Exit.
	 */
	private void showMenu() {
		final MenuCommand[] commands = new MenuCommand[addedCommands.size() + 3];
		commands[0] = new MenuCommand("cmd:start", "Start", Command.SCREEN, 1);
		commands[1] = new MenuCommand("cmd:login", "Login", Command.SCREEN, 2);
		for (int i = 0; i < addedCommands.size(); i++)
			commands[2 + i] = (MenuCommand) addedCommands.elementAt(i);
		commands[commands.length - 1] = new MenuCommand("cmd:exit", "Exit",
			Command.EXIT, 9);
		menu = new MenuCanvas(this, commands);
		getDisplay().setCurrent(menu);
	}

	/*
	 * The login form: OK starts the login task, Back returns to the menu.
	 */
	private void showLogin() {
		final Form form = new Form("Login");
		final TextField name = new TextField("Name", null, 32, TextField.ANY);
		final TextField password = new TextField("Password", null, 32,
			TextField.PASSWORD);
		form.append(name);
		form.append(password);
		final Command ok = new Command("OK", Command.OK, 1);
		form.addCommand(ok);
		form.addCommand(new Command("Back", Command.BACK, 2));
		form.setCommandListener(new CommandListener() {
			public void commandAction(final Command command,
				final Displayable displayable)
			{
				if (command == ok)
					login(name.getString(), password.getString());
				else
					getDisplay().setCurrent(menu);
			}
		});
		getDisplay().setCurrent(form);
	}

	/*
	 * POST the key, name and password to LoginURL on a new thread. A reply with HTTP 200 is kept
	 * in UserInfo and adds the Community command; any other reply fails with its text.
	 */
	private void login(final String name, final String password) {
		final MenuCommand community = new MenuCommand(null, Command.SCREEN, 3,
			"cmd:community", midlet.getAppProperty("CommunityURL"), "Community");
		final ListenedTask task = new ListenedTask(this) {
			protected void execute() throws IOException {
				final ConnectionCloser closer = new ConnectionCloser();
				try {
					closer.connection = (HttpConnection) Connector.open(midlet
						.getAppProperty("LoginURL"));
					closer.connection.setRequestMethod(HttpConnection.POST);
					closer.output = closer.connection.openOutputStream();
					closer.output.write((key + "\n" + name + "\n" + password + "\n")
						.getBytes("UTF-8"));
					final int status = closer.connection.getResponseCode();
					closer.input = closer.connection.openInputStream();
					final ExposedByteStream reply = new ExposedByteStream(64);
					final byte[] buffer = new byte[64];
					int count;
					while ((count = closer.input.read(buffer)) > 0)
						reply.write(buffer, 0, count);
					final String text = new String(reply.getBuffer(), 0, reply
						.getCount(), "UTF-8");
					if (status != HttpConnection.HTTP_OK)
						throw new IOException(text);
					UserInfo.setReply(text);
				} finally {
					closer.start();
				}
			}
		};
		task.setListener(new ChainedTaskListener(this, new CommandRegistrar(this,
			community)));
		new Thread(task).start();
	}
}
