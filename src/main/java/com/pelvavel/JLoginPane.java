package com.pelvavel;

import java.util.Observable;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Login to the license server with its remote access password. Observers are
 * told of each successful login; a login lapses after a spell with no activity.
 */
public class JLoginPane extends Observable {

	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	private static final long INACTIVITY_TIMEOUT = 15 * 60 * 1000L;
	private static final JLoginPane instance = new JLoginPane();

	private boolean loggedIn = false;
	/**
	 * Has no effect until the first login, since loggedIn starts false.
	 */
	private long lastActivityTime = System.currentTimeMillis();

	public static JLoginPane getInstance() {
		return instance;
	}

	/**
	 * Asks for the password when not logged in, then runs the action, whatever
	 * the outcome; the action checks isLogIn() itself. A null action only logs in.
	 */
	public void login(Runnable action) {
		if (!isLogIn()) {
			JPasswordField passwordField = new JPasswordField();
			int option = JOptionPane.showConfirmDialog(null, passwordField,
					ApplicationResourcesBundle.getText("tab.loginPane.title"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// Cancel or closing the dialog shows no error; only a rejected password does.
			if (option == JOptionPane.OK_OPTION && !logIn(new String(passwordField.getPassword()))) {
				JOptionPane.showMessageDialog(null, ApplicationResourcesBundle.getText("tab.loginPane.msg.wrongPassword"),
						ApplicationResourcesBundle.getText("tab.loginPane.title"), JOptionPane.ERROR_MESSAGE);
			}
		}
		if (action != null)
			action.run();
	}

	/**
	 * Checks the password with the server.
	 */
	boolean logIn(String password) {
		// A null result counts as a failed login.
		Boolean result = JsonRequest.get(Boolean.class, "Login", "password=" + password);
		synchronized (this) {
			loggedIn = Boolean.TRUE.equals(result);
			lastActivityTime = System.currentTimeMillis();
		}
		// Observers are notified outside the lock, so they may call back into the synchronized
		// methods.
		if (loggedIn) {
			setChanged();
			notifyObservers();
		}
		return loggedIn;
	}

	public synchronized boolean isLogIn() {
		// Expiry is checked lazily on each call; apart from logIn, only updateLastActivityTime
		// moves the clock.
		if (loggedIn && System.currentTimeMillis() - lastActivityTime > INACTIVITY_TIMEOUT)
			loggedIn = false;
		return loggedIn;
	}

	public synchronized void updateLastActivityTime() {
		// Activity does not revive a session that has already expired.
		if (isLogIn())
			lastActivityTime = System.currentTimeMillis();
	}
}
