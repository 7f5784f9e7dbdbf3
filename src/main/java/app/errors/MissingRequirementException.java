package app.errors;

/**
 * Thrown when a required item is missing.
 *
 */
public final class MissingRequirementException extends UnsupportedOperationException {

	private final Object requirement;

	/**
	 * @param requirement Required but missing
	 */
	public MissingRequirementException(Object requirement) {
		this.requirement = requirement;
	}

	/**
	 * The message is built from the requirement on every call. The superclass message is never
	 * set.
	 */
	@Override
	public String getMessage() {
		return "Missing " + requirement;
	}
}
