package com.apptimize;

/**
 * The operators of a targeting condition; INVALID stands for a name that is none of them.
 */
public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX,
    GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, IS_TRUE,
    IN_LIST, NOT_IN_LIST, ONE_OF,
    AND, OR, NOT, IS_UNDEFINED, IS_DEFINED,
    ATTRIBUTE_IS_NULL, ATTRIBUTE_IS_NOT_NULL, HAS_ATTRIBUTE, NOT_HAS_ATTRIBUTE,
    IS_VALID_OPERATOR, IS_INVALID_OPERATOR,
    INVALID;

    // Reads back what toString (the constant's name) writes.
    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.toString().equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }
}
