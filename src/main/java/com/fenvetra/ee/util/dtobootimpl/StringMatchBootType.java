/*
 * The three match kinds StringMatchBoot.matches switches over, one case each.
 */
package com.fenvetra.ee.util.dtobootimpl;

public enum StringMatchBootType {
    EQUALS, STARTSWITH, CONTAINS
}
