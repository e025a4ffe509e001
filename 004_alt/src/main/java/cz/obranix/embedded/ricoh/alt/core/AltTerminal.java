/*
 * Alt terminal that only calls the RicohTerminal constructor unchanged.
 */
package cz.obranix.embedded.ricoh.alt.core;

import cz.obranix.embedded.ricoh.core.RicohTerminal;

public class AltTerminal extends RicohTerminal {

    public AltTerminal() {
        super();
    }
}
