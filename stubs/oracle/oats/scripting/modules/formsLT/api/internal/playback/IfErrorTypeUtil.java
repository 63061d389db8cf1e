/*
 * Stand-in for the Forms load-test runtime's IfErrorTypeUtil, which no registry serves: reads the
 * servlet's error body, ifError:<code>/<detail>.
 */
package oracle.oats.scripting.modules.formsLT.api.internal.playback;

import oracle.oats.scripting.modules.formsLT.shared.FormsVersion;

public class IfErrorTypeUtil {
	public static IfError parseIfError(FormsVersion version, String body) {
		String error = body.substring(body.indexOf(':') + 1);
		int slash = error.indexOf('/');
		String code = slash < 0 ? error : error.substring(0, slash);
		String detail = slash < 0 ? "" : error.substring(slash + 1);
		IfErrorType type;
		try {
			type = IfErrorType.fromCode(Integer.parseInt(code.trim()));
		} catch (NumberFormatException e) {
			type = IfErrorType.TYPE_UNKNOWN;
		}
		return new IfError(type, detail);
	}
}
