// Stand-in (not the maker's code): an app installed on the device, as listed in its folder.
package ricoh.rxop.rxinst;

import java.util.Properties;

public class RicohJavaDeviceApp {

	private final String productId;
	private final Properties app;

	RicohJavaDeviceApp(String productId, Properties app) {
		this.productId = productId;
		this.app = app;
	}

	public String getProductID() {
		return productId;
	}

	public String getId() {
		return productId;
	}

	public String getName() {
		return app.getProperty("name");
	}

	public String getDescription() {
		return app.getProperty("description");
	}

	public String getVersion() {
		return app.getProperty("version");
	}

	/** "installed" or "started". */
	public String getState() {
		return app.getProperty("state");
	}
}
