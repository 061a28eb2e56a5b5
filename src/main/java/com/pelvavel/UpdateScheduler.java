package com.pelvavel;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Ticks every few seconds: refreshes the server state and tells its observers
 * (the displayed tab) on the Swing thread.
 */
public class UpdateScheduler extends Observable {

	private static final UpdateScheduler instance = new UpdateScheduler();

	public static UpdateScheduler getInstance() {
		return instance;
	}

	public void run(int seconds) {
		// A daemon timer, so it doesn't keep the JVM alive; run(5) ticks at 5 s, 10 s and so on,
		// and each call starts another timer.
		new Timer("UpdateScheduler", true).schedule(new TimerTask() {
			@Override
			public void run() {
				// Polled on the timer thread; only the observers run on the Swing thread.
				ServerStateMonitor.updateServerStatus();
				SwingUtilities.invokeLater(() -> {
					setChanged();
					notifyObservers();
				});
			}
		}, seconds * 1000L, seconds * 1000L);
	}
}
