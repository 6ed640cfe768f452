/**
 * Runnable that calls onBegin, execute, then onEnd. An Exception from any of the three, including
 * the listener callbacks, goes to onFailure; with no listener set it is swallowed.
 */
class ListenedTask implements Runnable {

	protected final Controller			controller;

	private TaskListener	listener;

	public ListenedTask(final Controller controller) {
		this.controller = controller;
	}

	public final void run() {
		try {
			if (listener != null) {
				listener.onBegin();
			}
			execute();
			if (listener != null) {
				listener.onEnd();
			}
		} catch (final Exception e) {
			if (listener != null) {
				listener.onFailure(e);
			}
		}
	}

	/**
	 * Execute the method.
	 */
	protected void execute() throws Exception {
	}

	/**
	 * Set a listener.
	 * @param listener the listener
	 */
	public final void setListener(final TaskListener listener) {
		this.listener = listener;
	}
}
