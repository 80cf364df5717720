/*
 * Serializable social data for one shared item: counts, flags, sharer and infect list, with sharer
 * and infectList starting as empty objects rather than null.
 */
package com.solnevia.android.bean;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class BaseSocial implements Serializable {

	private static final long serialVersionUID = 1L;
	public boolean isFavorited;
	public boolean isInfected;
	public int favoriteCount;
	public int shareCount;
	public int pageview;
	public String shareComment;
	public String location;
	public int commentCount;
	public int infectTotal;
	public int shareId;
	public int infectId;
	public BaseUser sharer = new BaseUser();
	public List<BaseUser> infectList = new LinkedList<>();
	public long time;
}
