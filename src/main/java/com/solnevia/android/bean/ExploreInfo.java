/*
 * Serializable bundle of a music item, its social data and two users, each starting as an empty
 * object, not null.
 */
package com.solnevia.android.bean;

import java.io.Serializable;

public class ExploreInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public BaseMusic music = new BaseMusic();
	public BaseSocial social = new BaseSocial();
	public BaseUser recommender = new BaseUser();
	public BaseUser comment = new BaseUser();
}
