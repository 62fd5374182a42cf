/*
 * Extends Iterator with hasPrevious and previous for stepping backward.
 */
package ca.fentatec.trielib;

import java.util.Iterator;

public interface BidirectionalIterator<V> extends Iterator<V> {

    public boolean hasPrevious();

    public V previous();
}
