package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.session.Counter;

/**
 * The device's global page counter, fed by the detection events and the scans.
 */
public class RicohCounter extends Counter {
}
