/*
 * Builds a scan profile dialog from JSON and turns its fields into a ScanParams object. The
 * constructor reads the JSON, and readField maps each field's numeric type to a settings, copies,
 * destination or generic field. initFields then splits the result into setting, custom and
 * destination arrays and rebuilds the combined field array in that order. getScanParams walks the
 * setting fields to collect each selected scan parameter, derives duplex from sides when it is
 * absent, and gathers destinations, falling back to one chosen by the target action. The nested
 * field classes handle their own JSON parsing, validity rules and copying, so a whole profile can
 * be duplicated.
 */
package cz.obranix.embedded.core.session;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.ScanParams;
import cz.obranix.embedded.core.gui.dialog.Dialog;
import cz.obranix.embedded.core.gui.dialog.DialogField;
import cz.obranix.embedded.core.gui.dialog.DialogFieldType;
import cz.obranix.embedded.core.gui.dialog.DialogListField;
import cz.obranix.embedded.core.gui.dialog.DialogListFieldItem;
import cz.obranix.embedded.core.gui.dialog.ListFieldItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Class representing a scan profile. */
public class ScanProfile extends Dialog {

	///////////////////////////////////////////////////////
	/// Constants
	////////////////////////////////////////////////////////

	public static final int VER_MAYOR = 0x01000000;
	/**
	 * Summed with VER_MAYOR by getDefaultProfile: 0x01000000 + 0x00010000 gives version
	 * 0x01010000.
	 */
	public static final int VER_MINOR = 0x00010000;

	/** Invalid profile ID constant. */
	public static final int ID_INVALID = -1;

	/**
	 * Id given to the profile built by getDefaultProfile.
	 */
	public static final int ID_DEFAULT = 0;

	/////////////////////////////////////////////////////////
	/// Types
	/////////////////////////////////////////////////////////

	public static class ProfileFieldType extends DialogFieldType {

		/**
		 * Returned by getScanParamFieldType when no scan parameter predicate matches.
		 */
		public static final int INVALID = 0x00;

		/**
		 * Scan setting types run from SCAN_START inclusive to SCAN_END exclusive, so 100 to 113; a
		 * new setting type needs a value below SCAN_END and a case in readField.
		 */
		public static final int SCAN_START = 100;
		public static final int SCAN_RESOLUTION = SCAN_START;
		public static final int SCAN_COLOR = 101;
		public static final int SCAN_FORMAT = 102;
		public static final int SCAN_SIDES = 103;
		public static final int SCAN_CONTINUOUS = 104;
		public static final int SCAN_SEPARATION = 105;
		public static final int SCAN_IMAGE = 106;
		public static final int SCAN_ORIENTATION = 107;
		public static final int SCAN_DENSITY = 108;
		public static final int SCAN_SIZE = 109;
		public static final int SCAN_COPIES = 110;
		public static final int FAX_TX_RESOLUTION = 111;
		public static final int SCAN_MIXED_SIZE = 112;
		public static final int SCAN_SKIP_BLANK_PAGE = 113;
		public static final int SCAN_END = 114;

		/**
		 * Destination types span 300 to 303; DST_END is exclusive.
		 */
		public static final int DST_START = 300;
		public static final int DST_STATIC = 300;
		public static final int DST_FAX_SERVER = 301;
		public static final int DST_FAX_RECIPIENT = 302;
		public static final int DST_FAX_BOOK = 303;
		public static final int DST_END = 304;

		/**
		 * Maps a field type to a label for logs; any value without a case, such as 0 or 504,
		 * yields "invalid".
		 */
		public static String toString(int src) {
			switch(src) {
				case SCAN_RESOLUTION: return "scan resolution";
				case SCAN_COLOR: return "scan color";
				case SCAN_FORMAT: return "scan format";
				case SCAN_SIDES: return "scan duplex";
				case SCAN_CONTINUOUS: return "scan continuous";
				case SCAN_IMAGE: return "scan image";
				case SCAN_SEPARATION: return "scan separation";
				case SCAN_ORIENTATION: return "scan orientation";
				case SCAN_DENSITY: return "scan density";
				case SCAN_SIZE: return "scan size";
				case SCAN_COPIES: return "scan copies";
				case FAX_TX_RESOLUTION: return "fax resolution";
				case SCAN_MIXED_SIZE: return "mixed size";
				case SCAN_SKIP_BLANK_PAGE: return "skip blank page";
				case DST_STATIC: return "destination static";
				case DST_FAX_SERVER: return "destination FAX server";
				case DST_FAX_RECIPIENT: return "destination FAX recipient";
				case DST_FAX_BOOK: return "destination FAX phone book";
			}
			return "invalid";
		}

		public static boolean isScanSetting(int type) {
			return (SCAN_START <= type) && (type < SCAN_END);
		}

		public static boolean isDestination(int type) {
			return (DST_START <= type) && (type < DST_END);
		}

		/**
		 * Custom field types are the four values 500 to 503; they have no constants and are read
		 * by the base dialog's readField.
		 */
		public static boolean isCustom(int type) {
			return (500 <= type) && (type < 504);
		}

