/*
 * Maps reply records from ResultBeans onto the app's own beans, with one static method per reply
 * kind. Each method builds new objects and copies fields across. String ids go through toInt, and
 * 0/1 integer flags are tested with == 1, so any value other than 1 reads as false. Item lists are
 * walked in order, and the result keeps that order.
 */
package com.solnevia.android.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts server reply items into the app beans. Numeric ids that arrive as strings read 0 when
 * absent.
 */
public class Translation {

	public static BaseComment createBaseComment(ResultBeans.SFeedDetailPingItem item) {
		BaseComment comment = new BaseComment();
		comment.setId(item.cmid);
		comment.setUserId(item.uid);
		comment.setNickname(item.unick);
		comment.setIconUrl(item.uimg);
		comment.setComment(item.cinfo);
		comment.setTimestamp(item.time);
		return comment;
	}

	/**
	 * The sharer is the share's owner (uID, sNick), the recommender the user who placed this spot
	 * (spaceUser). A missing comment leaves the comment id at 0.
	 */
	public static ExploreInfo createExploreInfo(ResultBeans.LocationFeedmItem item) {
		// music, social, recommender and comment are written without null checks, so ExploreInfo
		// must create them itself.
		ExploreInfo info = new ExploreInfo();
		// item.music is read without a check and must be present.
		info.music.setMusicId(toInt(item.music.mid));
		info.music.setMusicName(item.music.name);
		info.music.setSinger(item.music.singerName);
		info.music.setAlbumUrl(item.music.purl);
		info.music.setMusicUrl(item.music.murl);
		// The same sID goes on the song and on the social block, so requests made from the song
		// and the social card refer to one share.
		info.music.setShareId(toInt(item.sID));

		BaseSocial social = info.social;
		social.shareId = toInt(item.sID);
		social.infectId = toInt(item.spID);
		social.isInfected = item.isInfected == 1;
		social.isFavorited = item.star == 1;
		social.favoriteCount = item.starCnt;
		social.shareCount = item.shareCnt;
		social.commentCount = item.cComm;
		social.pageview = item.cView;
		social.infectTotal = toInt(item.infectTotal);
		social.shareComment = item.sNote;
		social.location = item.sAddress;
		social.time = item.time;
		social.sharer.setId(toInt(item.uID));
		social.sharer.setNickname(item.sNick);
		// Without an infect list, social.infectList keeps whatever ExploreInfo started it with.
		if (item.infectList != null) {
			for (ResultBeans.InfectList infect : item.infectList) {
				BaseUser user = new BaseUser();
				user.setId(toInt(infect.uID));
				user.setIconUrl(infect.userpic);
				social.infectList.add(user);
			}
		}

		// Without spaceUser, the recommender keeps its default values, including id 0.
		if (item.spaceUser != null) {
			info.recommender.setId(toInt(item.spaceUser.uID));
			info.recommender.setNickname(item.spaceUser.nick);
			info.recommender.setIconUrl(item.spaceUser.userpic);
		}
		if (item.comment != null) {
			// The commenter's uID fills the id. When uID is absent it stays 0, and the card treats
			// the comment as missing.
			info.comment.setId(toInt(item.comment.uID));
			info.comment.setNickname(item.comment.nick);
			info.comment.setIconUrl(item.comment.userpic);
			info.comment.setMessage(item.comment.comment);
		}
		return info;
	}

	public static List<ProfileShareBean> createShareInfo(List<ResultBeans.SNewSharedItem> items) {
		List<ProfileShareBean> beans = new ArrayList<>();
		// items must be non-null; an empty list gives an empty result.
		for (ResultBeans.SNewSharedItem item : items) {
			BaseMusic music = new BaseMusic();
			// In this reply sID already arrives as an int, unlike the favourites reply, where it
			// is a string.
			music.setMusicId(item.mID);
			music.setShareId(item.sID);
			music.setMusicName(item.music.name);
			music.setSinger(item.music.singerName);
			music.setAlbumUrl(item.music.purl);
			music.setMusicUrl(item.music.murl);
			// The arguments are positional and must follow ProfileShareBean's constructor order
			// exactly.
			beans.add(new ProfileShareBean(item.sNote, item.time, music, item.cComm, item.star,
					item.sNick, toInt(item.spID), item.isInfected == 1, item.sAddress, item.uID,
					item.cView));
		}
		return beans;
	}

	/**
	 * Every item of the favourites list is stored, so star is always 1.
	 */
	public static List<StoreBean> createStoreInfo(List<ResultBeans.SNewFavlistItem> items) {
		List<StoreBean> beans = new ArrayList<>();
		for (ResultBeans.SNewFavlistItem item : items) {
			BaseMusic music = new BaseMusic();
			music.setMusicId(item.mID);
			// Here sID is a string and goes through toInt, while spID is passed on as it is.
			music.setShareId(toInt(item.sID));
			music.setMusicName(item.music.name);
			music.setSinger(item.music.singerName);
			music.setAlbumUrl(item.music.purl);
			music.setMusicUrl(item.music.murl);
			beans.add(new StoreBean(music, 1, item.sNick, item.spID, item.isInfected == 1,
					item.time, item.sNote, item.sAddress, item.uID));
		}
		return beans;
	}

	private static int toInt(String value) {
		// Null or empty gives 0. For example, "42" gives 42, while "4a" makes parseInt throw
		// NumberFormatException.
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}
}
