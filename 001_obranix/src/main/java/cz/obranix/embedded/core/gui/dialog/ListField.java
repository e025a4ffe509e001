/*
 * Field view exposing list items, the selection index and the item count.
 */
package cz.obranix.embedded.core.gui.dialog;

public interface ListField extends Field {
	int getSelectedItemIndex();
	ListFieldItem[] getItemsView();
	void selectItem(int itemIndex);
	int getItemsCount();
}
