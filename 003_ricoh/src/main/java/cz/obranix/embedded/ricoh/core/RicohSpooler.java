/*
 * Spooler variant that hands every local job to a new RicohPjlParser; the job argument does not
 * affect the choice.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.spooler.LocalJob;
import cz.obranix.embedded.core.spooler.Parser;
import cz.obranix.embedded.core.spooler.Spooler;

public class RicohSpooler extends Spooler {



    protected Parser getPjlParser(LocalJob job) {
        return new RicohPjlParser();

    }
}
