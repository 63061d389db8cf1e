/*
 * Stand-in for the Forms load-test runtime's FormsVersion, which no registry serves: only the
 * versions this project names.
 */
package oracle.oats.scripting.modules.formsLT.shared;

public enum FormsVersion {
	Version11g, Version12
}
