package cz.obranix.bouncycastle.crypto.digests;

public interface EncodableDigest
{
    /**
     * Return a byte array encoding the internal state of the digest.
     *
     * @return a byte array representing the internal state of the digest.
     */
    byte[] getEncodedState();
}
