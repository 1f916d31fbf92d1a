/*
 * Holds the two presence values a template field can declare; serialize methods take one as their
 * argument.
 */
package com.wellebex.message.template;

/**
 * Whether a field must be present. The parser lower-cases the presence attribute to find the
 * constant.
 */
public enum HsFieldPresence {
	mandatory,
	optional,
}
