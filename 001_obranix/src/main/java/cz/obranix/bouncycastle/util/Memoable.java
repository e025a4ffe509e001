package cz.obranix.bouncycastle.util;

public interface Memoable
{
    /**
     * Return a clone of the current object.
     *
     * @return a clone of the current state of the object.
     */
    Memoable copy();

    /**
     * Restore the state of this object from another one.
     * <p>
     * The passed in object must be of the same type as the object implementing this interface. Null can be used to
     * effect a general reset.
     *
     * @param other a previously copied state object.
     */
    void reset(Memoable other);
}