		/**
		 * A type passes when it falls in any of the three ranges; for example 113 and 303 pass,
		 * while 114, 304 and 504 do not.
		 */
		public static boolean isTypeValid(int type) {
			return (isScanSetting(type) || isDestination(type) || isCustom(type));
		}

		/**
		 * Overrides the base type check so that the instance returned by getFieldTypes accepts
		 * exactly the three ranges.
		 */
		protected boolean isValid(int type) {
			return isTypeValid(type);
		}

		/**
		 * Classifies a scan parameter value by trying each ScanParams predicate in turn; the first
		 * match decides, so the order matters for any value that more than one predicate accepts,
		 * and INVALID is returned when none does.
		 */
		public static int getScanParamFieldType(int param) {
			return
				ScanParams.IntScanParam.isFormatParam(param) ? SCAN_FORMAT :
				ScanParams.IntScanParam.isColorParam(param) ? SCAN_COLOR :
				ScanParams.IntScanParam.isResParam(param) ? SCAN_RESOLUTION :
				ScanParams.IntScanParam.isSidesParam(param) ? SCAN_SIDES :
				ScanParams.IntScanParam.isContinuousParam(param) ? SCAN_CONTINUOUS :
				ScanParams.IntScanParam.isSeparationParam(param) ? SCAN_SEPARATION :
				ScanParams.IntScanParam.isImageParam(param) ? SCAN_IMAGE :
				ScanParams.IntScanParam.isOrientParam(param) ? SCAN_ORIENTATION :
				ScanParams.IntScanParam.isDensityParam(param) ? SCAN_DENSITY :
				ScanParams.IntScanParam.isSizeParam(param) ? SCAN_SIZE :
				ScanParams.IntScanParam.isCopiesParam(param) ? SCAN_COPIES :
				ScanParams.IntScanParam.isMixedSizeParam(param) ? SCAN_MIXED_SIZE :
				ScanParams.IntScanParam.isSkipBlankPageParam(param) ? SCAN_SKIP_BLANK_PAGE :
				ScanParams.IntScanParam.isFaxResParam(param) ? FAX_TX_RESOLUTION :
				INVALID;
		}

		/**
		 * Gives the fallback scan parameter for a setting type, used by initScanParam when a
		 * stored value is not valid; for example SCAN_COPIES yields 1400, and a type outside the
		 * settings range yields -1.
		 */
		public static int getDefaultScanParam(int type) {
			return
				SCAN_RESOLUTION == type ? 500 :
				SCAN_COLOR == type ? 700 :
				SCAN_FORMAT == type ? 100 :
				SCAN_SIDES == type ? 300 :
				SCAN_CONTINUOUS == type ? 800 :
				SCAN_SEPARATION == type ? 900 :
				SCAN_IMAGE == type ? 1000 :
				SCAN_ORIENTATION == type ? 1100 :
				SCAN_DENSITY == type ? 1200 :
				SCAN_SIZE == type ? 1300 :
				SCAN_COPIES == type ? 1400 :
				SCAN_MIXED_SIZE == type ? 1700 :
				SCAN_SKIP_BLANK_PAGE == type ? 1800 :
				FAX_TX_RESOLUTION == type ? 1600 :
				-1;
		}

	}

	/////////////////////////////////////////////////////////
	/// Static fields
	/////////////////////////////////////////////////////////

	protected static final ProfileFieldType profileFieldTypes = new ProfileFieldType();

	//////////////////////////////////////////////////////
	/// Class fields
	//////////////////////////////////////////////////////

	protected final Setting INVALID_SETTING = new Setting();
	/**
	 * Sentinel returned by getSettingField when no setting matches; built from null JSON, its
	 * initialize returns at once, so it carries no items.
	 */
	protected final SettingsProfileField INVALID_SETTINGS_FIELD = new SettingsProfileField((JSONObject) null);

	/** Cache key. */
	private String cacheKey;

	/**
	 * Action passed in by the caller; getDefaultScanDestination switches on it to choose a
	 * fallback destination.
	 */
	private int targetAction;

	/**
	 * The three arrays partition fields by type range, and combineFields concatenates them back
	 * into fields, so they must be replaced together.
	 */
	private SettingsProfileField[] settingFields;
	private DialogField[] customFields;
	private Destination[] destinationFields;

	//////////////////////////////////////////////////////
	/// Interface - IClonable
	//////////////////////////////////////////////////////

	protected ScanProfile(ScanProfile src) {
		// Copy constructor used by duplicate: each field group is imported separately and then
		// combined again, keeping the settings, customs, destinations order.
		super(src);
		cacheKey = src.cacheKey;
		targetAction = src.targetAction;
		settingFields = (SettingsProfileField[]) importFields(src.settingFields);
		customFields = importFields(src.customFields);
		destinationFields = (Destination[]) importFields(src.destinationFields);

		fields = combineFields(settingFields, customFields, destinationFields);
	}

