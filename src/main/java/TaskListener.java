/**
 * Callbacks for a task's start, successful end and failure.
 */
interface TaskListener {
	void onBegin();

	void onEnd();

	void onFailure(Exception ex);
}
