/*
 * Plain holder for one pending notice or one blocked app: each field is private and is filled one
 * by one through its setter, and no method checks, copies or derives anything. A field the caller
 * never sets keeps its Java default, null for objects, 0 for numbers and false for flags. The same
 * class serves two uses, so a given instance may fill only the app fields (package, class, name)
 * and leave every notice field unset.
 */
package com.quasatec.notice.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * One pending notice as the listener service reads it from a StatusBarNotification, or one
 * blocked app as DataAppsSelection stores it (package, class, name and other info).
 */
public class InfoAppsSelection {
	/**
	 * All three start at 0 until a setter runs; the class puts no range on them, so a negative or
	 * out-of-range index is stored as given.
	 */
	private int id, noticePostCount, noticeIndex;
	private String appPkg, appClass, appName, appTag, appKey, groupKey;
	private String noticeContent, noticeTitle, extraTemplate, allowDirectInput;
	/**
	 * Stored exactly as passed, with no conversion of unit or time zone.
	 */
	private long noticePostTime;
	/**
	 * Kept as given; nothing here inflates or applies them, and either stays null when the notice
	 * carried no such layout or the caller skipped it.
	 */
	private RemoteViews remoteView, bigRemoteView;
	/**
	 * Held by reference only; sending or cancelling it is left to whoever reads it back.
	 */
	private PendingIntent pi;
	private boolean onGoingNotice, groupSummary;
	/**
	 * The raw action array and the two lists below are filled separately, and nothing here keeps
	 * their lengths or order in step. A caller that reads a title and an icon by the same index
	 * must fill both lists together.
	 */
	private Notification.Action[] actions;
	private ArrayList<String> actionTitle;
	private ArrayList<Integer> actionIcon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppPkg() {
		return appPkg;
	}

	public void setAppPkg(String appPkg) {
		this.appPkg = appPkg;
	}

	public String getAppClass() {
		return appClass;
	}

	public void setAppClass(String appClass) {
		this.appClass = appClass;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppTag() {
		return appTag;
	}

	public void setAppTag(String appTag) {
		this.appTag = appTag;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public String getNoticeContent() {
		return noticeContent;
	}

	public void setNoticeContent(String noticeContent) {
		this.noticeContent = noticeContent;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}

	public long getNoticePostTime() {
		return noticePostTime;
	}

	public void setNoticePostTime(long noticePostTime) {
		this.noticePostTime = noticePostTime;
	}

	public int getNoticePostCount() {
		return noticePostCount;
	}

	public void setNoticePostCount(int noticePostCount) {
		this.noticePostCount = noticePostCount;
	}

	public int getNoticeIndex() {
		return noticeIndex;
	}

	public void setNoticeIndex(int noticeIndex) {
		this.noticeIndex = noticeIndex;
	}

	public RemoteViews getRemoteView() {
		return remoteView;
	}

	public void setRemoteView(RemoteViews remoteView) {
		this.remoteView = remoteView;
	}

	public RemoteViews getBigRemoteView() {
		return bigRemoteView;
	}

	public void setBigRemoteView(RemoteViews bigRemoteView) {
		this.bigRemoteView = bigRemoteView;
	}

	public void setExtraTemplate(String extraTemplate) {
		this.extraTemplate = extraTemplate;
	}

	public PendingIntent getPi() {
		return pi;
	}

	public void setPi(PendingIntent pi) {
		this.pi = pi;
	}

	public boolean isOnGoingNotice() {
		return onGoingNotice;
	}

	public void setOnGoingNotice(boolean onGoingNotice) {
		this.onGoingNotice = onGoingNotice;
	}

	public void setGroupSummary(boolean groupSummary) {
		this.groupSummary = groupSummary;
	}

	/**
	 * The title of the action whose remote input takes free-form text, or null when none does.
	 */
	public String getAllowDirectInput() {
		return allowDirectInput;
	}

	public void setAllowDirectInput(String allowDirectInput) {
		this.allowDirectInput = allowDirectInput;
	}

	/**
	 * Returns the stored array itself, so any change made through the result is seen by every
	 * other holder of this object.
	 */
	public Notification.Action[] getActions() {
		return actions;
	}

	public void setActions(Notification.Action[] actions) {
		this.actions = actions;
	}

	/**
	 * Returns the live list rather than a copy: adding or removing through it changes this
	 * object's state.
	 */
	public ArrayList<String> getActionTitle() {
		return actionTitle;
	}

	public void setActionTitle(ArrayList<String> actionTitle) {
		this.actionTitle = actionTitle;
	}

	public ArrayList<Integer> getActionIcon() {
		return actionIcon;
	}

	public void setActionIcon(ArrayList<Integer> actionIcon) {
		this.actionIcon = actionIcon;
	}
}
