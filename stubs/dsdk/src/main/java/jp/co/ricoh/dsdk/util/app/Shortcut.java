// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.util.app;

/** A device application: a built-in one by type, or an Xlet by product ID. */
public class Shortcut {
    final AppType type;
    final String productId;

    public Shortcut(AppType type) {
        this.type = type;
        this.productId = null;
    }

    public Shortcut(String productId) {
        this.type = AppType.XLET;
        this.productId = productId;
    }

    public String getName() {
        return productId != null ? productId : type.name();
    }

    public String getProductId() {
        return productId;
    }
}
