package com.pelvavel;

/**
 * An action on the license server, run after its confirmation and the login.
 */
public abstract class ServerAction implements Runnable {

	/**
	 * @return the question asked before the action; null or empty asks nothing
	 */
	public abstract String getConfirmationMessage();
}