	//////////////////////////////////////////////////////
	/// Interface - Dialog
	//////////////////////////////////////////////////////

	/** JSONObject CTOR.
	 *  @param src JSONObject from which to init the object.
	 *  @param targetAction Target action.
	 */
	public ScanProfile(JSONObject src, int targetAction) {
		// targetAction and cacheKey are set before initialize and initFields run; optString yields
		// an empty string when cacheKey is absent, which hasCacheKey treats as no key.
		this.targetAction = targetAction;
		cacheKey = src.optString("cacheKey");
		initialize(src);
		// initFields runs after initialize and partitions the fields that the base initFields
		// produces.
		initFields(src);
	}

	public Dialog duplicate() {
		return new ScanProfile(this);
	}

	//////////////////////////////////////////////////////
	/// Interface
	//////////////////////////////////////////////////////

	public boolean hasCacheKey() {
		return !Utils.isNullOrEmpty(cacheKey);
	}

	/** getTargetAction.
	 *  @return Target action.
	 */
	public int getTargetAction() {
		return targetAction;
	}

	protected DialogFieldType getFieldTypes() {
		return profileFieldTypes;
	}

	/**
	 * Each getter returns a shallow array clone: callers may reorder or replace entries without
	 * touching the profile, but the field objects themselves are shared.
	 */
	public DialogField[] getAllFields() { return (DialogField[]) fields.clone(); }
	public SettingsProfileField[] getSettingFields() { return (SettingsProfileField[]) settingFields.clone(); }
	public DialogField[] getCustomFields() { return (DialogField[]) customFields.clone(); }
	public Destination[] getDestinationFields() { return (Destination[]) destinationFields.clone(); }

	/** readField.
	 *  @param src Field source.
	 *  @return Created field.
	 */
	protected DialogField readField(JSONObject src) {

		// A null source yields the shared DialogField.INVALID rather than null.
		if(null == src) {
			return DialogField.INVALID;
		}

		// optInt yields 0 when type is missing, which matches no case and falls to the base
		// reader.
		switch(src.optInt("type")) {
			// Settings...
			case ProfileFieldType.SCAN_RESOLUTION:
			case ProfileFieldType.SCAN_COLOR:
			case ProfileFieldType.SCAN_FORMAT:
			case ProfileFieldType.SCAN_SIDES:
			case ProfileFieldType.SCAN_MIXED_SIZE:
			case ProfileFieldType.SCAN_CONTINUOUS:
			case ProfileFieldType.SCAN_SEPARATION:
			case ProfileFieldType.SCAN_IMAGE:
			case ProfileFieldType.SCAN_ORIENTATION:
			case ProfileFieldType.SCAN_DENSITY:
			case ProfileFieldType.SCAN_SIZE:
			case ProfileFieldType.FAX_TX_RESOLUTION:
			case ProfileFieldType.SCAN_SKIP_BLANK_PAGE:
				return new SettingsProfileField(src);
			// Copies get their own subclass, which converts between a copy count and its scan
			// parameter.
			case ProfileFieldType.SCAN_COPIES:
				return new CopiesSettingsProfileField(src);

			// Destinations...
			case ProfileFieldType.DST_STATIC:
				return new StaticDestination(src);
			case ProfileFieldType.DST_FAX_SERVER:
				return new FaxServerDestination(src);
			case ProfileFieldType.DST_FAX_RECIPIENT:
				return new FaxRecipientDestination(src);
			case ProfileFieldType.DST_FAX_BOOK:
				return new FaxPhoneBookDestination(src);

			// Unknown type - read as generic field...
			default:
				// Custom types 500 to 503 and anything else arrive here as generic fields; a type
				// in the settings or destination range must not reach this branch, because
				// initFields stores those fields into typed arrays.
				return super.readField(src);
		}

	}

	/**
	 * Empty hook called with the partitioned lists before they become arrays; an override can
	 * inspect or change the lists, but whatever it leaves must still match the array element
	 * types.
	 */
	protected void validateFields(ArrayList settings, ArrayList customs, ArrayList dsts) {
	}

	/** initFields.
	 *  Creates internal, more convenient arrays with the fields.
	 *  @param src Source to read from.
	 */
	protected void initFields(JSONObject src) {

		super.initFields(src);

		ArrayList settings = new ArrayList();
		ArrayList customs = new ArrayList();
		ArrayList dsts = new ArrayList();

		// Fields whose type lies in none of the three ranges go into no list and are dropped when
		// fields is rebuilt below; for example, a field of type 200 disappears.
		for(int i = 0; i < fields.length; i++) {
			final DialogField field = fields[i];
			final int type = field.getType();
			if(ProfileFieldType.isScanSetting(type)) {
				settings.add(field);
			}
			else if(ProfileFieldType.isCustom(type)) {
				customs.add(field);
			}
			else if(ProfileFieldType.isDestination(type)) {
				dsts.add(field);
			}
		}

		validateFields(settings, customs, dsts);

		// The typed toArray calls throw ArrayStoreException if a settings-range field is not a
		// SettingsProfileField or a destination-range field is not a Destination, which
		// readField's switch prevents.
		settingFields = (SettingsProfileField[]) settings.toArray(new SettingsProfileField[settings.size()]);
		customFields = (DialogField[]) customs.toArray(new DialogField[customs.size()]);
		destinationFields = (Destination[]) dsts.toArray(new Destination[dsts.size()]);

		fields = combineFields(settingFields, customFields, destinationFields);

	}

