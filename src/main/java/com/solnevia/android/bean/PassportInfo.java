/*
 * Serializable holder of third-party account fields; each string field starts null and sex starts
 * at 1.
 */
package com.solnevia.android.bean;

import java.io.Serializable;

public class PassportInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String openId = null;
	public String unionId = null;
	public String token = null;
	public String nickname = null;
	public int sex = 1;
	public String thirdparty = null;
	public String headImgUrl = null;
}
