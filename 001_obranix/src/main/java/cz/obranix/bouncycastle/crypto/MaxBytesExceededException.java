package cz.obranix.bouncycastle.crypto;

public class MaxBytesExceededException
    extends RuntimeCryptoException
{

  /**
   * create a MaxBytesExceededException with no message
   */
    public MaxBytesExceededException() {
      // NOP
    }
  
  /**
     * create a MaxByteExceededException with the given message.
     * 
     * @param message the message to be carried with the exception.
     */
    public MaxBytesExceededException(String message) {
        super(message);
    }
}
