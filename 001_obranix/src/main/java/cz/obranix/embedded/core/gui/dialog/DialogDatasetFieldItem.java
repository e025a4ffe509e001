package cz.obranix.embedded.core.gui.dialog;

import cz.obranix.embedded.core.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dataset field item Basic serializable information.
 */
public class DialogDatasetFieldItem implements Comparable {
   /** Item ID, -1 means invalid value */
   private int id;
   /** Item value (can be used in new free-typed entry) */
   private String value;
   /** Item name, same as value when not provided by server */
   private String name;
   /** Item description */
   private String description;
   /** True where user marked the item as favorite */
   private boolean favorite;
   /** True where user already selected the item */
   private boolean selected;
   /**
    * Value used during sorting to keep the position of item in the original list
    */
   protected int tag;

   /**
    * Constructs an empty item.
    */
   public DialogDatasetFieldItem() {
      // ID stays 0 and name and value are empty, so this item fails isValid. INVALID is built this
      // way.
      value = "";
      name = "";
      description = "";
   }

   /**
    * Creates a copy by means of a deep clone.
    * 
    *
    * @param   src the source item to be copied
    */
   public DialogDatasetFieldItem(final DialogDatasetFieldItem src) {
      id = src.id;
      value = src.value;
      name = src.name;
      description = src.description;
      favorite = src.favorite;
      selected = src.selected;
      // The tag is copied too, so a copy keeps its sort position index.
      tag = src.tag;
   }

   /**
    * Instantiates a new dialog item field.
    * 
    *
    * @param src Containing all the data needed to create the Field.
    */
   public DialogDatasetFieldItem(final JSONObject src) {
      if (null == src) {
         // A null source gives ID -1, which is always invalid. Value, name and description stay
         // null.
         id = -1;
         return;
      }
      // A missing ID gives -1, so the item is dropped. The name falls back to the value when
      // absent.
      id = src.optInt("id", -1);
      value = src.optString("value");
      name = src.optString("name", value);
      description = src.optString("description");
      favorite = Utils.optBool(src, "favorite");
      selected = Utils.optBool(src, "selected");
   }

   /**
    * Check if the Field is valid.
    * @return valid id and either valid name or valid value.
    */
   public boolean isValid() {
      // ID 0 with value "x" is valid; ID -1 never is.
      return -1 != id && (!Utils.isNullOrEmpty(name) || !Utils.isNullOrEmpty(value));
   }

   /**
    * Get the item ID.
    * @return The ID as an integer.
    */
   public int getId() {
      return id;
   }
   /**
    * Set the item ID.
    * @param id Integer containing the ID to be set.
    */
   public void setId(final int id) {
      this.id = id;
   }
   /**
    * Get the value of the item.
    * @return the value as a String.
    */
   public String getValue() {
      return value;
   }
   /**
    * Set the value of the item.
    * @param value String containing the value to be set.
    */
   public void setValue(final String value) {
      this.value = null == value ? "" : value;
   }
   /**
    * Get the name of the item.
    * @return String containing the name of the item.
    */
   public String getName() {
      return name;
   }
   /**
    * Set the name of the item.
    * @param name String containing the new name to be set.
    */
   public void setName(final String name) {
      this.name = null == name ? "" : name;
   }
   /**
    * Get the description of the item.
    * @return String with the description
    */
   public String getDescription() {
      return description;
   }
   /**
    * Set the description of the item.
    * @param description String containing the new description to be set.
    */
   public void setDescription(final String description) {
      this.description = null == description ? "" : description;
   }

   /**
    * Check if user marked the item as favorite.
    * @return true if item is favorite, otherwise false.
    */
   public boolean isFavorite() {
      return favorite;
   }
   /**
    * Set the favorite attribute of the item.
    * @param favorite boolean that defines if the item is favorite.
    */
   public void setFavorite(final boolean favorite) {
      this.favorite = favorite;
   }
   /**
    * Check if user already selected the item.
    * @return true if item is selected, otherwise false.
    */
   public boolean isSelected() {
      return selected;
   }
   /**
    * Set the status of the item to selected value.
    * @param selected selected state as boolean.
    */
   public void setSelected(final boolean selected) {
      this.selected = selected;
   }

   /**
    * Create a new JSONObject and copy all the data to it.
    * @param fullObject If true, it will return a full Object otherwise it will copy only the selected values.
    * @return JSONObject with the selected or all values.
    * @throws JSONException
    */
   public JSONObject toJson(final boolean fullObject) throws JSONException {
      final JSONObject result = new JSONObject();

      result.put("id", id);
      // Flags are written as integers 1 or 0, not as JSON booleans.
      result.put("favorite", isFavorite() ? 1 : 0);
      result.put("selected", isSelected() ? 1 : 0);
      if (fullObject) {
         result.put("name", getName());
         result.put("value", getValue());
         result.put("description", getDescription());
      }
      else if (0 == id) {
         // typed-in values also carry their name and value
         result.put("name", getName());
         result.put("value", getValue());
      }
      return result;
   }

   /**
    * Create a new deeply cloned DialogDatasetFieldItem.
    * @param dst The field containing the source data.
    * @return the new DialogDatasetFieldItem.
    */
   protected DialogDatasetFieldItem duplicate(final DialogDatasetField dst) {
      return new DialogDatasetFieldItem(this);
   }

   /**
    * Compare the IDs and values of the objects and returns and integer value of the result.
    * @param o Object to compare with.
    * @return 1 if o is not the instance of the DialogDatasetFieldItem,
    * otherwise -1 if current id is lower than compared id or 1 if higher. Also returns 0 if IDs match.
    * When both IDs are zero, the values are compared instead.
    */
   public int compareTo(final Object o) {
      if (!(o instanceof DialogDatasetFieldItem)) {
         return 1;
      }

      final DialogDatasetFieldItem j = (DialogDatasetFieldItem) o;
      // A nonzero ID on either side decides; only two items with ID 0 are matched by their value text.
      if (id != 0 || j.id != 0) {
         // Explicit comparisons instead of subtraction avoid int overflow: MIN_VALUE minus 1 would
         // wrap to a positive number.
         return id < j.id ? -1 : j.id < id ? 1 : 0;
      }

      return value.compareTo(j.value);
   }

   /**
    * Create a hash code of the object and return it.
    * @return the ID if nonzero, otherwise the hash code of the item value.
    */
   public int hashCode() {
      // Matches equals: equal nonzero IDs give equal hashes, and items with ID 0 that are equal by
      // value hash by that value.
      return 0 != id ? id : value.hashCode();
   }

   /**
    * Compare current object with the other object and check if they are identical. 
    * @param o Object to compare with.
    * @return true if current object is identical to compared object, otherwise false.
    */
   public boolean equals(final Object o) {
      // A non-item argument makes compareTo return 1, so equals gives false.
      return 0 == compareTo(o);
   }

   /** Auxiliary empty item */
   protected static final DialogDatasetFieldItem INVALID = new DialogDatasetFieldItem();
}
