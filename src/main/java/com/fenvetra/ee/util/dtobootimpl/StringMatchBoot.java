/*
 * Holds one match kind and a fixed value; matches applies them to a candidate.
 */
package com.fenvetra.ee.util.dtobootimpl;

/**
 * A string condition: equals, starts with or contains a fixed value.
 */
public class StringMatchBoot {

    private final StringMatchBootType type;
    private final String value;

    public StringMatchBoot(StringMatchBootType type, String value) {
        this.type = type;
        this.value = value;
    }

    public boolean matches(String candidate) {
        // A null candidate gives false; the switch names every StringMatchBootType constant, so a
        // new constant needs a case here.
        return candidate != null && switch (type) {
            case EQUALS -> candidate.equals(value);
            case STARTSWITH -> candidate.startsWith(value);
            case CONTAINS -> candidate.contains(value);
        };
    }

    @Override
    public String toString() {
        return type + "[" + value + "]";
    }
}
