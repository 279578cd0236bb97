/*
 * Holds one immutable key and value pair, renders it as "key=value" text run through
 * URIUtils.normalize, and orders pairs by key, then value.
 */
package com.cytavio.plugin.uri;

public class NameValuePair implements Comparable<NameValuePair> {
    public final String key;
    public final String value;

    public NameValuePair(String k, String v) {
        this.key = k;
        this.value = v;
    }

    @Override
    public String toString() {
        // A null part becomes empty and "=" is added only when both are present, so ("a", null)
        // gives "a" before normalizing.
        return URIUtils.normalize(new StringBuffer().append(null==key?"":key)
                .append(null!=key&&null!=value?'=':"")
                .append(null==value?"":value).toString(),
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~!$&'()*+;=%/?")
                ;
    }

    /**
     * Pairs order by key first, so ("a","2") sorts before ("b","1"); value only breaks ties.
     */
    public int compareTo(NameValuePair obj) {
        int x = key.compareTo(obj.key);
        return x!=0 ? x : value.compareTo(obj.value);
    }
}
