/*
 * Unchecked exception thrown to abort a suite run or a streaming connection.
 */
package cinnamon;

public class ApplicationErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApplicationErrorException() {
	}

	public ApplicationErrorException(String error) {
		super(error);
	}
}
