/*
 * Stand-in for the Forms load-test runtime's IfErrorType, which no registry serves. The codes are
 * this stub's own, but for 11, a pending reply; TYPE_UNKNOWN takes any code it does not know.
 */
package oracle.oats.scripting.modules.formsLT.api.internal.playback;

public enum IfErrorType {
	TYPE_UNKNOWN(-1), TYPE_NOSERVLETSESSIONID(1), TYPE_NEED_COOKIE(2), TYPE_PROCESS_STARTUP_FAIL(3),
	TYPE_PROCESS_DEAD(4), TYPE_SESSION_MIGRATION(5), TYPE_OID_CONN(6), TYPE_OID_AUTH(7),
	TYPE_SSO_AUTH_FAIL(8), TYPE_MULTIPLE_SESSIONS(9), TYPE_PROCESS_CREATE_FAIL(10),
	TYPE_RESPONSE_PENDING(11);

	private final int code;

	IfErrorType(int code) {
		this.code = code;
	}

	static IfErrorType fromCode(int code) {
		for (IfErrorType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return TYPE_UNKNOWN;
	}
}
