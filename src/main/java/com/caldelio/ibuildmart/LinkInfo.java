/*
 * Immutable value holding a link's text, its start and end offsets, and whether it is an email
 * address. All fields are set once, in the constructor.
 */
package com.caldelio.ibuildmart;

public class LinkInfo {

    private String link;
    private int start, end;
    private boolean isEmailAddresss;

    public LinkInfo(String link, int start, int end, boolean isEmailAddresss) {
        this.link = link;
        this.start = start;
        this.end = end;
        this.isEmailAddresss = isEmailAddresss;
    }

    public String getLink() {
        return link;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmailAddresss() {
        return isEmailAddresss;
    }
}
