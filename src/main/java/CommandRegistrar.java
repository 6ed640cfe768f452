/*
 * Task listener that gives its command to controller.addCommand when a task ends and passes
 * failures to controller.showError; onBegin does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandRegistrar implements TaskListener {

	private final Controller	controller;
	private final Command	command;

	public CommandRegistrar(final Controller controller,
		final Command command)
	{
		this.controller = controller;
		this.command = command;
	}

	public final void onEnd() {
		controller.addCommand(command);
	}

	public final void onBegin() {
	}

	public final void onFailure(final Exception e) {
		controller.showError(e);
	}
}
