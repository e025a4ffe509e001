package cz.obranix.bouncycastle.crypto;

/**
 * The interface that a skipping stream cipher must conform to.
 */
public interface SkippingStreamCipher
    extends StreamCipher, SkippingCipher
{
}
