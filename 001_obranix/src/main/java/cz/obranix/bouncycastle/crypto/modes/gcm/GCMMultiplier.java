/*
 * Declares a two-step contract: init receives H first, then multiplyH is applied to z arrays.
 */
package cz.obranix.bouncycastle.crypto.modes.gcm;

public interface GCMMultiplier
{
    void init(byte[] H);

    void multiplyH(byte[] z);
}
