/*
 * Returns an enum constant's declaration position; a null argument throws NullPointerException.
 */
package com.fenvetra.ee.util.enums;

public class EnumHelper {

    private EnumHelper() {
    }

    public static int getOrdinal(Enum<?> value) {
        return value.ordinal();
    }
}
