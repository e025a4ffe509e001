package cz.obranix.embedded.core.gui.dialog;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.net.serverlink.ServerApi;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dataset field.
 */
public class DialogDatasetField extends DialogField {
   private String dsReference;
   private boolean multiselect;
   private boolean customInput;
   private boolean external;
   private boolean favorites;
   private String filter;
   private String validator;

   /** List of selected items. */
   private DialogDatasetFieldItem[] valueItems = new DialogDatasetFieldItem[0];
   /** List of displayed items. */
   private DialogDatasetFieldItem[] viewItems = new DialogDatasetFieldItem[0];

   /**
    * Constructs the instance by copying all settings from the given field.
    *
    *
    * @param   src the source of field to be copied
    */
   protected DialogDatasetField(final DialogDatasetField src) {
      super(src);

      dsReference = src.dsReference;
      multiselect = src.multiselect;
      customInput = src.customInput;
      external = src.external;
      favorites = src.favorites;
      filter = src.filter;
      validator = src.validator;
      // Items are copied so that selecting in the duplicate leaves the source untouched.
      valueItems = duplicateItems(src.valueItems);
      viewItems = duplicateItems(src.viewItems);
   }

   /**
    * Creates a new class to represent dataset field and initialize it.
    * @param   src JSONObject containing all the information.
    */
   public DialogDatasetField(final JSONObject src) {
      initialize(src);
   }

   /**
    * Initializes the values of this field from a given JSON object.
    * @param   src the JSONObject containing the values needed to be initialized.
    */
   protected void initialize(final JSONObject src) {
      // The base class receives null too, before this method returns.
      super.initialize(src);
      if (null == src) {
         return;
      }
      this.dsReference = src.optString("dsReference");
      this.multiselect = Utils.optBool(src, "multiselect");
      this.customInput = Utils.optBool(src, "customInput");
      this.external = Utils.optBool(src, "external");
      this.favorites = Utils.optBool(src, "favorites");
      this.filter = src.optString("filter");
      this.validator = src.optString("validator");

      // The selection comes from value.items; a missing entry gives an empty array.
      valueItems = readItems(src.optJSONObject("value"));
   }

