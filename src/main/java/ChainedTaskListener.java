/**
 * Wraps another task listener: on begin it calls the controller's showProgress, on end or failure
 * its hideProgress, then forwards the event; with no next listener, a failure goes to
 * controller.handleError.
 */
final class ChainedTaskListener implements TaskListener {

	private final Controller	controller;
	private final TaskListener	next;

	public ChainedTaskListener(final Controller controller,
		final TaskListener next)
	{
		this.controller = controller;
		this.next = next;
	}

	public final void onEnd() {
		controller.hideProgress();
		if (next != null)
			next.onEnd();
	}

	public final void onFailure(final Exception e) {
		controller.hideProgress();
		if (next != null)
			next.onFailure(e);
		else
			controller.handleError(e);
	}

	public final void onBegin() {
		controller.showProgress();
		if (next != null)
			next.onBegin();
	}

}
