/*
 * Base type for dialog fields built from JSON objects: it holds the id, version, name, type and
 * flags, and subclasses store the actual value behind getValue and setValue. Locking saves the
 * current value and makes the field read-only. Unlocking writes the saved value back through
 * setValue, so any value set while locked is replaced on unlock. A field is valid only with a
 * non-zero id and a version of zero or at most Dialog.getItemMaxVersion().
 */
package cz.obranix.embedded.core.gui.dialog;

import java.util.Map;

import org.json.JSONObject;

public abstract class DialogField implements Field {
	public static final int ID_INVALID = 0;
	public static final int ID_DST_STATIC = -1000001;
	int id;
	private int version;
	String name = "";
	private int type;
	private boolean readOnly = true;
	private boolean emptyAllowed;
	private boolean locked;
	private Object unlockedValue;
	
	protected DialogField() {
	}

	/**
	 * The lock state is not copied, so a copy starts unlocked.
	 */
	protected DialogField(final DialogField src) {
		this.id = src.id;
		this.version = src.version;
		this.name = src.name;
		this.type = src.type;
		this.readOnly = src.readOnly;
		this.emptyAllowed = src.emptyAllowed;
	}

	protected DialogField(final JSONObject src) {
		initialize(src);
	}
	
	protected void initialize(final JSONObject src) {
		if (null == src) {
			return;
		}
		this.id = src.optInt("id");
		this.version = src.optInt("version");
		this.name = src.optString("name");
		this.type = src.optInt("type");
		// When the key is missing the default is 1, so the field is read-only; only exactly 1
		// counts as true, so 2 gives false.
		this.readOnly = 1 == src.optInt("readOnly", 1);
		this.emptyAllowed = 1 == src.optInt("emptyAllowed");
	}

	public int getVersion() {
		return this.version;
	}
	
	protected void setVersion(final int value) {
		this.version = value;
	}

	public int getId() {
		return this.id;
	}
	
	protected void setId(final int value) {
		this.id = value;
	}
	
	public String getName() {
		return this.name;
	}

	protected void setName(final String value) {
		this.name = value;
	}
	
	public int getType() {
		return this.type;
	}

	protected void setType(final int value) {
		this.type = value;
	}

	public boolean isReadOnly() {
		// A locked field reports read-only even when its readOnly flag is false.
		return this.readOnly || this.locked;
	}

	protected void setReadOnly(final boolean value) {
		this.readOnly = value;
	}

	public boolean isEmptyAllowed() {
		return this.emptyAllowed;
	}

	protected void setEmptyAllowed(final boolean value) {
		this.emptyAllowed = value;
	}

	protected boolean isLocked() {
		return this.locked;
	}
	
	public void lock() {
		// A repeated lock returns here, so the value saved by the first lock is kept.
		if (this.locked) {
			return;
		}
		// The value is read before locked is set, so it is the value the subclass held while the
		// field was still editable.
		this.unlockedValue = getValue();
		this.locked = true;
	}
	
	public void unlock() {
		if (!this.locked) {
			return;
		}
		this.locked = false;
		// The saved value is written back and then released.
		setValue(this.unlockedValue);
		this.unlockedValue = null;
	}

	public boolean isValid() {
		// Version 0 always passes; with a maximum of 3, version 3 is valid and version 4 is not.
		return (ID_INVALID != this.id)
			&& ((0 == this.version) || (this.version <= Dialog.getItemMaxVersion()));
	}

	public void cleanUp() {
		// nothing to do in default implementation
	}

	public abstract Object getValue(); 
	
	public abstract void setValue(Object value);

	public abstract boolean isValueSet();
	
	protected abstract DialogField duplicate(Dialog dst);
	
	/**
	 * Sentinel with id 0, so isValid is false; duplicate returns the same instance and getValue
	 * returns "".
	 */
	public static final DialogField INVALID = new DialogField() {
		@Override
		public void setValue(final Object src) {
		}

		@Override
		public boolean isValueSet() {
			return false;
		}

		@Override
		public Object getValue() {
			return "";
		}

		@Override
		protected DialogField duplicate(final Dialog dst) {
			return this;
		}
	};

	public boolean isPostProcessingRequired() {
		return false;
	}

	public void processFields(final Map<Integer, DialogField> fieldsMap) {
		//Nothing
	}
}
