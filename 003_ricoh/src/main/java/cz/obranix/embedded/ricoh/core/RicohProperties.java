/*
 * Adds Ricoh settings to the shared Properties. Defaults come from reset and range rules from
 * normalize. Construction, JSON reading, JSON writing and copying all call normalize, so the
 * stored values stay within those ranges.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class RicohProperties extends Properties {
    public boolean easyScanEnabled = true;
    public boolean iconsEnabled = true;
    public String customerEmail = "";
    public String customerName = "";
    public int smtpPort = 25;
    public int defaultFormat;
    
    public RicohProperties() {
        reset();
        normalize();
    }

    @Override
    public final void reset() {
        super.reset();
        easyScanEnabled = true;
        iconsEnabled = true;
        // Also sets the base guiIdleTimeout to 30 for this device.
        guiIdleTimeout = 30;
        customerEmail = "";
        customerName = "";
    	smtpPort = 25;
        defaultFormat = 0x01;
    }

    @Override
    public void normalize() {
        super.normalize();
        // A port of 0 becomes 25, and any defaultFormat other than 0x01 or 0x08 becomes 0x01; for
        // example, 5 becomes 0x01.
        if (smtpPort == 0) smtpPort = 25;
        if (defaultFormat != 0x01 && defaultFormat != 0x08) defaultFormat = 0x01;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException, MyqException {
        super.parseJson(json);
        Object mask;
        
        // Only keys present in the JSON change a field. A key that holds JSON null also passes
        // this check, because org.json's opt returns JSONObject.NULL for it, and the opt getter
        // then falls back to its default; for example, a null smtpPort gives 25.
        mask = json.opt("easyScanEnabled");
        if (mask != null) easyScanEnabled = json.optBoolean("easyScanEnabled", true);

        mask = json.opt("iconsEnabled");
        if (mask != null) iconsEnabled = json.optBoolean("iconsEnabled", true);

        mask = json.opt("customerEmail");
        if (mask != null) customerEmail = json.optString("customerEmail", "");

        mask = json.opt("customerName");
        if (mask != null) customerName = json.optString("customerName", "");

        mask = json.opt("smtpPort");
        if (mask != null) smtpPort = json.optInt("smtpPort", 25);

        mask = json.opt("defaultFormat");
        if (mask != null) defaultFormat = json.optInt("defaultFormat", 0x01);

        normalize();
    }

    @Override
    public JSONObject toJson() throws JSONException {
    	normalize();
        JSONObject json = super.toJson();
        json.put("easyScanEnabled", easyScanEnabled);
        json.put("iconsEnabled", iconsEnabled);
        json.put("customerEmail", customerEmail);
        json.put("customerName", customerName);
        json.put("smtpPort", smtpPort);
        json.put("defaultFormat", defaultFormat);
        return json;
    }

    public RicohProperties(Properties other) {
        super(other);
        // When copying from a plain Properties, the Ricoh fields keep their initial values;
        // defaultFormat starts at 0, and normalize turns it into 0x01.
        if (other instanceof RicohProperties) {
            RicohProperties that = (RicohProperties)other;
            easyScanEnabled = that.easyScanEnabled;
            iconsEnabled = that.iconsEnabled;
            customerName = that.customerName;
            customerEmail = that.customerEmail;
            smtpPort = that.smtpPort;
            defaultFormat = that.defaultFormat;
        }
        normalize();
    }
}
