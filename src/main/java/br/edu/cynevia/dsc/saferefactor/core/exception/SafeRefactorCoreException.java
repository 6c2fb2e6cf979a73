package br.edu.cynevia.dsc.saferefactor.core.exception;

/**
 * A check of a change that cannot go on, such as one with no change to analyse.
 */
public class SafeRefactorCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail kept; no cause is attached.
	 */
	public SafeRefactorCoreException(String message) {
		super(message);
	}
}
