import java.util.TimerTask;

/**
 * Timed canvas repaint.
 */
public final class TitleTimerTask extends TimerTask {

	private TitleCanvas				screen;
	private boolean							startup;

	public TitleTimerTask(final TitleCanvas screen, final boolean startup) {
		this.screen		= screen;
		this.startup	= startup;
		// Restarts the shared tick count each time a task is created.
		screen.tickCount	= 0;
	}

	public final void run() {
		if (startup) { 
			// overwrite and force-paint the splash screen
			if (screen.tickCount == 0) {
				screen.repaint();
				screen.serviceRepaints();
				
			}
			++screen.tickCount;
			// With the 100 ms delay and period, tick 15 falls about 1.5 s after scheduling. The
			// title is then shown and the task stops itself.
			if (screen.tickCount == 15) {
				// and stop it again.
				screen.started		= true;
				screen.repaint();
				screen.serviceRepaints();
				cancel();
				return;
			}
		} else {
			++screen.tickCount;
			// About 2 s after scheduling, the app quits.
			if (screen.tickCount == 20) {
				// quit the application.
				screen.digger.quit();
			}
	
			
		}
	}
}
