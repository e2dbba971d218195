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
        if (candidate == null) {
            return false;
        }
        switch (type) {
            case EQUALS:
                return candidate.equals(value);
            case STARTSWITH:
                return candidate.startsWith(value);
            case CONTAINS:
                return candidate.contains(value);
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return type + "[" + value + "]";
    }
}
