/*
 * Contract for reading, writing and checking a dialog field's value.
 */
package cz.obranix.embedded.core.gui.dialog;

public interface Field {
	String getName();
	boolean isReadOnly();
	boolean isValueSet();
	void setValue(Object value);
	boolean isEmptyAllowed();
	Object getValue();
}
