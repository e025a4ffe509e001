// Stand-in for the printer's own Java runtime (device SDK), written only from the project's callers.
package jp.co.ricoh.dsdk.function.scan.attribute.standard;

import jp.co.ricoh.dsdk.function.Attribute;

public enum ScanImageDensity implements Attribute {
    DENSITY_DEFAULT, DENSITY_LEVEL1, DENSITY_LEVEL3, DENSITY_LEVEL4, DENSITY_LEVEL5, DENSITY_LEVEL6, DENSITY_LEVEL7, DENSITY_LEVEL9;
}
