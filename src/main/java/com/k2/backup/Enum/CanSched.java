/*
 * Three constants: TRUE plus two states that still need a choice.
 */
package com.k2.backup.Enum;

public enum CanSched{
    TRUE, SELECT_A_DAY, SELECT_AN_OPTION
}
