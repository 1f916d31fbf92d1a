/*
 * Checked exception from creating a session; createSession throws it for an empty id.
 */
package com.wellebex.message;

/**
 * 会话创建异常
 * 
 */
public class HsSessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public HsSessionException(String message) {
		super(message);
	}
}
