/*
 * Builds the print options a user may edit for one or more server jobs (duplex, force mono and
 * copies) and converts them to and from JSON. One constructor works out the editable options from
 * the session and the selected jobs. The other rebuilds them from a JSON object of id-to-string
 * values. updateProperties then overwrites values by id, and toJSON writes out each property's
 * typed value. Each option is a JobProperty, which doubles as a dialog Field.
 */
package cz.obranix.embedded.core.session.job;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.gui.dialog.CheckField;
import cz.obranix.embedded.core.gui.dialog.Field;
import cz.obranix.embedded.core.net.serverlink.ServerJob;
import cz.obranix.embedded.core.session.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobProperties {
	
	public static final int PROPERTY_TYPE_NUMERIC = 1;
	public static final int PROPERTY_TYPE_CHECKBOX = 2;
	public static final int PROPERTY_TYPE_LIST = 3;
	
	/**
	 * Copies and duplex start editable and colour does not. checkEditableProperties only ever
	 * clears the first two and only ever sets the third, so a single job can decide each one.
	 */
	private boolean isCopiesEditable = true;
	private boolean isDuplexEditable = true;
	private boolean isColorEditable = false;
	
	private int defaultCopiesValue = 1;
	private boolean defaultDuplexValue = false;
	
	private List properties = new ArrayList();
	
	public JobProperties(Session session, JSONArray jobIds) {
		init(session, jobIds);
	}
	
	public JobProperties(String src) {
		initFromJSON(src);
	}
	
	/**
	 * Only the keys duplex, forceMono and copies become properties; any other key is skipped.
	 * Values are read with getString.
	 */
	private void initFromJSON(String src) {
		JSONObject props = new JSONObject(src);
		Iterator keys = props.keys();
		while(keys.hasNext()) {
			String id = (String) keys.next();
			String value = props.getString(id);
			if("duplex".equals(id))
				addProperty(new CheckJobProperty(id, Language.LBL_DUPLEX, value));
			if("forceMono".equals(id))
				addProperty(new CheckJobProperty(id, Language.LBL_FORCE_BW, value));
			if("copies".equals(id))
				addProperty(new NumericJobProperty(id, Language.LBL_COPIES, value));
		}
	}
	
	/**
	 * Each id must resolve through session.jobs to a ServerJob. Defaults are copied from a job
	 * only when exactly one id is given. With an empty array the loop does nothing, and duplex
	 * (false) and copies (1) are offered without forceMono.
	 */
	private void init(Session session, JSONArray jobIds) {
		for(int i = 0; i < jobIds.length(); i++)
			checkEditableProperties(session, (ServerJob)session.jobs.getJobById(jobIds.getString(i)), 1 == jobIds.length());
		initEditableProperties();
	}
	
	/**
	 * Duplex stays editable only if the session enables simplex and every job has parsed duplex;
	 * copies only if every job has parsed copies. Force mono is offered if any job parses as
	 * colour. For example, one mono job plus one colour job still offers force mono.
	 */
	private void checkEditableProperties(Session session, ServerJob job, boolean defaultValues) {
		if(!session.isPrintSimplexEnabled() || !job.isDuplexParsed())
			isDuplexEditable = false;
		if(job.isColorParsed() && job.isColor()) 
			isColorEditable = true;
		if(!job.isCopiesParsed())
			isCopiesEditable = false;
		if(defaultValues) { //init with default values of the single job
			defaultCopiesValue = job.getCopies();
			defaultDuplexValue = job.isDuplex();
		}
	}
	
	/**
	 * Properties are added in the order duplex, forceMono, copies, and force mono always starts
	 * unchecked.
	 */
	private void initEditableProperties() {
		if(isDuplexEditable)
			addProperty(new CheckJobProperty(
					"duplex", Language.LBL_DUPLEX, String.valueOf(defaultDuplexValue)));
		if(isColorEditable)
			addProperty(new CheckJobProperty(
					"forceMono", Language.LBL_FORCE_BW, "false"));
		if(isCopiesEditable)
			addProperty(new NumericJobProperty(
					"copies", Language.LBL_COPIES, String.valueOf(defaultCopiesValue)));
	}
	
	private void addProperty(JobProperty property) {
		properties.add(property);
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers show up in toJSON.
	 */
	public List getEditableProperties() {
		return properties;
	}
	
	/**
	 * Each key sets only the first property with that id. Keys with no matching property are
	 * dropped, so updates never add options.
	 */
	public void updateProperties(String updatedProperties) {
		JSONObject props = new JSONObject(updatedProperties);
		Iterator keys = props.keys();
		while(keys.hasNext()) {
			String id = (String) keys.next();
			String value = props.getString(id);
			for (int i = 0; i < properties.size(); i++) { //find property by id and set value
				JobProperty property = (JobProperty) properties.get(i);
				if(property.getId().equals(id)) {
					property.setValue(value);
					break;
				}
			}
		}
	}
	
	/*gets property values of JobProperty and puts to JSON
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		for (int i = 0; i < properties.size(); i++) {
			JobProperty property = (JobProperty) properties.get(i);
			// Values are typed: Integer for numeric, Boolean for checkbox and String for list
			// properties.
			result.put(property.getId(), property.getValue());
		}
		return result;
	}
	
	/**
	 * Base of the property kinds. It holds the value as a string and leaves getValue to
	 * subclasses, which convert it to their own type.
	 */
	public abstract static class JobProperty implements Field {
		
		private String id;
		private String name;
		protected String value;
		private int type;

		public JobProperty(String id, String name, String value, int type) {
			this.id = id;
			this.name = name;
			this.value = value;
			this.type = type;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isReadOnly() {
			return false;
		}

		public boolean isValueSet() {
			return !Utils.isNullOrEmpty(value);
		}

		/**
		 * Field-facing setter; an argument that is not a String raises ClassCastException.
		 */
		public void setValue(Object value) {
			this.value = (String) value;
		}

		public int getType() {
			return type;
		}

		public boolean isEmptyAllowed() {
			return false;
		}
	}

	/*property holding a list value
	 */
	public class ListJobProperty extends JobProperty {

		public ListJobProperty(String id, String name, String value) {
			super(id, name, value, PROPERTY_TYPE_LIST);
		}
		
		public Object getValue() {
			return value;
		}
	}

	public class NumericJobProperty extends JobProperty {

		public NumericJobProperty(String id, String name, String value) {
			super(id, name, value, PROPERTY_TYPE_NUMERIC);
		}
		
		public Object getValue() {
			// new Integer(String) parses decimal text, for example "2" gives 2, and throws
			// NumberFormatException for text such as "" or "two".
			return new Integer(value);
		}
	}

	public class CheckJobProperty extends JobProperty implements CheckField {

		public CheckJobProperty(String id, String name, String value) {
			super(id, name, value, PROPERTY_TYPE_CHECKBOX);
		}
		
		private Boolean getBoolVal() {
			// Boolean.valueOf(String) is true only for "true" in any case; every other string, and
			// null, gives false.
			return Boolean.valueOf(value);
		}

		public boolean isChecked() {
			Boolean boolVal = getBoolVal();
			return boolVal.booleanValue();
		}

		public void setChecked(boolean checked) {
			value = String.valueOf(checked);
		}
		
		public Object getValue() {
			return getBoolVal();
		}
	}
}
