import javax.microedition.lcdui.Command;

/**
 * Command carrying an id and action for the controller. Both public constructors pass null for
 * name and runnable, so getName and getRunnable return null on every instance.
 */
final class MenuCommand extends Command {

	private final String	name;
	private final String	commandId;
	private final String	action;
	private final Runnable	runnable;

	private MenuCommand(
		final String name,
		final int type,
		final int priority,
		final String commandId,
		final String action,
		final String label,
		final Runnable runnable)
	{
		// label, type and priority have their usual Command meaning; label is the text MenuCanvas
		// draws.
		super(label, type, priority);
		this.name = name;
		this.commandId = commandId;
		this.action = action;
		this.runnable = null;
	}

	/**
	 * Create a new Command
	 * @param name ignored; the stored name is always null
	 * @param commandType the command type
	 * @param priority the menu priority
	 * @param commandId the command id
	 * @param action the command action
	 * @param label the command label
	 */
	public MenuCommand(
		final String name,
		final int commandType,
		final int priority,
		final String commandId,
		final String action,
		final String label)
	{
		this(null, commandType, priority, commandId, action, label, null);
	}

	/**
	 * Create a new Command
	 * @param commandId the command id
	 * @param label the command label
	 * @param commandType the command type
	 * @param priority the menu priority
	 */
	public MenuCommand(final String commandId, final String label,
		final int commandType, final int priority)
	{
		// This form leaves action null; only the longer constructor sets it.
		this(null, commandType, priority, commandId, null, label, null);
	}

	/**
	 * Get the command name.
	 * @return the command name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the command action.
	 * @return the command action
	 */
	public final String getAction() {
		return action;
	}

	/**
	 * Get the commandId identifier.
	 * @return the identifier
	 */
	public final String getCommandId() {
		// Compared against the "cmd:" ids in MenuCanvas to choose the icon frame.
		return commandId;
	}

	/**
	 * Get the associated runnable.
	 * @return the runnable
	 */
	public final Runnable getRunnable() {
		return runnable;
	}
}
