/*
 * Plain field-only types for parsed server replies, plus a few small event and result holders at
 * the end. Each reply envelope extends ProtocolBase and adds its own v field typed as a matching
 * ...V class, which usually holds a ret int and either one item or a list of items. Several item
 * types implement Serializable, together with the nested types they hold. No annotations rename
 * fields, so any name-based parser binds each field to a key of identical spelling and case.
 */
package com.solnevia.android.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultBeans {

	/**
	 * Shared base of the reply envelopes; it declares no v field itself, so code that needs the
	 * payload must hold the concrete subclass.
	 */
	public static class ProtocolBase {
		public String C;
		public String s;
	}

	public static class ParseResponse extends ProtocolBase {
		public Ret v;
	}

	/**
	 * Generic status reply with an int code and an error string; the code's values are not
	 * interpreted anywhere in this class.
	 */
	public static class Ret {
		public int ret;
		public String err;
	}

	public static class SProfile extends ProtocolBase {
		public SProfileV v;
	}

	public static class SProfileV {
		public int ret;
		public ArrayList<SProfileItem> info;

	}

	/**
	 * followCnt, fansCnt, favCnt and shareCnt are strings and need parsing before arithmetic,
	 * while ucnt, mcnt and fcnt arrive as ints.
	 */
	public static class SProfileItem {
		public String nick;
		public String gender;
		public String uimg;
		public String followCnt;
		public String fansCnt;
		public String favCnt;
		public String shareCnt;
		public int ucnt;
		public int mcnt;
		public int fcnt;
		public String[] background;
		public int follow;
	}

	public static class SFeedDetailPingV {
		public int ret;
		public ArrayList<SFeedDetailPingItem> info;
	}

	public static class SFeedDetailPingItem {
		public int uid;
		public String uimg;
		public String unick;
		public int cmid;
		public String cinfo;
		public long time;
	}

	public static class FeedDetailPing extends ProtocolBase {
		public SFeedDetailPingV v;
	}


	/**
	 * Same fields as FeedmItem except that this class has shared where FeedmItem has share; each
	 * class keeps its own spelling.
	 */
	public static class SSharedItem {
		public int sid;
		public int smid;
		public int uid;
		public String uimg;
		public String unick;
		public String sname;
		public String mname;
		public String mimg;
		public String murl;
		public int star;
		public int vote;
		public int mid;
		public int shared;
		public int cComm;
		public int cPlay;
		public int cShare;
		public int cStar;
		public String snote;
		public String date;
	}

	public static class FeedmItem {
		public int sid;
		public int smid;
		public String sname;
		public String mname;
		public String mimg;
		public String murl;
		public int star;
		public int vote;
		public int mid;
		public String snote;
		public String date;
		public int share;
		public int cComm;
		public int cPlay;
		public int cShare;
		public int cStar;
		public String unick;
		public String uimg;
		public int uid;

	}

	public static class LocationFeedm extends ProtocolBase {
		public LocationFeedmV v;
	}

	public static class LocationFeedmV {
		public ArrayList<LocationFeedmItem> data;
		public int ret;
	}

	public static class NewLocationFeedm extends ProtocolBase {
		public NewLocationFeedmV v;
	}

	/**
	 * Unlike LocationFeedmV, this holds a single LocationFeedmItem rather than a list.
	 */
	public static class NewLocationFeedmV {
		public LocationFeedmItem data;
		public int ret;
	}

	/**
	 * Every object-typed field is a Serializable type (Comment, LocationMusic, InfectList,
	 * SpaceUser, ShareUser, ArrayList, String), which Java serialisation of this item requires; a
	 * field of a non-serialisable type would make writing it throw NotSerializableException.
	 * Coordinates and infectTotal are strings here, while SNewSharedItem uses floats.
	 */
	public static class LocationFeedmItem implements Serializable {

		private static final long serialVersionUID = 1L;
		public String  uID;
		public String  spID;
		public String  sLatitude;
		public String sLongitude;
		public String sAddress;
		public int follow;
		public String sID;
		public String sNote;
		public String sNick;
		public String infectTotal;
		public Comment comment;

		public LocationMusic music;
		public ArrayList<InfectList> infectList;
		public int shareCnt;
		public int star;
		public int  starCnt;
		public int  cComm;
		public int  cView;
		public boolean bCollected = false;
		public SpaceUser spaceUser;
		public ShareUser shareUser;
		public int attitude = 0;
		public int isInfected;
		public long time;

	}

	/**
	 * Same fields as SpaceUser but a distinct type, so a value of one cannot be assigned to the
	 * other.
	 */
	public static class ShareUser implements Serializable {

		private static final long serialVersionUID = 1L;
		public String  uID;
		public int follow;
		public String nick;
		public String sharem;
		public String userpic;
	}

	public static class SpaceUser implements Serializable {

		private static final long serialVersionUID = 1L;
		public String  uID;
		public int follow;
		public String nick;
		public String sharem;
		public String userpic;
	}

	public static class LocationMusic implements Serializable {
		private static final long serialVersionUID = 1L;
		public String  mid;
		public String  flag;
		public String  singerID;
		public String name;
		public String murl;
		public String  purl;
		public String  albumName;
		public String singerName;
	}

	public static class Comment implements Serializable {

		public String uID;
		public String userpic;
		public String nick;
		public String comment;
		public long time;

	}

	/**
	 * Used both by LocationFeedmItem.infectList and MusicInfoData.infectList.
	 */
	public static class InfectList implements Serializable {
		private static final long serialVersionUID = 1L;
		public String  uID;
		public String userpic;

	}

	public static class InfectLists extends ProtocolBase {
		public InfectListV v;
	}

	public static class InfectListV {
		public int ret;
		public int id;
		public ArrayList<InfectListItem> data;
	}

	/**
	 * Carries more than InfectList (nick, infectid, sharem) and, unlike it, does not implement
	 * Serializable.
	 */
	public static class InfectListItem {

		public String  uID;
		public String nick;
		public String userpic;
		public String  infectid;
		public String  sharem;

	}

	public static class Clogo extends ProtocolBase {
		public ClogoV v;
	}

	/**
	 * Has no ret field, only the nested LogoInfo.
	 */
	public static class ClogoV {
		public LogoInfo info;
	}

	public static class LogoInfo {
		public String ctype;
		public String fname;
		public String auth;
		public String url;

	}

	public static class Ureg extends ProtocolBase {
		public UregV v;
	}

	public static class UregV {
		public int uid;
		public int ret;
		public int unreadCommCnt;
		public String userpic;
		public String nick;

	}

	public static class Login extends ProtocolBase {
		public LoginV v;
	}

	/**
	 * Holds every UregV field plus token, utype, userpic_org, notifyCnt and notifyUserpic.
	 */
	public static class LoginV {
		public int uid;
		public int ret;
		public int unreadCommCnt;
		public String userpic;
		public String nick;
		public String token;
		public String utype;
		public String userpic_org;
		public int notifyCnt;
		public String notifyUserpic;

	}

	public static class UnreadComm extends ProtocolBase {
		public UnreadCommV v;
	}

	/**
	 * Only notifyCnt and notifyUserpic, with no ret field.
	 */
	public static class UnreadCommV {
		public int notifyCnt;
		public String notifyUserpic;
	}

	public static class Rcomm extends ProtocolBase {
		public RcommV v;
	}

	public static class RcommV {
		public int ret;
		public int num;
	}

	public static class SNewShared extends ProtocolBase {
		public SNewSharedV v;
	}

	public static class SNewSharedV {
		public int ret;

		public ArrayList<SNewSharedItem> info;

	}

	/**
	 * sID, uID and mID are ints and the coordinates floats here, whereas LocationFeedmItem stores
	 * IDs and coordinates as strings; time is an int here against long in Comment and
	 * LocationFeedmItem.
	 */
	public static class SNewSharedItem {
		public int sID;
		public int svID;
		public float sLatitude;
		public float sLongitude;
		public String sAddress;
		public String spID;
		public int cComm;
		public int cView;
		public int isInfected;

		public int uID;
		public String uimg;
		public String sNick;
		public String sNote;
		public String sDate;
		public int star;
		public int time;
		public String sLink;
		public int mID;
		public SNewSharedItemMusic music;
		public int newCommCnt;

	}

	public static class SNewSharedItemMusic {
		public int flag;
		public int singerID;
		public String singerName;
		public String name;
		public String murl;
		public String albumName;
		public String purl;

	}

	public static class SNewFavlist extends ProtocolBase {
		public SNewFavlistV v;
	}

	public static class SNewFavlistV {
		public int ret;

		public ArrayList<SNewFavlistItem> data;

	}

	/**
	 * sID is a String here though SNewSharedItem has it as an int, and spID is an int here but a
	 * String in SNewSharedItem.
	 */
	public static class SNewFavlistItem {
		public int uID;
		public String uimg;
		public String sID;
		public String sNick;
		public String sNote;
		public String sAddress;
		public String sDate;
		public int fID;
		public int time;
		public int mID;
		public int spID;
		public int isInfected;
		public SNewFavlistmMusic music;

	}

	/**
	 * Matches SNewSharedItemMusic plus a mid field.
	 */
	public static class SNewFavlistmMusic {

		public int flag;
		public int singerID;
		public String singerName;
		public String name;
		public String murl;
		public String albumName;
		public String purl;
		public int mid;

	}

	public static class SMessage extends ProtocolBase {
		public SMessageV v;
	}

	public static class SMessageV {
		public int ret;

		public ArrayList<SMessageItem> info;

	}

	/**
	 * Every field is a String, including time and status, so callers must convert them before
	 * numeric use.
	 */
	public static class SMessageItem {
		public String status;
		public String title;
		public String content;
		public String toUID;
		public String fromUserName;
		public String fromUID;
		public String fromUserpic;
		public String sID;
		public String ntype;
		public String time;

	}

	public static class SFriend extends ProtocolBase {
		public SFriendV v;
	}

	public static class SFriendV {
		public int ret;

		public ArrayList<SFriendItem> info;

	}

	public static class SFriendItem {
		public String uID;
		public String userpic;
		public String nick;
		public int follow;
		public String time;
		public String sharem;

	}

	public static class DetailMusic extends ProtocolBase {
		public DetailMusicV v;
	}

	/**
	 * info is a single DetailMusicItem rather than a list.
	 */
	public static class DetailMusicV {
		public int ret;
		public DetailMusicItem info;
	}

	public static class DetailMusicItem {
		public int mid;
		public int flag;
		public String purl;
		public String murl;
		public String albumName;
		public int singerID;
		public String name;
		public String singerName;

	}

	public static class MusicItemInfo extends ProtocolBase {
		public MusicItemInfoV v;
	}

	public static class MusicItemInfoV {
		public MusicInfoData data;
		public int ret;
	}

	/**
	 * cComm, cView and infectTotal are strings here, where LocationFeedmItem has cComm and cView
	 * as ints; flyList is typed as List<Comment>.
	 */
	public static class MusicInfoData {
		public String sID;
		public ArrayList<InfectList> infectList;
		public SimpleShareUser shareUser;
		public List<Comment> flyList;
		public int shareCnt;
		public int star;
		public int isInfected;
		public int starCnt;
		public String infectTotal;
		public String cComm;
		public String cView;
		public SimpleSpaceUser spaceUser;
	}

	/**
	 * Holds only uID, follow and nick, a subset of SpaceUser without sharem or userpic.
	 */
	public static class SimpleSpaceUser implements Serializable {
		private static final long serialVersionUID = 1L;

		public String  uID;
		public int follow;
		public String nick;
	}


	public static class SimpleShareUser implements Serializable {
		private static final long serialVersionUID = 1L;

		public String  uID;
		public int follow;
		public String nick;
	}

	/**
	 * Both values are set by the constructor and have no setters, so an instance cannot change
	 * after creation.
	 */
	public static class EventMyProfile {
		private int mWhich;
		private String mMsg;

		public EventMyProfile(int which, String msg) {
			mWhich = which;
			mMsg = msg;
		}

		public int getWhich() {
			return mWhich;
		}

		public String getMsg() {
			return mMsg;
		}

	}

	public static class EventDetailActivityCollectSuccess {
		public String sid;
		public int act;
		public int SuccessFail;
	}

	public static class CollectMusicDownloadState {
		public String musicUrl;
		public boolean downloaded;
	}

	public static class EventReloadHeadImage {
		public String headUrl;
	}

	public static class WriteLogEvent {
		public String logConetent;
	}

	/**
	 * address starts as the empty string rather than null; ret, latitude and longitude start at 0
	 * until assigned.
	 */
	public static class MapResult {
		public String address = "";
		public int ret;
		public double latitude;
		public double longitude;
	}
}
