/*
 * Limits resource downloads to responses with an image content type.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.ResourcesManager;

import java.net.HttpURLConnection;

public class RicohResourcesManager extends ResourcesManager {

    /**
     * The content type is logged; only an image is downloaded.
     */
    protected boolean checkHeaders(HttpURLConnection conn) {
        String contentType = conn.getHeaderField("Content-Type");
        Logger.info("Downloaded resource content-type: " + contentType);
    	// A missing header gives null and fails the check. The prefix match is case-sensitive, so
    	// Image/png is rejected.
    	return null != contentType && contentType.startsWith("image/");
    }
    
}
