package unnamed;

import java.util.Vector;

public abstract class ManagedThread extends Thread{
	public static int joinDelay = 1000;
	
	private static int lifecycleState = 1000;
	private static final int 
		LIFECYCLE_RUNNING = 2000,
		LIFECYCLE_STOPPING = 3000;
		
	public static boolean shuttingDown = false;
	public static Vector runningThreads = new Vector();
	// sleeps without throwing InterruptedException
	public static void sleep(long period) {
		try {
			Thread.sleep(period);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called from run(); does the thread's work.
	 */
	public abstract void execute();
	/**
	 * Called from stopAllThreads to ask the thread to finish.
	 */
	public abstract void requestStop();

	public final void run(){
		// Threads that start after shutdownAll has set the stopping state return without running
		// execute. The check and the registration hold runningThreads' lock, as shutdownAll does
		// when it sets that state, so a thread either is registered before the stop or never runs.
		synchronized (runningThreads) {
			if (lifecycleState == LIFECYCLE_STOPPING) return;
			lifecycleState = LIFECYCLE_RUNNING;
			runningThreads.addElement(this);
		}
		
  		try {
			// A failure prints the class name and the stack trace, and the thread is still removed
			// from runningThreads.
			execute();
		} catch (Throwable e) {
			System.out.println(new StringBuffer().append("Class:").append(getClass().getName()).toString());
			e.printStackTrace();
		}  		
  		
  		runningThreads.removeElement(this);

	}

	public static void stopAllThreads() {
		// Set first, so execute loops see it when requestStop wakes them.
		shuttingDown = true;
		
		int maxRounds = 8;
		// Works on a copy because run() removes finished threads from runningThreads at the same
		// time.
		Vector copy = new Vector();
		for (int i = 0; i < runningThreads.size();i++) copy.addElement(runningThreads.elementAt(i));
		
		// reseting time to wait for thread to die
		joinDelay = 1000;
		
		try {
			// At most 8 rounds with 500 ms sleeps between them, so waiting ends after about 4 s
			// even if threads stay alive.
			for ( int count = 0; runningThreads.size() > 0 && count < maxRounds; count++){
				try {
					for (int i = 0; i < copy.size(); i++ ) {
						ManagedThread currentThread = (ManagedThread) copy.elementAt(i);
						currentThread.requestStop();
						if (!currentThread.isAlive()) 
							runningThreads.removeElement(currentThread);
					}
				} catch (Throwable x) {
				}
				// drop finished threads from the copy
				for (int i = copy.size() - 1; i >= 0; i --){
					// Goes backwards, so removals do not shift entries not yet visited.
					if (runningThreads.indexOf(copy.elementAt(i)) == -1) copy.removeElement(copy.elementAt(i));
				}
				
				if (runningThreads.size() > 0) sleep(500);
							
			}
		} catch (Throwable x) {
		}
		
		// Lets newly started threads run again.
		lifecycleState = 1000;
		joinDelay = 2000;
	}
	
	public static void shutdownAll(boolean inBackground){
		// Set before stopping, so threads not yet running never execute.
		synchronized (runningThreads) {
			lifecycleState = LIFECYCLE_STOPPING;
		}
		// When true, the stop runs on a new thread so the caller does not block through the retry
		// rounds.
		if (inBackground) 
			new Thread(){
				public void run(){
					stopAllThreads();
				}
			}.start();
		else
			stopAllThreads();
	}
	
	public static void resetTimings(){
		joinDelay = 1000;
		lifecycleState = 1000;
	}
}
