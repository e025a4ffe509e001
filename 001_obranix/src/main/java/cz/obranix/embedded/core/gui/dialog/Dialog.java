package cz.obranix.embedded.core.gui.dialog;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.session.ScanProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog model.
 */
public class Dialog {
   /** ID corresponding for an invalid dialog */
   public static final int ID_INVALID = -1;
   /** ID for default/unspecified dialog */
   public static final int ID_DEFAULT = 0;
   /** Blank invalid dialog instance */
   public static final Dialog INVALID = new Dialog(new JSONObject());
   /** List of field types supported */
   protected static final DialogFieldType dialogFieldTypes = new DialogFieldType();
   /** Dialog ID */
   protected int id;
   /** Dialog version */
   protected int version;
   /** Dialog name */
   protected String name;
   /** Dialog fields */
   protected DialogField[] fields;
   /** The stored result code */
   protected int result;

   /** Empty dialog */
   protected Dialog() {
   }

   /**
    * Copies the content of another dialog by means of a deep clone.
    *
    *
    * @param   src Source dialog to copy from.
    */
   protected Dialog(final Dialog src) {
      // The result code is not copied, so a duplicate starts with result 0. Fields are duplicated
      // with this new dialog passed as their owner.
      id = src.id;
      version = src.version;
      name = src.name;
      fields = importFields(src.fields);
   }

   /**
    * Calls {@link #initialize(JSONObject)} to initialize Dialog, then
    * {@link #initFields(JSONObject)} to initialize the fields.
    *
    *
    * @param   src JSONObject containing data for the object
    */
   public Dialog(final JSONObject src) {
      // Both calls can be overridden and run during construction, before a subclass's own field
      // initializers.
      initialize(src);
      initFields(src);
   }

   /**
    * Gets the dialog-unique ID of this dialog.
    *
    *
    * @return the id
    */
   public int getId() {
      return id;
   }

   /**
    * Gets the version of this dialog
    * @return the version
    */
   public int getVersion() {
      return version;
   }

   /**
    * Gets the display name.
    *
    *
    * @return the name of this dialog for display purposes in GUI.
    */
   public String getName() {
      return name;
   }

   /**
    * Gets field types controller.
    *
    *
    * @return the supported field types
    */
   protected DialogFieldType getFieldTypes() {
      return dialogFieldTypes;
   }

   /**
    * Gets the stored result code.
    *
    *
    * @return the short result code set by {@link #setResult(int)}
    */
   public int getResult() {
      return result;
   }

   /**
    * Sets the stored result code to a given one.
    * 
    *
    * @param   result the new result code
    */
   public void setResult(final int result) {
      this.result = result;
   }

   /**
    * Gets auto-entry field.
    *
    *
    * @return the only editable field without a value, null if there is none or more than one.
    */
   public DialogField getAutoEntryField() {
      // A second candidate ends the search with null. No fields also gives null.
      DialogField result = null;
      for (int i = 0; i < fields.length; i++) {
         final DialogField field = fields[i];
         if (!field.isReadOnly() && !field.isValueSet()) {
            if (null != result) {
               return null;
            }

            result = field;
         }
      }
      return result;
   }

   /**
    * Gets the maximum version of this dialog the terminal currently accepts.
    *
    *
    * @return maximum version
    */
   public static int getItemMaxVersion() {
      return Terminal.getInstance().getDialogsVersion();
   }

   /**
    * Checks if is valid.
    *
    *
    * @return dialog version the terminal supports and is able to process
    * properly (the same epoch, lower or same release).
    */
   public boolean isValid() {
      // Clears the low 16 bits before comparing. Version 0x00020005 becomes 0x00020000 and is
      // accepted when the terminal version is at least 0x00020000.
      return (version & ~0xffff) <= Terminal.getInstance().getDialogsVersion();
   }

   /**
    * Checks if is read only.
    *
    *
    * @return true if all fields are read only -> details view, false otherwise -> edit view
    */
   public boolean isReadOnly() {
      // A dialog without fields counts as read only.
      for (int i = 0; i < fields.length; i++) {
         if (!fields[i].isReadOnly()) {
            return false;
         }
      }
      return true;
   }

