package com.apptimize;

/**
 * What a condition's operator compares with: a value, a list, a set, grouped conditions or an attribute name.
 */
public enum OperandType {
    VALUE, LIST, SET, GROUP, ATTRIBUTE, INVALID
}
