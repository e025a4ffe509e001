package cz.obranix.embedded.core.net.serverlink;

/**
 * Funkcionalita pro příjem paketu
 */
public interface UdpSrvReceiver {

	/**
	 * Akce nad přijatým paketem. Pokud je vráceno true, je paket považován za zpracovaný
	 * a není dále zpracováván.
	 * 
	 * @param packet
	 * @return true, pokud je paket zpracován
	 */
	public boolean receive(UdpSrvPacket packet);
	
}
