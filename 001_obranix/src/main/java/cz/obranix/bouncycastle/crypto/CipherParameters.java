package cz.obranix.bouncycastle.crypto;

/**
 * all parameter classes implement this.
 */
public interface CipherParameters
{
}
