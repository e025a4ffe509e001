package cz.obranix.bouncycastle.util;

/**
 * Exception to be thrown on a failure to reset an object implementing Memoable.
 * <p>
 * The exception extends ClassCastException as in general other that the caller making an in-appropriate choice
 * of objects to reset to, there is no reason other than an incorrect casting operation for the reset to fail.
 */
public class MemoableResetException
    extends ClassCastException
{
    /**
     * Base constructor.
     *
     * @param msg a message describing the exception.
     */
    public MemoableResetException(String msg)
    {
        super(msg);
    }
}
