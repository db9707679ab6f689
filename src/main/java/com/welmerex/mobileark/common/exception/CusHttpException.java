package com.welmerex.mobileark.common.exception;

public class CusHttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private int exNo;

	public CusHttpException(int exNo) {
		super("http exception " + exNo);
		this.exNo = exNo;
	}

	public int getExNo() {
		return exNo;
	}
}
