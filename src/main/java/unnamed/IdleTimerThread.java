package unnamed;

import ui.Main;

// switches the connection to idle mode after a period without activity
public class IdleTimerThread extends ManagedThread{
	public static long lastActivityTime = 0;
	public static int idleTimeout = 50 * 1000; // wait time interval
	public static boolean idleMode = false; // true means we've sent IDLE notification
	public static IdleTimerThread instance = null;
	public static boolean  tcpcirStopped = false;
	public static ChatEventListener idleController = null;
	
	/**
	 * The statics are overwritten, so the most recently constructed thread is the one that
	 * resetIdleTimer wakes. Both properties must parse as integers or construction throws.
	 * IdleModeTimeOut is in milliseconds, as passed to wait.
	 */
	public IdleTimerThread(ChatEventListener target) {
		super();
		// start counting from now
		lastActivityTime = System.currentTimeMillis();
		
		instance = this;
		idleController = target;
	
		idleTimeout = Integer.parseInt(
				Main.main.getMidletProperty("IdleModeTimeOut").trim()
			);
		
		tcpcirStopped = (Integer.parseInt(
				Main.main.getMidletProperty("StopTCPCIR")
				) != 0);
	}

	public void execute() {
		while (!shuttingDown) {
			try {
				synchronized (instance) {
					// Once idle, the thread sleeps until notified. Otherwise it wakes at least
					// every idleTimeout. A wake from resetIdleTimer finds little elapsed time, so
					// the loop waits again. Example: with timeout 50000, activity 50001 ms ago
					// enters idle mode once.
					if (idleMode) instance.wait();
					else instance.wait(idleTimeout);
					// if user was inactive for whole timeout
					if (!shuttingDown && // unless it's terminated
							!idleMode &&
							(System.currentTimeMillis() - lastActivityTime) > idleTimeout) {
						idleController.setIdleMode();
						idleMode = true;
					}
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Only wakes the loop. The loop exits because stopAllThreads sets shuttingDown before calling
	 * this.
	 */
	public void requestStop() {
		if (instance != null) {
			synchronized (instance) {
				instance.notify();
			}
		}
	}

	/**
	 * Does nothing until a thread has been constructed.
	 */
	public static void resetIdleTimer() {
		if (instance != null) {
			lastActivityTime = System.currentTimeMillis();
			idleMode = false;
			
			synchronized (instance) {
				instance.notify();
			}
		}
	}
	
	public static void exitIdleMode(){
		if (instance != null && idleMode){
			idleController.stopIdleMode();
			resetIdleTimer();
		}
	}
}
