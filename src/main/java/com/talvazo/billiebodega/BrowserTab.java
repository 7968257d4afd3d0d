/*
 * Wraps a tab's integer id as a value: two BrowserTabs are equal when their ids match, and the id
 * is its own hash.
 */
package com.talvazo.billiebodega;

public class BrowserTab {

    private final int id;

    public BrowserTab(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BrowserTab && ((BrowserTab) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
