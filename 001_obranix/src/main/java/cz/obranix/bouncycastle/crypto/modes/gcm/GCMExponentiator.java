package cz.obranix.bouncycastle.crypto.modes.gcm;

public interface GCMExponentiator
{
    /**
     * Initialise with the field element x from the field GCM is based on.
     *
     * @param x the field element x
     */
    void init(byte[] x);

    /**
     * Multiply val by x^pow.
     * @param pow exponent for the x value to be used.
     * @param val the value x^pow is to be multiplied by.
     */
    void exponentiateX(long pow, byte[] val);
}
