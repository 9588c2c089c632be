/*
 * Immutable pair of a link's display text and its URL, one entry of the privacy config's list.
 */
package com.oblalio.core.common.bean;

public class Privacy {
    private final String text;
    private final String url;

    public Privacy(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
