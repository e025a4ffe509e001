package cz.obranix.bouncycastle.util;

/**
 * A List collector for String objects. Only objects of type String are allowed.
 * <p>
 * This is an alternative to the use of an array of Strings or a List which permits
 * the collection of object without the need for predetermined storage. While operationally
 * it behaves like a List the restricted nature of the List means it does not entirely
 * comply with the List contract. Type List only methods, remove and set, do not do anything.
 * The only thing you can do with a StringList is add entries and convert it back into
 * an array of String.
 * </p>
 */
public interface StringList
    extends Iterable
{
    /**
     * Add a string to this collector.
     *
     * @param str the string to add.
     * @return true in all cases. (Conforms to the List add method contract)
     */
    boolean add(String str);

    /**
     * Return the string at position index.
     *
     * @param index the position of the string of interest.
     * @return the string at position index.
     */
    String get(int index);

    /**
     * Return the size of this collector (and the number of Strings it contains).
     *
     * @return the number of Strings in this collector.
     */
    int size();

    /**
     * Return this collector in array representation.
     *
     * @return an array of String, with an entry for each string added to this collector.
     */
    String[] toStringArray();

    /**
     * Return a sub-section of this collector as an array of String.
     *
     * @param from the initial position to start at.
     * @param to one beyond the final position to return (must be less than size()).
     * @return an array of String, with an entry for each string added from from to to - 1.
     */
    String[] toStringArray(int from, int to);
}
