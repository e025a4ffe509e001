package cz.obranix.embedded.core.gui.dialog;

import org.json.JSONObject;

/**
 * Dialog checkbox field.
 */
public class DialogCheckField extends DialogField implements CheckField {
   private boolean check;

   /** Empty field */
   protected DialogCheckField() {
   }

   /**
    * Copies the content of another check field by means of a deep clone.
    *
    *
    * @param src the source field to be copied
    */
   protected DialogCheckField(final DialogCheckField src) {
      super(src);
      // Base field state is copied by the super constructor; only the check state is copied here.
      check = src.check;
   }

   /**
    * Instantiates a new dialog check field.
    *
    *
    * @param src the src
    */
   protected DialogCheckField(final JSONObject src) {
      // Initialization happens only for a non-null source; otherwise base defaults remain.
      initialize(src);
   }

   /**
    * Initialize checkbox field from JSONObject.
    *
    *
    * @param src Containing all the needed data.
    */
   protected void initialize(final JSONObject src) {
      if (null == src) {
         return;
      }
      super.initialize(src);

      // Accepts a boolean or a number. optBoolean falls back to the default when "value" is not
      // boolean, so 1 checks the field while 0, 2 or a missing value leave it unchecked.
      this.check = src.optBoolean("value", 1 == src.optInt("value"));
   }

   public boolean isChecked() {
      return check;
   }

   public void setChecked(final boolean value) {
      this.check = value;
   }

   /**
    * Returns the value of this field, wrapped in a Boolean instance.
    */
   public Object getValue() {
      return new Boolean(this.check);
   }

   /**
    * Sets a new value of this field by converting the given object to a
    * boolean if necessary.
    * 
    *
    * @param value New value of this field.
    */
   public void setValue(final Object value) {
      if (value instanceof Boolean) {
         setChecked(((Boolean) value).booleanValue());
      }
      else if (value instanceof String) {
         final String s = ((String) value).toLowerCase().trim();
         // Trimmed and case-insensitive: " TRUE " and "1" check the field, "yes" does not.
         setChecked("true".equals(s) || "1".equals(s));
      }
      else {
         // Any other type, including null and numbers, unchecks the field. Unlike initialize, an
         // Integer 1 gives false here.
         setChecked(false);
      }
   }

   /**
    * Boolean fields always have a value (false or true).
    */
   public boolean isValueSet() {
      return true;
   }

   protected DialogField duplicate(final Dialog dst) {
      return new DialogCheckField(this);
   }
}
