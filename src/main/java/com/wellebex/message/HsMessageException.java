/*
 * Checked exception for bytes that can't be parsed, such as a protocol header shorter than 15
 * bytes.
 */
package com.wellebex.message;

/**
 * 报文解析异常
 * 
 */
public class HsMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public HsMessageException(String message) {
		super(message);
	}
}
