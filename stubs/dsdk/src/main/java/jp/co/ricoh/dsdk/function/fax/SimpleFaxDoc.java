// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.fax;

public class SimpleFaxDoc {
    final java.net.URL url;
    final FaxDocFlavor.URL flavor;

    public SimpleFaxDoc(java.net.URL url, FaxDocFlavor.URL flavor, Object attributes) {
        this.url = url;
        this.flavor = flavor;
    }
}
