package com.talletor.lib.imagepicker.util;

/**
 * The filters on offer: NONE leaves the image as it is; the others are colour lookup tables
 * (drawable names, see LookupFilter).
 */
public enum FilterType {
    NONE("NONE", "原图", null),
    A1("A1", "A1", "filter_lookup_a1"),
    A2("A2", "A2", "filter_lookup_a2"),
    A3("A3", "A3", "filter_lookup_a3"),
    A4("A4", "A4", "filter_lookup_a4"),
    A5("A5", "A5", "filter_lookup_a5"),
    B1("B1", "B1", "filter_lookup_b1"),
    B2("B2", "B2", "filter_lookup_b2"),
    B3("B3", "B3", "filter_lookup_b3"),
    B4("B4", "B4", "filter_lookup_b4"),
    B5("B5", "B5", "filter_lookup_b5"),
    C1("C1", "C1", "filter_lookup_c1"),
    C2("C2", "C2", "filter_lookup_c2"),
    C3("C3", "C3", "filter_lookup_c3"),
    C4("C4", "C4", "filter_lookup_c4"),
    C5("C5", "C5", "filter_lookup_c5");

    private final String identifier;
    private final String name;
    private final String path;

    FilterType(String identifier, String name, String path) {
        this.identifier = identifier;
        this.name = name;
        this.path = path;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The name shown under the filter's preview. */
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