   /**
    * Gets the cloned array of the dialog fields.
    *
    *
    * @return the fields
    */
   public DialogField[] getFields() {
      try {
         // Only the array is new; its elements are the same field objects this dialog uses.
         return (DialogField[]) fields.clone();
      }
      catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Gets the specified field from the list.
    *
    *
    * @param   id the ID of the field
    * @return the field in the dialog matching the ID, null if not found
    */
   public DialogField getField(final int id) {
      for (int i = 0; i < fields.length; i++) {
         // The nested list field of a phone book destination is checked before the outer field, so
         // it wins on a shared ID.
         if (fields[i] instanceof ScanProfile.FaxPhoneBookDestination) {
            final DialogField listField = ((ScanProfile.FaxPhoneBookDestination) fields[i]).getListField();
            if (listField.getId() == id) {
               return listField;
            }
         }

         if (fields[i].getId() == id) {
            return fields[i];
         }
      }
      return null;
   }

   /**
    * Import fields from other dialog.
    *
    *
    * @param   src Source array of fields to import from.
    * @return Returns array of duplicates of all the given fields.
    */
   protected DialogField[] importFields(final DialogField[] src) {
      try {
         // The clone only supplies an array of the same type and length; every slot is then
         // replaced by a duplicate.
         final DialogField[] dst = (DialogField[]) src.clone();
         for (int i = 0; i < src.length; i++) {
            dst[i] = src[i].duplicate(this);
         }
         return dst;
      }
      catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Create duplicate of the dialog.
    * 
    *
    * @return the copied object
    */
   public Dialog duplicate() {
      return new Dialog(this);
   }

   /**
    * Read item field from JSONObject
    *
    *
    * @param   src The JSONObject containing all the data about the field and its value.
    * @return Field object corresponding with data from the source.
    */
   protected DialogField readField(final JSONObject src) {
      // A null source, or an unknown or missing type code (optInt gives 0), yields the shared
      // DialogField.INVALID instance.
      DialogField item = DialogField.INVALID;

      if (null == src) {
         return item;
      }

      // Codes 500 to 503 map to text, list, check and dataset fields.
      switch (src.optInt("type")) {
         case 500: {
            item = new DialogTextField(src);
            break;
         }
         case 501: {
            item = new DialogListField(src);
            break;
         }
         case 502: {
            item = new DialogCheckField(src);
            break;
         }
         case 503: {
            item = new DialogDatasetField(src);
            break;
         }
         default:
            break;
      }
      return item;
   }

   /**
    * Determines whether a particular field type is supported.
    *
    *
    * @param   fieldType Field type ID.
    * @return true if the specified field type is supported by this controller, false otherwise -> Field is ignored.
    */
   protected boolean isFieldTypeSupported(final int fieldType) {
      return getFieldTypes().isValid(fieldType);
   }

   /**
    * Perform additional fields validation if needed.
    *
    *
    * @param   fields Temporary ArrayList with initialized fields to be validated
    */
   protected void validateFields(final ArrayList fields) {
   }

   /**
    * Sets field to read-only state.
    *
    *
    * @param   field field to be set in read-only mode
    */
   protected static void makeReadOnly(final DialogField field) {
      field.setReadOnly(true);
   }

   /**
    * Initializes the values from JSONObject
    *
    *
    * @param   src the source of data
    */
   protected void initialize(final JSONObject src) {
      // A missing id gives 0, which equals ID_DEFAULT. A missing name gives an empty string.
      id = src.optInt("id");
      version = Utils.parseVersion(src.optString("version"));
      name = src.optString("name");
   }

   /**
    * Initialize the fields from JSONObject.
    *
    *
    * @param   src JSONObject with the dialog fields. 
    */
   protected void initFields(final JSONObject src) {
      final HashMap fieldsMap = new HashMap();
      final ArrayList postProcessFields = new ArrayList();

      final JSONArray js = src.optJSONArray("fields");
      // A missing or non-array "fields" entry gives a dialog with no fields, not an error.
      final int len = null == js ? 0 : js.length();
      for (int i = 0; i < len; i++) {
         final DialogField field = readField(js.optJSONObject(i));

         // Fields that fail validation or have a type outside the supported list are skipped.
         if (!field.isValid() || !isFieldTypeSupported(field.getType())) {
            if (Logger.isDebug()) {
               Logger.debug("Invalid dialog field " + field.id + " '" + field.name + "', ignoring.");
            }
            continue;
         }

         // Post-processing waits until every field is read, so processFields also sees fields
         // listed later in the JSON.
         if (field.isPostProcessingRequired()) {
            postProcessFields.add(field);
         }

         // Keyed by ID: a later field with the same ID replaces the earlier one in the map.
         fieldsMap.put(new Integer(field.getId()), field);
      }

      for (int i = 0; i < postProcessFields.size(); i++) {
         final DialogField field = (DialogField) postProcessFields.get(i);
         field.processFields(fieldsMap);
      }

      // HashMap order is not JSON order, so the order of the final fields array is unspecified.
      final ArrayList fields = new ArrayList(fieldsMap.values());
      // Subclasses can change this list before it becomes the fields array.
      validateFields(fields);

      this.fields = (DialogField[]) fields.toArray(new DialogField[fields.size()]);
   }

   /**
    * Override values from the JSON source.
    *
    *
    * @param   src the JSON source
    */
   public void initValues(final JSONObject src) {
      if (null == src) {
         return;
      }

      for (int i = 0; i < fields.length; i++) {
         // Values are keyed by the field ID as a decimal string, e.g. field 7 reads key "7".
         // Fields without an entry keep their value.
         final Object value = src.opt(Integer.toString(fields[i].getId()));
         if (null != value) {
            fields[i].setValue(value);
         }
      }
   }

   /**
    * The the JSONArray containing the ids of all private text fields on the dialog.
    *
    *
    * @return JSONArray with ids of private (password) text fields.
    */
   public JSONArray getPrivateFieldsId() {
      final JSONArray result = new JSONArray();

      for (int i = 0; i < fields.length; i++) {
         // text fields only
         if (fields[i].getType() != 500) {
            continue;
         }

         final DialogTextField textField = (DialogTextField) fields[i];
         // private input type
         if (textField.getInputType() == 1) {
            result.put(textField.getId());
         }
      }
      return result;
   }

   /**
    * Create object of the values.
    *
    *
    * @param   dst Object to write the values.
    * @throws JSONException the jSON exception
    */
   public void writeValues(final JSONObject dst) throws JSONException {
      for (int i = 0; i < fields.length; i++) {
         // Null values are omitted. Keys use the same decimal-ID form that initValues reads.
         final Object value = fields[i].getValue();
         if (null != value) {
            dst.put(Integer.toString(fields[i].getId()), value);
         }
      }
   }

   /**
    * Perform the cleanup of the unmodifiable data and removes unwanted values from the fields.
    */
   public void cleanUp() {
      for (int i = 0; i < fields.length; i++) {
         fields[i].cleanUp();
      }
   }

   /**
    * Unlocks all the fields.
    */
   public void unlock() {
      for (int i = 0; i < fields.length; i++) {
         fields[i].unlock();
      }
   }

   /**
    * Throws the given Throwable unchecked. The declared return type lets callers write "throw
    * rethrow(e)" so the compiler sees the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T { throw (T) thrown; }
}
