/*
 * Checked exception that carries an optional message and no other state.
 */
package com.misanix.family.fastdfs;

public class MyException extends Exception {
	public MyException() {
	}

	public MyException(String string) {
		super(string);
	}
}
