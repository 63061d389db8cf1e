/*
 * Stand-in for the Forms load-test runtime's FormsID, which no registry serves: one constant for
 * each property name the project uses, numbered by this stub (the position, from 1), the same for
 * every version.
 */
package oracle.oats.scripting.modules.formsLT.shared;

public enum FormsID {
	PRESSED, CANCEL, MOUSEDOWN_POS, MOUSEDOWN_MOD, MOUSEUP, MOUSEDOWN, VALUE, EVENT_MENU, TAB_TOPPAGE,
	WINDOW_ACTIVATED, LOCATION, OUTERSIZE, CURSOR_POSITION, CANVASORIGIN, FOCUS, SELECTION, SKEY, KEY,
	VISIBLE, CUSTOM_GENERIC_PROPERTY, VISIBLERECT, INITIAL_VERSION, INITIAL_RESOLUTION,
	INITIAL_DISP_SIZE, INITIAL_CMDLINE, INITIAL_COLOR_DEPTH, WINSYS_COLOR_ADD, FONT_NAME, FONT_SIZE,
	FONT_STYLE, FONT_WEIGHT, INITIAL_SCALE_INFO, WINSYS_REQUIREDVA_LIST, SERVER_USER_PARAMS,
	LOV_SELECTION, LOV_FIND_VAL, CUSTOM_FLEXWINDOW_PROPERTY_FUNCTION,
	CUSTOM_FLEXWINDOW_PROPERTY_ARGUMENT, LOV_REQUEST_ROW, HEARTBEAT, WINDOW_CLOSE, ACCESSIBILITY_DESC;

	public int getVersionSpecificID(FormsVersion version) {
		return ordinal() + 1;
	}

	/** The constant with the given property id, or null for an id this stub does not number. */
	public static FormsID getInstance(FormsVersion version, int propId) {
		FormsID[] ids = values();
		return propId >= 1 && propId <= ids.length ? ids[propId - 1] : null;
	}

	public String getName() {
		return name();
	}
}
