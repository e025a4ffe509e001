/*
 * One list entry with a display name, a submitted value and a description, read from JSON. When
 * "name" is absent the name falls back to the value, so an entry that gives only a value is still
 * valid. An entry with neither has an empty name and fails isValid. INVALID is a blank instance
 * that DialogListField uses as the starting reference while it filters repeated values.
 */
package cz.obranix.embedded.core.gui.dialog;

import cz.obranix.embedded.core.Utils;

import org.json.JSONObject;

public class DialogListFieldItem implements ListFieldItem {
	public static final String VAL_INVALID = "";
	
	private String name = "";
	private String value = VAL_INVALID;
	private String description = "";
	
	protected DialogListFieldItem() {
	}
	
	protected DialogListFieldItem(final DialogListFieldItem src) {
		this.name = src.name;
		this.value = src.value;
		this.description = src.description;
	}

	protected DialogListFieldItem(final JSONObject src) {
		initialize(src);
	}
	
	protected void initialize(final JSONObject src) {
		if (null == src) {
			return;
		}
		this.value = src.optString("value");
		// The fallback applies only when the key is missing; an explicit empty name stays empty
		// and makes the item invalid.
		this.name = src.optString("name", this.value);
		this.description = src.optString("description");
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean isValid() {
		return !Utils.isNullOrEmpty(this.name);
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isSupported() {
		return true;
	}
	
	protected DialogListFieldItem duplicate(final DialogListField dst) {
		return new DialogListFieldItem(this);
	}

	protected static final DialogListFieldItem INVALID = new DialogListFieldItem();
}
