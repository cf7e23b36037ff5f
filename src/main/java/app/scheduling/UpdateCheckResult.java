package app.scheduling;

/**
 * Three values and the kind that says what they are. From UpdateManager.checkForUpdate (kind 10):
 * the newest version, the downloaded APK ready to install and the error, each null when there is
 * none.
 */
public final class UpdateCheckResult {
	public final Object second;
	public final Object third;
	public final Object fourth;
	public final int kind;

	public UpdateCheckResult(Object second, Object third, Object fourth, int kind) {
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.kind = kind;
	}
}
