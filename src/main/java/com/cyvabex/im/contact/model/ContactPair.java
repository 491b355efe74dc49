/*
 * Pairs two long values and makes them Comparable, with every comparison reporting equality.
 */
package com.cyvabex.im.contact.model;

import androidx.annotation.NonNull;

public class ContactPair implements Comparable{
    private long first;
    private long second;

    public ContactPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public ContactPair() {
    }

    public long getFirst() {
        return first;
    }

    public void setFirst(long first) {
        this.first = first;
    }

    public long getSecond() {
        return second;
    }

    public void setSecond(long second) {
        this.second = second;
    }

    // 所有实例视为相等
    public int compareOrder(@NonNull ContactPair o){
        return 0;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast throws ClassCastException for a non-ContactPair; since the result is always 0,
        // a stable sort such as Collections.sort keeps the input order.
        return compareOrder((ContactPair) o);
    }
}
