/*
 * Checks how NameValuePair renders as name=value, drops a null half and sorts. The expected
 * strings show that '/' and '?' stay as they are. A space, '#' and non-ASCII characters become
 * UTF-8 percent escapes, and a surrogate pair is encoded as one four-byte code point.
 */
package com.cytavio.plugin.uri;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class NameValuePairTest {

    @Test
    public void toStringPercentEncodesOutsideTheAllowedSet() {
        assertEquals("q=a%20b", new NameValuePair("q", "a b").toString());
        assertEquals("name=Zo%C3%AB", new NameValuePair("name", "Zoë").toString());
        assertEquals("k=a/b?c%23%F0%9F%98%80", new NameValuePair("k", "a/b?c#\uD83D\uDE00").toString());
    }

    @Test
    public void nullPartIsLeftOut() {
        assertEquals("a", new NameValuePair("a", null).toString());
        assertEquals("b", new NameValuePair(null, "b").toString());
    }

    @Test
    public void ordersByKeyThenValue() {
        NameValuePair b1 = new NameValuePair("b", "1"), a2 = new NameValuePair("a", "2"), a1 = new NameValuePair("a", "1");
        List<NameValuePair> pairs = Arrays.asList(b1, a2, a1);
        // A null comparator sorts by natural order, so NameValuePair must be Comparable.
        pairs.sort(null);
        assertEquals(Arrays.asList(a1, a2, b1), pairs);
    }
}
