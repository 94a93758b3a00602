/*
 * Checked exception that carries a message, an optional error type string and an integer error
 * code.
 */
package com.dorderia.errors;

public class MktoException extends Throwable {
	private static final long serialVersionUID = 1L;
	private String mErrorType;
	/**
	 * Stays 0 unless a code is passed in; mErrorType stays null unless the three-argument
	 * constructor sets it.
	 */
	private int mErrorCode = 0;

	public MktoException(String msg) {
		super(msg);
	}

	public MktoException(String msg, int errorCode) {
		super(msg);
		mErrorCode = errorCode;
	}

	public MktoException(String msg, String errorType, int errorCode) {
		super(msg);
		mErrorType = errorType;
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
