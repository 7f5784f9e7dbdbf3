package app.errors;

import com.google.android.gms.common.api.Status;

/**
 * Status exception
 * Exception carrying a Google Play Services {@link Status}.
 */
public class StatusException extends Exception {

	/**
	 * The status of the error.
	 */
	protected final Status status;

	/**
	 * @param status Status to wrap
	 */
	public StatusException(Status status) {
		// A null d() adds nothing after the colon, so the message never ends with the text "null".
		super(status.b() + ": "
			+ (status.d() != null ? status.d() : ""));
		this.status = status;
	}

	public Status getStatus(){
		return status;
	}

}
