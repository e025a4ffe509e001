package cz.obranix.bouncycastle.crypto;

public class RuntimeCryptoException
    extends RuntimeException
{

  /**
   * create a RuntimeCryptoException with no message
   */
  public RuntimeCryptoException()
  {
    // NOP
  }
  
    /**
     * create a RuntimeCryptoException with the given message.
     * 
     * @param message the message to be carried with the exception.
     */
    public RuntimeCryptoException(String message) {
        super(message);    
    }      
}
