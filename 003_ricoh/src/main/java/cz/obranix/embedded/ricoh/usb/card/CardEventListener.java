/*
 * Empty interface that declares no methods, so implementing it requires nothing.
 */
package cz.obranix.embedded.ricoh.usb.card;

public interface CardEventListener {
}
