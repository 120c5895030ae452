/*
 * Checks that remove() on a LongTermResourceIteratorAdapter over two list iterators deletes the
 * element from the list that the last next() took it from. The other list must be left as it was.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LongTermResourceIteratorAdapterTest {

    /** remove() takes out the element just returned, from the iterator that returned it. */
    @Test
    void removeTakesElementFromIteratorThatReturnedIt() {
        // five holds one element and fifteen holds two, and five is passed to the adapter first.
        List<String> five = new ArrayList<>(Arrays.asList("five-a"));
        List<String> fifteen = new ArrayList<>(Arrays.asList("fifteen-a", "fifteen-b"));
        LongTermResourceIteratorAdapter<String> iterator = new LongTermResourceIteratorAdapter<>(five.iterator(), fifteen.iterator());

        iterator.next();
        iterator.remove();

        // fifteen losing fifteen-a shows that the first next() returned fifteen-a and that
        // remove() went to that list.
        assertEquals(Arrays.asList("fifteen-b"), fifteen);
        assertEquals(Arrays.asList("five-a"), five);
    }
}
