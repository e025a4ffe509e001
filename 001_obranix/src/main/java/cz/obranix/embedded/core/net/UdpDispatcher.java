package cz.obranix.embedded.core.net;

/**
 * When a packet arrives, an {@link UdpDispatcher Dispatcher} object is selected
 * by the object that mediates access to the endpoint. The packet is presented
 * to the dispatcher which may recognize it and process or it just not recognize
 * the packet and ignore it. Endpoint implementations usually implemented in the
 * subclasses of {@link UdpMultipoint}.
 *
 */
public interface UdpDispatcher
{

  /**
   * Name of the dispatcher instance. Should be unique but this property is not
   * enforced by the implementation.
   * 
   * @return name
   */
  public String getName ();

  /**
   * The dispatch request is offered to each dispatcher registered at
   * UdpMultipoint in the ordering specified by the UdpMultipoint. Dispatcher
   * accepts the packet when the packet content has been partially or completely
   * processed and no more dispatchers in order should have access to the packet
   * for any next processing. When {@code dispatch(..)} returns {@code false} the
   * request is further passed down the UdpDispatcher chain up to the moment
   * when one UdpDispatcher returns true or there are no more dispatchers in the
   * chain.
   * <p>
   * The dispatcher may send responses to the endpoint or not. No response is
   * needed if simple confirmation primitive is not defined in the protocol and
   * the protocol is designed not to acknowledge the messages.
   * 
   * @param packet Received packet
   * @param endpoint The UdpEndpoint instance to which the dispatching UdpObject belongs
   *   to and which called the dispatcher.
   * @return true if the packet has been accepted by this dispatcher
   */
  public boolean dispatch (UdpPacket packet, UdpEndpoint endpoint);

  /**
   * The method is called just before the UDP endpoint receiver is started.
   */
  public void endpointOpenedCallback ();
  

  /**
   * The method is called just before the UDP endpoint is about to close.
   * <p>
   * The method does not receive UdpMultipoint as an argument since the timing
   * is out of control and it cannot be guaranteed that the instance would be
   * present in a reasonably defined state.
   */
  public void endpointClosedCallback ();

}
