/*
 * One selectable list entry: name, value, description and state flags.
 */
package cz.obranix.embedded.core.gui.dialog;

public interface ListFieldItem {
	String getName();
	String getValue();
	String getDescription();
	boolean isValid();
	boolean isVisible();
	boolean isSupported();
}
