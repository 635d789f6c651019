package com.nordafen.fonts;

/**
 * Builds the query string for the Google Fonts provider, e.g. "name=Roboto". FontLoader passes it
 * as the FontRequest query and also uses it as the typeface cache key.
 */
public class FontQueryBuilder {
    private final String family;

    public FontQueryBuilder(String family) {
        this.family = family;
    }

    public String build() {
        return "name=" + family;
    }
}
