// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.xlet;

import java.util.Map;
import jp.co.ricoh.dsdk.panel.Container;

/**
 * What the host gives the Xlet: its container inside the root frame and its properties
 * (jp.co.ricoh.dsdk.xlet.home, .installedPath, .productID).
 */
public class XletContext {
    final Container container;
    final Map properties;

    public XletContext(Container container, Map properties) {
        this.container = container;
        this.properties = properties;
    }

    public Container getContainer() throws UnavailableContainerException {
        if (container == null) {
            throw new UnavailableContainerException("no container");
        }
        return container;
    }

    public Object getXletProperty(String key) {
        return properties.get(key);
    }
}
