/*
 * Callbacks for a card device's connection, received byte data and disconnection.
 */
package cz.obranix.embedded.ricoh.usb.card.reader;

public interface CardListener {
	public void connected();
	public void readByte (byte[] b);
	public void disconnected();
}
