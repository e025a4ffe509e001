package cz.obranix.bouncycastle.crypto.modes;

import cz.obranix.bouncycastle.crypto.BlockCipher;
import cz.obranix.bouncycastle.crypto.CipherParameters;
import cz.obranix.bouncycastle.crypto.DataLengthException;
import cz.obranix.bouncycastle.crypto.InvalidCipherTextException;

public interface AEADBlockCipher
{
    /**
     * initialise the underlying cipher. Parameter can either be an CipherParameters or a
     * ParametersWithIV object.
     *
     * @param forEncryption true if we are setting up for encryption, false otherwise.
     * @param params the necessary parameters for the underlying cipher to be initialised.
     * @exception IllegalArgumentException if the params argument is inappropriate.
     */
    void init(boolean forEncryption, CipherParameters params)
        throws IllegalArgumentException;

    /**
     * return the algorithm name and mode.
     *
     * @return the name of the underlying algorithm followed by "/" and the mode.
     */
    String getAlgorithmName();

  /**
   * Return the underlying block cipher that we are wrapping.
   *
   * @return the underlying block cipher that we are wrapping.
   */
    BlockCipher getUnderlyingCipher();

  /**
   * Add a single byte to the associated data check.
   * <p>
   * If the implementation supports it, this will be an online operation and will not retain the associated data.</p>
   * @param in the byte to be processed.
   */
    void processAADByte(byte in);

	/**
	 * @param in the array containing the input.
	 * @param inOff the index in the array the data begins at.
	 * @param len the length of the input starting at inOff.
	 * @exception IllegalStateException if the cipher is not appropriately set up.
	 */
    void processAADBytes(byte[] in, int inOff, int len);

    /**
    * encrypt/decrypt a single byte.
    *
    * @param in the byte to be processed.
    * @param out the output buffer the processed byte goes into.
    * @param outOff the offset into the output byte array the processed data starts at.
    * @exception DataLengthException if the output buffer is too small.
    */
    int processByte(byte in, byte[] out, int outOff)
        throws DataLengthException;

  /**
   * process a block of bytes from in putting the result into out.
   *
   * @param in the input byte array.
   * @param inOff the offset into the in array where the data to be processed starts.
   * @param len the number of bytes to be processed.
   * @param out the output buffer the processed bytes go into.
   * @param outOff the offset into the output byte array the processed data starts at.
   * @exception DataLengthException if the output buffer is too small.
   */
    int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws DataLengthException;

    /**
     * Finish the operation either appending or verifying the MAC at the end of the data.
     *
     * @param out space for any resulting output data.
     * @param outOff offset into out to start copying the data at.
     * @return number of bytes written into out.
     * @throws IllegalStateException if the cipher is in an inappropriate state.
     * @throws InvalidCipherTextException if the MAC fails to match.
     */
    int doFinal(byte[] out, int outOff)
        throws IllegalStateException, InvalidCipherTextException;

  /**
   * Return the value of the MAC associated with the last stream processed.
   *
   * @return MAC for plaintext data.
   */
    byte[] getMac();

    /**
     * Return the size of the output buffer required for a processBytes
     * an input of len bytes.
     *
     * @param len the length of the input.
     * @return the space required to accommodate a call to processBytes with len bytes of input.
     */
    int getUpdateOutputSize(int len);

    /**
     * Return the size of the output buffer required for a processBytes plus a
     * doFinal with an input of len bytes.
     *
     * @param len the length of the input.
     * @return the space required to accommodate a call to processBytes and doFinal with len bytes of input.
     */
    int getOutputSize(int len);

    /**
     * Reset the cipher. After resetting the cipher is in the same state
     * as it was after the last init (if there was one).
     */
    void reset();
}