	/**
	 * Concatenates the three groups into a new array; for 2 settings, 1 custom and 3 destinations,
	 * the custom starts at index 2 and the destinations at index 3.
	 */
	private DialogField[] combineFields(DialogField[] settings, DialogField[] customs,
									   DialogField[] destinations) {
		DialogField[] result = new DialogField[settings.length + customs.length +
											 destinations.length];
		Utils.copy(settings, result, 0);
		Utils.copy(customs, result, settings.length);
		Utils.copy(destinations, result, settings.length + customs.length);
		return result;
	}

	/**
	 * Builds an empty profile for the action in info and stamps it with the default id and version
	 * 0x01010000; info must not be null.
	 */
	public static ScanProfile getDefaultProfile(ScanProfileManager.ProfileInfo info) throws JSONException {
		ScanProfile result = new ScanProfile(new JSONObject(), info.getTargetAction());
		result.id = ScanProfile.ID_DEFAULT;
		result.version = ScanProfile.VER_MAYOR + ScanProfile.VER_MINOR;
		return result;
	}

	public SettingsProfileField getSettingField(int type) {
		for(int i = 0; i < settingFields.length; i++) {
			if(type == settingFields[i].getType()) {
				return settingFields[i];
			}
		}
		return INVALID_SETTINGS_FIELD;
	}

	/**
	 * Collects the scan parameter of each setting field that has a selection, in settingFields
	 * order, and hands each one to setIntParam.
	 */
	public ScanParams getScanParams() {
		ScanParams result = new ScanParams();

		// -1 marks duplex as unset, so the check below can tell whether any selected setting
		// supplied it.
		result.duplex = -1;

		for(int i = 0; i < settingFields.length; i++) {
			if(settingFields[i].isItemSelected()) {
				int param = settingFields[i].getSelectedScanParam();
				result.setIntParam(param);
			}
		}

		// Trace: with no duplex setting and sides 302, duplex becomes 1502; sides 303 gives 1503;
		// any other sides value gives 301.
		if(-1 == result.duplex) {
			if(Logger.isDebug()) Logger.debug("Print DUPLEX parameter not present, setting it to scan SIDES.");
			result.duplex =
				302 == result.sides ? 1502 :
				303 == result.sides ? 1503 : 301;
		}

		// getScanDestinations as defined here returns at least one destination, though its
		// fallback can be the INVALID destination when the target action has no case.
		result.destinations = getScanDestinations();

		return result;
	}

	/**
	 *
	 * @return Non-empty array of scan destinations valid for this profile.
	 */
	protected ScanParams.ScanDestination[] getScanDestinations() {
		// The HashSet drops destinations that are equal by their equals and hashCode, and the
		// array built from it has no defined order.
		HashSet result = new HashSet();

		for(int i = 0; i < destinationFields.length; i++) {
			ScanParams.ScanDestination[] dsts = destinationFields[i].getScanDestinations();
			for(int j = 0; j < dsts.length; j++) {
				// Only destinations that report themselves valid are kept.
				if(dsts[j].isValid()) result.add(dsts[j]);
			}

		}

		// With no valid destination, one fallback is added, so the returned array then has exactly
		// one element.
		if(0 == result.size()) {
			result.add(getDefaultScanDestination());
		}

		return (ScanParams.ScanDestination[])
			result.toArray(new ScanParams.ScanDestination[result.size()]);
	}

	/**
	 * Action 4 maps to COPY, 5 to PROFILE, 6 to FAX and 8 to USB; any other action, including the
	 * 0 used by INVALID, yields ScanDestination.INVALID.
	 */
	protected ScanParams.ScanDestination getDefaultScanDestination() {
		switch(targetAction) {
			case 4:
				return ScanParams.ScanDestination.COPY;
			case 5:
				return ScanParams.ScanDestination.PROFILE;
			case 6:
				return ScanParams.ScanDestination.FAX;
			case 8:
				return ScanParams.ScanDestination.USB;
		}
		return ScanParams.ScanDestination.INVALID;
	}

	/**
	 * Prefix for log lines; id 3 with cache key abc gives "Profile id 3 cache key 'abc' ", with a
	 * trailing space before the message that follows.
	 */
	public String getLogHdr() {
		return new StringBuffer().
			append("Profile id ").append(id).append(" cache key '").append(cacheKey).append("' ").toString();
	}

	/**
	 * Shared placeholder profile built from empty JSON with action 0.
	 */
	public static final ScanProfile INVALID = new ScanProfile(new JSONObject(), 0);

