/*
 * Lists the four operations that a template field can carry.
 */
package com.wellebex.message.template;

/**
 * What a field takes when its record leaves it out. The parser lower-cases the op attribute to
 * find the constant, and maps "default" to Default.
 */
public enum HsFieldOperation {
	none,
	copy,
	delta,
	/**
	 * Capitalized because default is a reserved word in Java.
	 */
	Default,
}
