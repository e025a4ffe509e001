package cz.obranix.embedded.core.net;

import cz.obranix.embedded.core.Utils;

import java.net.InetAddress;

/**
 * Udp payload encapsulating mechanism. Must be class and not an operation 
 * because of the data fields in the subclasses. 
 *
 */
public class UdpPacket 
{
  /**
   * Remote address. If the address is null, packet is terminated 
   * an ignored. 
   */
  public InetAddress remoteAddr;
  
  
  /**
   * Remote port. If 0, packet is terminated an ignored.
   */
  public int remotePort;
  
  
  /**
   * Encoded data. The structure is subclass-specific. The data are returned by 
   * {@link #encode(UdpLogWriter)} method.  
   */
  public byte [] data;
  
  
  
  /**
   * Decodes the data and initializes the instance from the raw data made by 
   * {@link #encode(UdpLogWriter)} method.
   * 
   * Packet subclass should report a message to the log if the data are
   * incorrect. 
   * 
   * Must only consume the relevant amount of bytes and return in this case.
   *
   * @param buff The data
   * @param from position in the data buffer to start decoding
   * @param len number of bytes to decode
   * @param log self-explanatory log writter
   * @return true if decoded, false if decoding problem
   */
  public boolean decode (byte [] buff, int from, int len, UdpLogWriter log)
  {
    // Copies only the received range, so the receive buffer is not kept by the packet. Decoding
    // fails when the copy is null.
    data = Utils.duplicate (buff, from, len);
    return null != data;
  }
  
  
  
  /**
   * Encodes the object data into the byte array. Send message to log if 
   * data is incorrect.
   *  
   * @return The data to be packet's payload transmitted.
   */
  public byte [] encode (UdpLogWriter log)
  {
    // A null data makes UdpEndpoint.send fail, log a TX error and return false.
    return data;
  }
  
  
  
  /**
   * Return maximum length of the packet. Should be constant between encode
   * and the corresponding decode.
   */
  public int getMaxPacketLen ()
  {
    // Used as the receive buffer size. Longer datagrams are cut to 1400 bytes before decode.
    return 1400;
  }
  
}
