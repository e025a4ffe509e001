package cz.obranix.bouncycastle.crypto;

public interface SkippingCipher
{

    /**
     * skip numberOfBytes ahead. Negative values are valid and will effectively make the cipher rewind,
     * a value of zero is ignored, it will neither advance the cipher nor tell you the current position.
     *
     * @param numberOfBytes the number of bytes to skip positive to skip ahead, negative to rewind.
     * @return the new position.
     * @throws cz.obranix.bouncycastle.crypto.RuntimeCryptoException
     *          if you attempt to rewind before the start of the stream.
     * @throws cz.obranix.bouncycastle.crypto.MaxBytesExceededException if you attempt to skip past the end
     *          of the cipher's counter limit, or beyond 2^31 if no counter is in use.
     */
    long skip(long numberOfBytes);

    /**
     * move to a particular position in the stream.
     *
     * @param position the position to move to.
     * @return the new position (which should be the position requested).
     * @throws cz.obranix.bouncycastle.crypto.RuntimeCryptoException
     *          if you try to seek before the beginning of the stream.
     * @throws cz.obranix.bouncycastle.crypto.MaxBytesExceededException if you attempt to skip past the end
     *          of the cipher's counter limit, or beyond 2^31 if no counter is in use.
     */
    long seekTo(long position);

    /**
     * return the current position in the stream.
     *
     * @return the current position (measured in bytes).
     * @throws cz.obranix.bouncycastle.crypto.MaxBytesExceededException if the cipher is paying
     *          attention to a counter and the counter cannot be accurately reflected in the 32 bits available.
     */
    long getPosition();
}