	//////////////////////////////////////////////////////
	/// Settings - Setting
	//////////////////////////////////////////////////////

	public class Setting extends DialogListFieldItem {

		/**
		 * Stays -1 until initialize resolves a parameter, and remains -1 for items read with a
		 * type outside the settings range.
		 */
		private int scanParam = -1;

		public int getScanParam() { return scanParam; }

		protected Setting() {
		}

		/**
		 * Copies scanParam alongside the base item state.
		 */
		protected Setting(Setting src) {
			super(src);
			scanParam = src.scanParam;
		}

		protected Setting(JSONObject src, int type) {
			initialize(src, type);
		}

		/**
		 * Null JSON leaves the item at its defaults; a non-setting type stops after the base
		 * fields, leaving scanParam at -1.
		 */
		protected void initialize(JSONObject src, int type) {

			if(null == src) {
				return;
			}

			super.initialize(src);

			if(!ProfileFieldType.isScanSetting(type)) {
				return;
			}

			// An explicit setting key wins; when it is absent the item's value is used, and either
			// way an invalid number is replaced by the type's default, so a bad value under
			// SCAN_RESOLUTION becomes 500.
			int n = src.optInt("setting", -1);
			scanParam = ((-1 == n) ? initScanParam(getValue(), type, false) :
				initScanParam(n, type, false));

		}

		/**
		 * Delegates to the target field, so the copy is created as an inner object of the target
		 * field's profile, not this one.
		 */
		protected DialogListFieldItem duplicate(DialogListField dst) {
			return ((SettingsProfileField) dst).duplicateSetting(this);
		}

		/**
		 * An item is valid only with a non-empty value and a valid scan parameter.
		 */
		public boolean isValid() {
			return (!"".equals(getValue()) &&
				ScanParams.IntScanParam.isValid(scanParam));
		}

		public boolean isVisible() {
			return ScanParams.IntScanParam.isSpecific(scanParam);
		}

	}

	//////////////////////////////////////////////////////
	/// Settings - SettingsProfileField
	//////////////////////////////////////////////////////

	public class SettingsProfileField extends DialogListField {

		//////////////////////////////////////////////////////
		/// CTOR
		//////////////////////////////////////////////////////

		protected SettingsProfileField() {
		}

		protected SettingsProfileField(SettingsProfileField src) {
			super(src);
		}

		protected SettingsProfileField(JSONObject src) {
			initialize(src);
		}

		//////////////////////////////////////////////////////
		/// Interface - DialogField
		//////////////////////////////////////////////////////

		protected void initialize(JSONObject src) {

			// Null JSON leaves the field empty, as with INVALID_SETTINGS_FIELD.
			if(null == src) {
				return;
			}

			super.initialize(src);

			String s = src.optString("value");
			// The value key only fills in a missing selection: a field already selected by the
			// base reader, an invalid field or an empty value is left as it is.
			if(isItemSelected() || !isValid() || Utils.isNullOrEmpty(s)) {
				return;
			}

			// The value is parsed to a scan parameter, defaulting by type when it cannot be
			// parsed, and the first item carrying that parameter is selected; if none carries it,
			// the selection is unchanged.
			int param = initScanParam(s, getType(), true);
			setSelectedScanParam(param);

		}

		/**
		 * Items are built with this field's type, so Setting.initialize knows which default to
		 * use.
		 */
		protected DialogListFieldItem readItem(JSONObject src) {
			return new Setting(src, getType());
		}

		//////////////////////////////////////////////////////
		/// Interface
		//////////////////////////////////////////////////////

		public int getSelectedScanParam() {
			// Returns -1 when no item is selected, otherwise the selected item's scan parameter.
			return (-1 == getSelectedIndex() ? -1 :
				((Setting) getItems()[getSelectedIndex()]).getScanParam());
		}

		/**
		 * The first item with a matching parameter is selected; with no match nothing changes.
		 */
		public void setSelectedScanParam(int param) {
			ListFieldItem[] items = getItems();
			for(int i = 0; i < items.length; i++) {
				if(((Setting) items[i]).getScanParam() == param) {
					setSelectedIndex(i);
					break;
				}
			}
		}

		public Setting[] getSettingsView() {
			return (Setting[]) getItemsView();
		}

		public Setting getSetting(String value) {
			return (Setting) getItem(value);
		}

		//////////////////////////////////////////////////////
		/// Support
		//////////////////////////////////////////////////////

		protected DialogField duplicate(Dialog dst) {
			// The qualified new binds the copy to the destination profile, so its inner Setting
			// objects belong to that profile too.
			return ((ScanProfile) dst).new SettingsProfileField(this);
		}

		/**
		 * The unqualified new here uses this field's enclosing profile.
		 */
		protected Setting duplicateSetting(Setting src) {
			return new Setting(src);
		}

	}

	/**
	 * Setting field for copy counts: getValue and setValue exchange counts, while the items hold
	 * scan parameters offset by 1400.
	 */
	public class CopiesSettingsProfileField extends SettingsProfileField {

		public CopiesSettingsProfileField() {
		}

