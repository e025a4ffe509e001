/*
 * A field whose value is one text string plus an input type, TYPE_GENERIC or TYPE_PASSWORD, both
 * read from JSON. The literal text "null" in JSON becomes empty text.
 */
package cz.obranix.embedded.core.gui.dialog;

import cz.obranix.embedded.core.Utils;

import org.json.JSONObject;

public class DialogTextField extends DialogField {
	public static final int TYPE_GENERIC = 0;
	public static final int TYPE_PASSWORD = 1;

	private String text = "";
	private int inputType;

	public int getInputType() {
		return inputType;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	protected DialogTextField() {
	}
	
	protected DialogTextField(final DialogTextField src) {
		super(src);
		setText(src.text);
		setInputType(src.inputType);
	}

	protected DialogTextField(final JSONObject src) {
		initialize(src);
	}
	
	protected void initialize(final JSONObject src) {
		if (null == src) {
			return;
		}
		super.initialize(src);
		
		String value = src.optString("value");
		// A missing input type defaults to TYPE_GENERIC.
		if ("null".equals(value)) {
			value = "";
		}

		setText(value);
		setInputType(src.optInt("inputType", TYPE_GENERIC));
	}

	public String getText() {
		return this.text;
	}
	
	public void setText(final String value) {
		this.text = value;
	}

	@Override
	public Object getValue() {
		return this.text;
	}
	
	@Override
	public void setValue(final Object value) {
		Object _value = value;
		// Only a String is stored as given; any other object, including a number, sets the text to
		// null instead of its string form.
		if (!(value instanceof String)) {
			_value = null;
		}
		setText((String)_value);
	}

	@Override
	public boolean isValueSet() {
		return !Utils.isNullOrEmpty(this.text);
	}
	
	@Override
	protected DialogField duplicate(final Dialog dst) {
		return new DialogTextField(this);
	}
}
