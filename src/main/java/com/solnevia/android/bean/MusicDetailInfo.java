/*
 * Serializable bundle of one music item, its social data and its comments, each field starting as
 * an empty object or list.
 */
package com.solnevia.android.bean;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MusicDetailInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public BaseMusic music = new BaseMusic();

	public BaseSocial social = new BaseSocial();

	public List<BaseComment> comments = new LinkedList<>();
}
