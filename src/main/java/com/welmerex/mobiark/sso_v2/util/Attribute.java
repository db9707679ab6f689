package com.welmerex.mobiark.sso_v2.util;

/**
 * xml属性
 */
public class Attribute {
	public String name_;
	public String value_;
}
