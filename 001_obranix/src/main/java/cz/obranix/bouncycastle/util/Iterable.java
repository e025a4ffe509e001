/*
 * Declares a single method that returns a raw, untyped Iterator.
 */
package cz.obranix.bouncycastle.util;

import java.util.Iterator;

public interface Iterable
{
    Iterator iterator();
}
