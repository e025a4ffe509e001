package cz.obranix.bouncycastle.crypto.paddings;

import cz.obranix.bouncycastle.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

public interface BlockCipherPadding
{
    /**
     * Initialise the padder.
     *
     * @param random - a SecureRandom if available.
     * @throws IllegalArgumentException if the random is not sufficient for the padding scheme.
     */
    public void init(SecureRandom random)
            throws IllegalArgumentException;

    /**
     * Return the name of the algorithm the cipher implements.
     *
     * @return the name of the algorithm the cipher implements.
     */
    public String getPaddingName();

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     * <p>
     * Note: this assumes that the last block of plain text is always
     * passed to it inside in. i.e. if inOff is zero, indicating the
     * entire block is to be overwritten with padding the value of in
     * should be the same as the last block of plain text.
     * </p>
     *
     * @param in the array containing the data.
     * @param inOff the offset of the data in the array.
     * @return the number of bytes added
     */
    public int addPadding(
            byte[] in,
            int inOff);

    /**
     * return the number of pad bytes present in the block.
     *
     * @param in the array containing the data.
     * @return the number of pad bytes present in the block.
     * @exception cz.obranix.bouncycastle.crypto.InvalidCipherTextException if the padding is badly formed
     * or invalid.
     */
    public int padCount(byte[] in)
            throws InvalidCipherTextException;
}