		public CopiesSettingsProfileField(SettingsProfileField src) {
			super(src);
		}

		public CopiesSettingsProfileField(JSONObject src) {
			super(src);
		}

		//////////////////////////////////////////////////////
		/// Interface - DialogField
		//////////////////////////////////////////////////////

		public Object getValue() {
			// A null base value is passed through unchanged.
			Object value = super.getValue();
			if(value == null)
				return value;

			int i = getSelectedScanParam();
			// A default parameter reads as one copy; otherwise the count is the parameter minus
			// 1400, so 1403 gives 3.
			if(ScanParams.IntScanParam.isDefault(i)) {
				value = new Integer(1);
				return value;
			}

			i -= 1400;
			value = new Integer(i);
			return value;
		}

		/** setValue - defined in interface DialogField.
		 * 	@param value Value to set.
		 */
		public void setValue(Object value) {
			// A string count is shifted by 1400 before it reaches the base field, so "3" becomes
			// 1403; a non-numeric string makes parseInt throw NumberFormatException.
			if(value instanceof String) {
				int valueInt = Integer.parseInt((String) value);
				valueInt += 1400;	// copies scan params start at 1400

				// Counts that would reach 1500 or more, such as "100", are dropped without
				// changing the field.
				if(valueInt >= 1500)
					return;

				value = new Integer(valueInt);
				super.setValue(value);
			} else {
				// Non-string values go to the base field unchanged, without the 1400 offset.
				super.setValue(value);
			}
		}

		protected DialogField duplicate(Dialog dst) {
			return ((ScanProfile) dst).new CopiesSettingsProfileField(this);
		}

	}

	//////////////////////////////////////////////////////
	/// Destinations
	//////////////////////////////////////////////////////

	public static abstract class Destination extends DialogField {

		//////////////////////////////////////////////////////
		/// CTOR
		//////////////////////////////////////////////////////

		protected Destination() {
		}

		protected Destination(Destination src) {
			super(src);
		}

		protected Destination(JSONObject src) {
			initialize(src);
		}

		//////////////////////////////////////////////////////
		/// Interface - DialogField
		//////////////////////////////////////////////////////

		protected void initialize(JSONObject src) {
			if(null == src) {
				return;
			}
			super.initialize(src);
		}

		/**
		 * A destination is valid only if the base check passes and its type is in the 300 to 303
		 * range.
		 */
		public boolean isValid() {
			return (super.isValid() && ProfileFieldType.isDestination(getType()));
		}

		/**
		 * Default destination list for types that do not override it: a single PROFILE
		 * destination.
		 */
		public ScanParams.ScanDestination[] getScanDestinations() {
			return new ScanParams.ScanDestination[] {
				ScanParams.ScanDestination.PROFILE
			};
		}

		/** Read only (invalid) static object instance. */
		protected static final Destination INVALID = new Destination() {
			// Shared read-only instance: values are ignored, it never reports a value, and
			// duplicate returns the same object.
			public Object getValue() { return null; }
			public void setValue(Object src) {}
			public boolean isValueSet() { return false; }
			protected DialogField duplicate(Dialog dst) { return this; }
		};

	}

	/**
	 * Destination identified only by its name; it carries no value, reports its value as always
	 * set, and inherits the single PROFILE scan destination.
	 */
	public static class StaticDestination extends Destination {

		protected StaticDestination() {
		}

		protected StaticDestination(StaticDestination src) {
			super(src);
		}

		protected StaticDestination(JSONObject src) {
			initialize(src);
		}

		//////////////////////////////////////////////////////
		/// Interface - DialogField
		//////////////////////////////////////////////////////

		protected void initialize(JSONObject src) {
			if(null == src)
				return;
			super.initialize(src);
			// Every static destination gets the fixed id -1000001 after the base fields are read,
			// replacing any id from the JSON.
			setId(-1000001);
		}

		/**
		 * Besides the type check, a static destination needs a non-empty name.
		 */
		public boolean isValid() {
			return (super.isValid() && !Utils.isNullOrEmpty(getName()));
		}

		public Object getValue() { return null; }

		public void setValue(Object src) {}

		public boolean isValueSet() { return true; }

		protected DialogField duplicate(Dialog dst) {
			return new StaticDestination(this);
		}

	}

	/**
	 * Destination holding one fax number, which becomes a single fax scan destination.
	 */
	public static class FaxRecipientDestination extends Destination {

		//////////////////////////////////////////////////////
		/// Class fields
		//////////////////////////////////////////////////////

		protected String recipientNumber;

		//////////////////////////////////////////////////////
		/// CTOR
		//////////////////////////////////////////////////////

		protected FaxRecipientDestination() {
		}

		/**
		 * Copy constructor; the number string is shared with the source.
		 */
		public FaxRecipientDestination(FaxRecipientDestination faxServerDestination) {
			super(faxServerDestination);
			this.recipientNumber = faxServerDestination.recipientNumber;
		}

		protected FaxRecipientDestination(JSONObject src) {
			initialize(src);
		}

