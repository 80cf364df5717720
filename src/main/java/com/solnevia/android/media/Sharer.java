/*
 * A plain mutable record of one share. It holds the sharer's name and user id, the share and
 * infect ids, a time, text content, a location string and two boolean flags. Each field has one
 * getter and one setter, and no value is validated.
 */
package com.solnevia.android.media;

/**
 * 分享者
 */
public class Sharer {
    /**
     * There is no constructor, so every field keeps its Java default (null, false or 0) until its
     * setter is called.
     */
    private String sharerName; //分享者姓名
    private boolean isStored;   //是否已提交
	private boolean isInfected;  //是否已感染
    private int shareId;        //分享ID
    private int infectId;       //感染ID
    /**
     * Stored as a plain int with no unit defined here, and setShareTime accepts any value.
     */
    private int shareTime;      //分享时间
    private String shareContent;    //分享内容
    /**
     * The location is a single string rather than separate numeric coordinates, and this class
     * does no parsing of it.
     */
    private String location;    //分享坐标
    private int userId;         //分享者id

    public String getSharerName() {
        return sharerName;
    }

    public void setSharerName(String sharerName) {
        this.sharerName = sharerName;
    }

    public boolean isStored() {
        return isStored;
    }

    public void setIsStored(boolean isStored) {
        this.isStored = isStored;
    }
	
	public boolean isInfected() {
        return isInfected;
    }

    public void setIsInfected(boolean isInfected) {
        this.isInfected = isInfected;
    }

    public int getShareId() {
        return shareId;
    }

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public int getInfectId() {
        return infectId;
    }

    public void setInfectId(int infectId) {
        this.infectId = infectId;
    }

    public int getShareTime() {
        return shareTime;
    }

    public void setShareTime(int shareTime) {
        this.shareTime = shareTime;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