   /**
    * Checks whether this field is valid.
    *
    * @return Returns true if super and dsReference are valid, otherwise false.
    */
   public boolean isValid() {
      // A field without a dataset reference is invalid and is dropped by Dialog.initFields.
      return super.isValid() && !Utils.isNullOrEmpty(dsReference);
   }
   /**
    * Returns the referenced dataset ID.
    * @return a String with the referenced dataset ID.
    */
   public String getDsReference() {
      return dsReference;
   }
   /**
    * Defines whether multiple selection is allowed.
    * @return true if multi-selection is allowed, otherwise false.
    */
   public boolean isMultiselect() {
      return multiselect;
   }
   /**
    * Get custom input from the fields.
    * @return true if custom input is allowed, otherwise false.
    */
   public boolean isCustomInput() {
      return customInput;
   }
   /**
    * Checks whether a search by external dataset is offered. 
    * @return true if external search is offered, otherwise false.
    */
   public boolean isExternal() {
      return external;
   }
   /**
    * Checks if favorites are used.
    * @return true if favorites are used, otherwise false.
    */
   public boolean hasFavorites() {
      return favorites;
   }
   /**
    * Return the validator of the dataset.
    * @return the validator as a String.
    */
   public String getValidator() {
      return validator;
   }
   /**
    * Checks if value is set.
    * @return true if any of the valueItems is selected, otherwise false.
    */
   public boolean isValueSet() {
      // Items present but not selected do not count as a value.
      for (int i = 0; i < valueItems.length; i++) {
         if (valueItems[i].isSelected()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Get the value of the object of DialogDatasetField and returns it.
    * @return the value of the object
    */
   public Object getValue() {
      final JSONObject result = new JSONObject();

      try {
         final JSONArray items = new JSONArray();
         result.put("items", items);
         for (int i = 0; i < valueItems.length; i++) {
            // toJson(false) writes id and flags, plus name and value only for typed-in items with
            // id 0.
            items.put(valueItems[i].toJson(false));
         }
      }
      catch (JSONException e) {
         // On failure the partly filled object is still returned.
         Logger.error("Error during dataset '" + getDsReference() + "' JSON conversion, some values may be missing.", e);
      }

      return result;
   }
   /**
    * Sets the value of the DialogDatasetField object to the given value.
    * @param src the new value of the dataset.
    */
   public void setValue(final Object src) {
      // Anything other than a JSONObject, including null, clears the selection.
      final JSONObject js = src instanceof JSONObject ? (JSONObject) src : null;
      setValueItems(readItems(js));
   }

   /**
    * Gets the list of items with value set,
    * used when user opens a dataset or modifies its selection.
    *
    *
    * @return array of items in the field
    */
   public DialogDatasetFieldItem[] getValueItems() {
      // Returns the internal array, not a copy.
      return valueItems;
   }

   /**
    * Assigns the selected items in the list.
    *
    *
    * @param   items array of items, null sets empty array
    */
   public void setValueItems(final DialogDatasetFieldItem[] items) {
      if (null == items) {
         valueItems = new DialogDatasetFieldItem[0];
         return;
      }

      // Stored as given, without a copy.
      valueItems = items;
   }

   /**
    * Assigns the selected items in the list.
    *
    *
    * @param    src A JSONArray to be used for initialization. 
    */
   public void setValueItems(final JSONArray src) {
      valueItems = readItems(src);
   }

   /**
    * Gets the list of items currently in the view,
    * used when user opens a dataset or modifies its selection.
    *
    * @return array of items in the field
    */
   public DialogDatasetFieldItem[] getViewItems() {
      return viewItems;
   }

   /**
    * Sets a new filter to the view list, retrieves the matching items from the server
    * and attempts to preserve the selection.
    *
    *
    * @param   filter New filter to be set
    * @param   keptItems Items newly selected by the user, will be kept (selected)
    * @return Returns array of items set as the view list
    * @throws Exception if the dataset cannot be retrieved
    */
   public DialogDatasetFieldItem[] setView(final String filter, final DialogDatasetFieldItem[] keptItems) throws Exception {
      // Delegates with offset 0 and count 0.
      return setView(filter, 0, 0, keptItems);
   }

   /**
    * Sets a new filter to the view list, retrieves the matching items from the server
    * and attempts to preserve the selection.
    *
    *
    * @param   filter New filter to be set
    * @param   offset Offset of first item to be returned
    * @param   count Maximum number of items to be returned
    * @param   keptItems Items newly selected by the user, will be kept (selected)
    * @return Returns array of items set as the view list
    * @throws Exception if the dataset cannot be retrieved
    */
   public DialogDatasetFieldItem[] setView(final String filter, final int offset, final int count, final DialogDatasetFieldItem[] keptItems)
          throws Exception {
      // The server call comes first. If it throws, filter and viewItems keep their previous
      // values.
      final JSONObject js = ServerApi.getInstance().getDataset(dsReference, filter, offset, count);
      this.filter = filter;
      viewItems = readItems(js);

      if (null != keptItems && 0 != keptItems.length) {
         // preserve selection but keep order
         final DialogDatasetFieldItem[] sortedView = (DialogDatasetFieldItem[]) viewItems.clone();
         for (int i = 0; i < sortedView.length; i++) {
            sortedView[i].tag = i;
         }

         // Sorting is required by binarySearch. Nonzero IDs order by ID; items with ID 0 compare
         // by value.
         Arrays.sort(sortedView);
         for (int i = 0; i < keptItems.length; i++) {
            final DialogDatasetFieldItem item = keptItems[i];
            if (null == item || !item.isValid()) {
               continue;
            }

            final int pos = Arrays.binarySearch(sortedView, item);
            if (pos >= 0) {
               // The kept item object replaces the view item, so the user's selected and favorite
               // flags win. If several view items compare equal, only one is replaced.
               viewItems[sortedView[pos].tag] = item;
            }
         }

         if (!Utils.isNullOrEmpty(filter)) {
            // filtering: keep list as is
            return viewItems;
         }

         // otherwise exclude all items with id=0 except favorites
         int dst = 0;
         // In-place compaction. IDs [5, 0, 7] with the 0 not a favorite become [5, 7] and dst ends
         // at 2.
         for (int src = 0; src < viewItems.length; src++) {
            if (viewItems[src].getId() != 0 || viewItems[src].isFavorite()) {
               viewItems[dst++] = viewItems[src];
            }
         }
         // The array is reallocated only when something was removed.
         if (dst < viewItems.length) {
            final DialogDatasetFieldItem[] items = viewItems;
            viewItems = new DialogDatasetFieldItem[dst];
            System.arraycopy(items, 0, viewItems, 0, dst);
         }
         return viewItems;
      }
      // Without kept items, items with ID 0 are not removed.
      return viewItems;
   }

   /**
    * Clears the filter.
    */
   public void clearView() {
      // Only the view and filter are reset; the selection stays.
      viewItems = new DialogDatasetFieldItem[0];
      filter = "";
   }

   /**
    * Final cleanup before server interaction,
    * used to deselect unwanted items,
    * and prepare data for edit.
    */
   public void cleanUp() {
      super.cleanUp();

      // Unselected items are dropped and the order of the rest is kept.
      final ArrayList items = new ArrayList();
      for (int i = 0; i < valueItems.length; i++) {
         if (valueItems[i].isSelected()) {
            items.add(valueItems[i]);
         }
      }

      valueItems = (DialogDatasetFieldItem[]) items.toArray(new DialogDatasetFieldItem[items.size()]);
   }

   /**
    * Reads the Array field included in the JSONObject parameter.
    * @param src The JSONObject containing a DialogDatasetFieldItem Array.
    * @return array with dataset field items.
    */
   private DialogDatasetFieldItem[] readItems(final JSONObject src) {
      if (null == src) {
         return new DialogDatasetFieldItem[0];
      }

      return readItems(src.optJSONArray("items"));
   }

   /**
    * Reads item field from JSONArray.
    * @param src JSONArray containing the JSON to be read.
    * @return DialogDatasetFieldItem[] with items read from the JSONArray.
    */
   private DialogDatasetFieldItem[] readItems(final JSONArray src) {
      if (null == src) {
         return new DialogDatasetFieldItem[0];
      }

      final ArrayList result = new ArrayList();

      final int len = src.length();
      for (int i = 0; i < len; i++) {
         final JSONObject js = src.optJSONObject(i);
         // A null or non-object entry becomes an item with ID -1, which fails isValid and is
         // skipped below.
         final DialogDatasetFieldItem item = new DialogDatasetFieldItem(js);

         if (!item.isValid()) {
            Logger.error("Dataset skipping an invalid item at position " + i + ", JSON '" + js + "'.");
            continue;
         }

         result.add(item);
      }

      Logger.debug("Dataset processed " + result.size() + " source item(s) from JSON.");
      return (DialogDatasetFieldItem[]) result.toArray(new DialogDatasetFieldItem[result.size()]);
   }

   /**
    * Clones all data (including the data model items) into the array.
    *
    *
    * @param src the source of items
    * @return DialogDatasetFieldItem[] with the items.
    */
   private DialogDatasetFieldItem[] duplicateItems(final DialogDatasetFieldItem[] src) {
      try {
         // The clone only supplies type and length; each slot is then replaced by a copy.
         final DialogDatasetFieldItem[] result = (DialogDatasetFieldItem[]) src.clone();
         for (int i = 0; i < result.length; i++) {
            result[i] = new DialogDatasetFieldItem(result[i]);
         }

         return result;
      }
      catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Duplicate the DialogDatasetField via deep-cloning.
    */
   protected DialogField duplicate(final Dialog dst) {
      return new DialogDatasetField(this);
   }
   /**
    * Throws the given Throwable unchecked so callers can write "throw rethrow(e)".
    */
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T { throw (T) thrown; }
}
