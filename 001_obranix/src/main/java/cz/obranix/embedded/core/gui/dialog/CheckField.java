package cz.obranix.embedded.core.gui.dialog;

/**
 * Dialog checkbox field.
 */
public interface CheckField extends Field {
   /**
    * Returns a value indicating whether the field is checked.
    *
    *
    * @return true if checked, false otherwise
    */
   public boolean isChecked();

   /**
    * Sets the check state of this field.
    *
    *
    * @param   value value indicating if checked
    */
   public void setChecked(boolean value);
}
