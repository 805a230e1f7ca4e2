/*
 * Pairs a hosting country's code with its display name; toString returns the name, so adapters
 * that show toString list countries by name.
 */
package io.utk.content.model;

/**
 * A country a server can be hosted in: its ISO 3166 code in lower case and its display name.
 */
public class Country {
    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
