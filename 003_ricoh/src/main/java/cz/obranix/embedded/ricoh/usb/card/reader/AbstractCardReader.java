/*
 * Abstract CardListener with no members; subclasses must supply all three callbacks.
 */
package cz.obranix.embedded.ricoh.usb.card.reader;

public abstract class AbstractCardReader implements CardListener {

}