		//////////////////////////////////////////////////////
		/// Interface - DialogListField
		//////////////////////////////////////////////////////

		public Object getValue() {
			return recipientNumber;
		}

		/**
		 * Accepts only a JSONObject and reads its num key; anything else, including null, clears
		 * the number to an empty string, and a missing key also gives an empty string.
		 */
		public void setValue(Object src) {

			if(!(src instanceof JSONObject)) {
				recipientNumber = "";
				return;
			}

			recipientNumber = ((JSONObject) src).
				optString("num", "");

		}

		//////////////////////////////////////////////////////
		/// Interface
		//////////////////////////////////////////////////////

		public void setRecNumber(String address) {
			recipientNumber = address;
		}

		public String getRecNumber() {
			return recipientNumber;
		}

		//////////////////////////////////////////////////////
		/// Support
		//////////////////////////////////////////////////////

		public boolean isValueSet() {
			// Null or empty numbers count as unset; the number is null until setValue or
			// setRecNumber runs.
			return !Utils.isNullOrEmpty(recipientNumber);
		}

		protected DialogField duplicate(Dialog dst) {
			return new FaxRecipientDestination(this);
		}

		/**
		 * Wraps the current number in one fax destination, which the profile keeps only if it
		 * reports itself valid.
		 */
		public ScanParams.ScanDestination[] getScanDestinations() {
			return new ScanParams.ScanDestination[] {
				new ScanParams.FaxScanDestination(getRecNumber())
			};
		}

	}

	/**
	 * Fax destination whose number comes from a separate list field named by listFieldId, which
	 * processFields claims from the dialog's field map.
	 */
	public static class FaxPhoneBookDestination extends FaxRecipientDestination {

		//////////////////////////////////////////////////////
		/// Class fields
		//////////////////////////////////////////////////////

		private int listFieldId;
		/**
		 * Set by processFields; null means no list was found or listFieldId was not positive.
		 */
		private DialogField listField;

		//////////////////////////////////////////////////////
		/// CTOR
		//////////////////////////////////////////////////////

		protected FaxPhoneBookDestination() {
		}

		/**
		 * The list field reference is shared with the source, not duplicated.
		 */
		public FaxPhoneBookDestination(FaxPhoneBookDestination src) {
			super(src);
			this.listFieldId = src.listFieldId;
			this.listField = src.listField;
		}

		public FaxPhoneBookDestination(JSONObject src) {
			super(src);
		}

		//////////////////////////////////////////////////////
		/// Interface - DialogListField
		//////////////////////////////////////////////////////

		public void setValue(Object src) {
			// Reads the number under the key formed from listFieldId, so id 7 reads key "7"; src
			// must be a JSONObject, and a missing key gives an empty string.
			recipientNumber = ((JSONObject) src).
				optString(String.valueOf(listFieldId));
		}

		protected void initialize(JSONObject src) {

			// The JSON constructor passes through FaxRecipientDestination, whose constructor calls
			// this override; listFieldId has no field initializer, so the value set here survives
			// the rest of the subclass construction.
			if(null == src) {
				return;
			}

			super.initialize(src);
			// optInt gives 0 when the key is absent, which processFields treats as no list.
			listFieldId = src.optInt("listFieldId");

		}

		//////////////////////////////////////////////////////
		/// Interface
		//////////////////////////////////////////////////////

		public DialogField getListField() {
			return listField;
		}

		public boolean isListAvailable() {
			return (null != listField);
		}

		//////////////////////////////////////////////////////
		/// Support
		//////////////////////////////////////////////////////

		protected DialogField duplicate(Dialog dst) {
			return new FaxPhoneBookDestination(this);
		}

		public boolean isPostProcessingRequired() {
			return true;
		}

		public ScanParams.ScanDestination[] getScanDestinations() {
			return new ScanParams.ScanDestination[] {
				new ScanParams.FaxScanDestination(getRecNumber())
			};
		}

		/**
		 * Removes the list field from the map so this destination owns it; with listFieldId 0 or
		 * below, the map is left alone, and with no matching entry, listField becomes null.
		 */
		public void processFields(Map fieldsMap) {
			if(this.listFieldId > 0) {
				listField = (DialogField) fieldsMap.remove(new Integer(this.listFieldId));
			}
		}

	}

	/**
	 * Fax server destination: template holds an address pattern with quoted tokens, and address
	 * holds the filled-in result once it passes the mail address check.
	 */
	public static class FaxServerDestination extends Destination {

		/**
		 * The tokens include their single quotes, so the template must contain 'num' literally.
		 */
		public static final String NUM_TOKEN = "'num'";
		public static final String REC_TOKEN = "'rec'";
		public static final String USR_TOKEN = "'usr'";

		public static final int MAX_FAX_ADDR_TEMPLATE_LEN = 1024;

		//////////////////////////////////////////////////////
		/// Class fields
		//////////////////////////////////////////////////////

		/** FAX address template. */
		private String template = "";

		/** FAX server address. */
		private String address = "";

