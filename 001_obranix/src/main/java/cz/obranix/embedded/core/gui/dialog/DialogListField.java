/*
 * A list field whose value is the value string of the selected item. The selection is an index
 * into items, where -1 means nothing is selected. Items are read from the JSON "items" array and
 * filtered by readItems, and the JSON "value" then picks the initial selection. The copy
 * constructor gives the copy its own items, each duplicated with the new field as owner.
 */
package cz.obranix.embedded.core.gui.dialog;

import cz.obranix.embedded.core.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogListField extends DialogField implements ListField {
	protected static final int STYLE_START = 0;
	public static final int STYLE_LIST = STYLE_START;		// list items are shown as a vertical list
	public static final int STYLE_TILES = STYLE_LIST + 1;	// list items are shown as tiles
	protected static final int STYLE_END = STYLE_TILES + 1;
	
	private ListFieldItem[] items = new DialogListFieldItem[0];
	private int selectedIndex = -1;
	private int style = STYLE_LIST;
	
	protected DialogListField() {
	}

	protected DialogListField(final DialogListField src) {
		super(src);
		// getItemsView returns a cloned array, so duplicateInPlace replaces entries in the copy
		// and leaves the source's array untouched.
		setItems(duplicateInPlace((DialogListFieldItem[])src.getItemsView()));
		this.selectedIndex = src.selectedIndex;
		this.style = src.style;
	}

	protected DialogListField(final JSONObject src) {
		initialize(src);
	}
	
	@Override
	protected void initialize(final JSONObject src) {
		if (null == src) {
			return;
		}
		super.initialize(src);
		setItems(readItems(src.optJSONArray("items")));
		// This must run after setItems because getItemIndex searches this.items; a value that
		// matches no item leaves the selection at -1.
		this.selectedIndex = getItemIndex(src.optString("value", ""));
		// A missing style gives 0, which is STYLE_LIST.
		this.style = src.optInt("style");
	}
	
	private DialogListFieldItem[] readItems(final JSONArray src) {
		if (null == src) {
			return new DialogListFieldItem[0];
		}
		final int len = src.length();
		final List<DialogListFieldItem> lst = new ArrayList<DialogListFieldItem>(len);
		// Only items that repeat the item just before them are dropped: values a, a, b, a keep a,
		// b, a.
		DialogListFieldItem last = DialogListFieldItem.INVALID;

		for (int i = 0; i < len; i++) {
			// A null entry is read into an item with an empty name, which fails isValid and is
			// skipped.
			final DialogListFieldItem item = readItem(src.optJSONObject(i));
			final String lastValue = last.getValue();
			// skip invalid items and items repeating the previous value
			if (item.isValid() && ((null == lastValue) ? (null != item.getValue()) : !lastValue.equals(item.getValue()))) {
				lst.add(item);
				last = item;
			}
		}
		return lst.toArray(new DialogListFieldItem[lst.size()]);
	}
	
	protected DialogListFieldItem readItem(final JSONObject src) {
		return new DialogListFieldItem(src);
	}

	protected ListFieldItem[] getItems() {
		return this.items;
	}
	
	private void setItems(final ListFieldItem[] items) {
		this.items = (null == items) ? new DialogListFieldItem[0] : items;
	}

	protected int getSelectedIndex() {
		return this.selectedIndex;
	}

	protected void setSelectedIndex(final int value) {
		this.selectedIndex = value;
	}

	public ListFieldItem[] getItemsView() {
		return this.items.clone();
	}

	private DialogListFieldItem[] duplicateInPlace (final DialogListFieldItem[] target) {
		for (int i = 0; i < target.length; i++) {
			target[i] = target[i].duplicate(this);
		}
		return target;
	}

	public boolean isValid() {
		// At least one item must survive filtering.
		return super.isValid() && (null != this.items) && (0 < this.items.length);
	}

	public boolean isReadOnly() {
		// With zero or one item and a selection, the user has no other choice to make, so the
		// field is read-only; one item with no selection stays editable.
		return super.isReadOnly()
				|| ((2 > this.items.length) && isItemSelected());
	}

	private int getItemIndex(final String itemValue) {
		if (Utils.isNullOrEmpty(itemValue)) {
			return -1;
		}
		// Linear search in which the first match wins, so the lowest index is returned.
		for (int i = 0; i < this.items.length; i++) {
			if (itemValue.equals(this.items[i].getValue())) {
				return i;
			}
		}
		return -1;
	}
	
	public int getItemsCount() {
		return this.items.length;
	}
	
	public boolean hasItem(final String itemValue) {
		return -1 != getItemIndex(itemValue);
	}
	
	public boolean isItemSelected() {
		return -1 != this.selectedIndex;
	}

	public ListFieldItem getSelectedItem() {
		return -1 == this.selectedIndex ? null : this.items[this.selectedIndex];
	}

	public int getSelectedItemIndex() {
		return this.selectedIndex;
	}

	public void selectItem(final String itemValue) {
		this.selectedIndex = getItemIndex(itemValue);
	}

	public void selectItem(final int itemIndex) {
		// The index is clamped: -5 gives -1, and with 3 items, 7 gives 2; with no items the upper
		// clamp gives -1.
		if (itemIndex < -1) {
			this.selectedIndex = -1;
		} else if (this.items.length <= itemIndex) {
			this.selectedIndex = this.items.length - 1;
		} else {
			this.selectedIndex = itemIndex;
		}
	}
	
	public ListFieldItem getItem(final String itemValue) {
		final int i = getItemIndex(itemValue);
		return -1 == i ? null : this.items[i];
	}

	@Override
	public Object getValue() {
		// Returns null when no item is selected.
		return isItemSelected() ? getSelectedItem().getValue() : null;
	}

	@Override
	public void setValue(final Object value) {
		// Null becomes "", which clears the selection. Other objects are matched by toString, so
		// Integer 2 selects the item with value "2".
		final String val = (null != value) ? value.toString() : "";
		selectItem(val);
	}

	@Override
	public boolean isValueSet() {
		return isItemSelected();
	}

	@Override
	protected DialogField duplicate(final Dialog dst) {
		return new DialogListField(this);
	}
}