		//////////////////////////////////////////////////////
		/// CTOR
		//////////////////////////////////////////////////////

		protected FaxServerDestination() {
		}

		/**
		 * setAddress re-checks the copied address, so a copied address that fails the mail check
		 * becomes empty.
		 */
		public FaxServerDestination(FaxServerDestination src) {
			super(src);
			template = src.template;
			setAddress(src.address);
		}

		protected FaxServerDestination(JSONObject src) {
			initialize(src);
		}

		//////////////////////////////////////////////////////
		/// Interface - DialogField
		//////////////////////////////////////////////////////

		protected void initialize(JSONObject src) {

			if(null == src) {
				return;
			}

			super.initialize(src);

			// The template is not checked here, isValid() does it.
			template = src.optString("address");

		}

		//////////////////////////////////////////////////////
		/// Interface
		//////////////////////////////////////////////////////

		public String getTemplate() {
			return template;
		}

		public String getAddress() {
			return address;
		}

		/**
		 * An address that fails the mail check is stored as an empty string, which isValueSet
		 * reports as unset.
		 */
		public void setAddress(String addr) {
			address = Utils.isMailAddrValid(addr) ? addr : "";
		}

		/**
		 * Builds the address from the template; any failure leaves the address empty instead of
		 * throwing.
		 */
		public void setAddress(String num, String rec, String usr) {
			try {
				address = createFaxAddr(num, rec, usr);
			}
			catch(MyqException e) {
				address = "";
			}
		}

		/**
		 * True when the template contains the 'rec' token, meaning a recipient part is substituted
		 * into the address.
		 */
		public boolean isFaxRecipientUsed() {
			return (!Utils.isNullOrEmpty(template) && -1 != template.indexOf(REC_TOKEN));
		}

		/**
		 * Dry run of createFaxAddr that reports success without storing the address; failures are
		 * logged only in debug mode.
		 */
		public boolean isFaxAddrValid(String num, String rec, String usr) {
			if(Utils.isNullOrEmpty(template)) {
				return false;
			}

			try {
				createFaxAddr(num, rec, usr);
				return true;
			}
			catch(Exception e) {
				if(Logger.isDebug()) Logger.debug("Fax address refused.", e);
			}

			return false;
		}

		/**
		 * Fills the template by replacing 'num', 'rec' and 'usr' through Utils.replace; num is
		 * required, while a null rec or usr becomes an empty string, so num 123 replaces the 'num'
		 * token with 123. The result must pass the mail address check, or the method throws.
		 */
		protected String createFaxAddr(String num, String rec, String usr)
				throws MyqException {

			if(null == template || 0 == template.length()) {
				throw new MyqException("Fax address invalid - the address template is empty.");
			}

			if(null == num || 0 == num.length()) {
				throw new MyqException("Fax address invalid - the num field is empty.");
			}

			if(null == rec) {
				rec = "";
			}

			if(null == usr) {
				usr = "";
			}

			StringBuffer sb = new StringBuffer(template);
			Utils.replace(sb, NUM_TOKEN, num);
			Utils.replace(sb, REC_TOKEN, rec);
			Utils.replace(sb, USR_TOKEN, usr);

			String result = sb.toString();
			if(!Utils.isMailAddrValid(result)) {
				throw new MyqException(new StringBuffer().append("Fax address invalid - '").
					append(result).append("' is not a valid e-mail address.").toString());
			}

			return result;
		}

		//////////////////////////////////////////////////////
		/// Support
		//////////////////////////////////////////////////////

		public Object getValue() { return address; }

		/**
		 * Non-string values clear the address; strings go through the mail check in setAddress.
		 */
		public void setValue(Object value) {
			if(!(value instanceof String)) {
				address = "";
				return;
			}
			setAddress((String) value);
		}

		public boolean isValueSet() { return !Utils.isNullOrEmpty(address); }

		/**
		 * Validity needs the 'num' token in the template; the 'rec' and 'usr' tokens are optional.
		 */
		public boolean isValid() {
			return (super.isValid() && null != template && -1 != template.indexOf(NUM_TOKEN));
		}

		protected DialogField duplicate(Dialog dst) {
			return new FaxServerDestination(this);
		}

	}

	///////////////////////////////////////////////////////
	/// Common
	///////////////////////////////////////////////////////

	protected int initScanParam(String param, int type, boolean substitute) {

		// Parses the text as an integer; null or non-numeric text leaves n at -1, and the int
		// overload then decides whether -1 is kept or replaced by the type default.
		int n = -1;
		try{
			n = Integer.valueOf(param);
		}
		catch(Exception e) {
		}

		return initScanParam(n, type, substitute);

	}

	/**
	 * Keeps a parameter that ScanParams accepts and otherwise returns the type's default, which is
	 * -1 for types outside the settings range.
	 */
	protected int initScanParam(int param, int type, boolean substitute) {
		return (ScanParams.IntScanParam.isValid(param)) ? param :
			ProfileFieldType.getDefaultScanParam(type);
	}

}
