/*
 * Holds one session of a phase, with its main audio and an optional intro audio, and maps it to
 * and from a database row. toContentValues writes the fields under fixed column names and
 * bindFromCursor reads the same names back, so a column renamed in one method must be renamed in
 * the other. The two download checks combine a stored flag with a cache lookup in
 * PhaseDownloadManager. A file removed from the cache therefore reads as not downloaded even while
 * its flag stays set.
 */
package com.solvanix.zenfie.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvanix.zenfie.business.PhaseDownloadManager;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.Date;

/**
 * Implements Data through toContentValues and bindFromCursor, and Cloneable so that clone can make
 * a field-by-field copy.
 */
public class Session implements Data, Cloneable {
	// ===========================================================
	// Fields
	// ===========================================================
	private long id;
	/**
	 * ID of the phase this session belongs to, stored in the phaseID column.
	 */
	private long phaseID;
	private String subTitle;
	private String description;
	/**
	 * Stored download flag for the main audio. The private isDownloaded exposes it to
	 * toContentValues, while outside callers go through isSessionDownloaded, which also checks the
	 * cache.
	 */
	private boolean downloadedSession;
	private String title;
	/**
	 * Local location of the main audio, passed to the cache check in isSessionDownloaded.
	 */
	private String path;
	private String url;
	/**
	 * Local location of the intro audio; isIntroDownloaded checks it, and it is stored in the
	 * introContentPath column.
	 */
	private String introContentoPath;
	private String introContentUrl;
	private int downloadId;
	private int introDownloadId;
	/**
	 * Neither toContentValues nor bindFromCursor touches this field, so it lives only in memory
	 * and is lost when a session is reloaded from the database.
	 */
	private long key;
	private String duration;
	private String descriptionContentTitle;
	private String descriptionContentBody;
	private boolean sent;
	private boolean listened;
	private boolean downloadedIntro;
	private boolean hasIntroContent;
	private boolean introIsListened;
	private boolean preferred;
	private boolean preferredSessionNotSent;
	/**
	 * Stored as a string through AppUtils.getDateTime and parsed back the same way in
	 * bindFromCursor.
	 */
	private Date listenedAt;
	private boolean followSessionNotSent;


	public String getDescriptionContentBody() {
		return descriptionContentBody;
	}

	public void setDescriptionContentBody(String descriptionContentBody) {
		this.descriptionContentBody = descriptionContentBody;
	}

	public String getDescriptionContentTitle() {
		return descriptionContentTitle;
	}

	public void setDescriptionContentTitle(String descriptionContentTitle) {
		this.descriptionContentTitle = descriptionContentTitle;
	}

	// ===========================================================
	// Getters and Setters
	// ===========================================================
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private boolean isDownloaded() {
		return downloadedSession;
	}

	public boolean isSessionDownloaded(Context context) throws Exception {
		// True only when the stored flag is set and PhaseDownloadManager does not report the cache
		// for path as empty. With the flag false, the manager is never consulted. For example, a
		// flag of true with an emptied cache yields false. Exceptions from the manager pass to the
		// caller.
		return isDownloaded() && !PhaseDownloadManager.getInstance().isEmptyCacheSession(context,path) ;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloadedSession = downloaded;
	}

	/**
	 * Derived from introContentUrl, not from the hasIntroContent field. Any non-empty intro URL
	 * counts as having intro content, a null one does not, and toContentValues stores this
	 * derived value.
	 */
	public boolean isHasIntroContent() {
		return getIntroContentUrl() != null && !getIntroContentUrl().equals("");
	}

	public void setHasIntroContent(boolean hasIntroContent) {
		this.hasIntroContent = hasIntroContent;
	}

	public String getIntroContentoPath() {
		return introContentoPath;
	}

	public void setIntroContentoPath(String introContentoPath) {
		this.introContentoPath = introContentoPath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String name) {
		this.title = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIntroContentUrl() {
		return introContentUrl;
	}

	public void setIntroContentUrl(String introContentUrl) {
		this.introContentUrl = introContentUrl;
	}

	public int getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(int downloadId) {
		this.downloadId = downloadId;
	}

	public int getIntroDownloadId() {
		return introDownloadId;
	}

	public boolean isFollowSessionNotSent() {
		return followSessionNotSent;
	}

	public void setFollowSessionNotSent(boolean followSessionNotSent) {
		this.followSessionNotSent = followSessionNotSent;
	}

	public void setIntroDownloadId(int introDownloadId) {
		this.introDownloadId = introDownloadId;
	}

	public long getPhaseID() {
		return phaseID;
	}

	public void setPhaseID(long phaseID) {
		this.phaseID = phaseID;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public boolean introIsListened() {
		return introIsListened;
	}

	public void setIntroIsListened(boolean introIsListened) {
		this.introIsListened = introIsListened;
	}

	public boolean isListened() {
		return listened;
	}

	public void setListened(boolean listened) {
		this.listened = listened;
	}

	public Date getListenedAt() {
		return listenedAt;
	}

	public void setListenedAt(Date listenedAt) {
		this.listenedAt = listenedAt;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	/**
	 * Raw intro flag, read only by toContentValues and isIntroDownloaded.
	 */
	private boolean isDownloadedIntro() {
		return downloadedIntro;
	}

	public boolean isIntroDownloaded(Context context) throws Exception {
		// Same two-step check as isSessionDownloaded, applied to the intro flag and
		// introContentoPath instead of the main flag and path.
		return isDownloadedIntro() &&
				!PhaseDownloadManager.getInstance().isEmptyCacheSession(context, introContentoPath);
	}

	public void setDownloadedIntro(boolean downloaded) {
		this.downloadedIntro = downloaded;
	}

	public boolean isPreferred() {
		return preferred;
	}

	public void setPreferred(boolean isPreferred) {
		this.preferred = isPreferred;
	}

	public boolean isPreferredSessionNotSent() {
		return preferredSessionNotSent;
	}

	public void setPreferredSessionNotSent(boolean preferredSessionNotSent) {
		this.preferredSessionNotSent = preferredSessionNotSent;
	}


	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public ContentValues toContentValues() {
		// Builds the column map for an insert or update. The id is not put, so this map never sets
		// the row key. The stored hasIntroContent value comes from the intro URL rather than the
		// field.
		ContentValues values = new ContentValues();
		values.put("description", this.getDescription());
		values.put("downloaded", AppUtils.convertBoolToInt(this.isDownloaded()));
		values.put("intoDownloaded", AppUtils.convertBoolToInt(this.isDownloadedIntro()));
		values.put("hasIntroContent", AppUtils.convertBoolToInt(this.isHasIntroContent()));
		values.put("introContentPath", this.getIntroContentoPath());
		values.put("title", this.getTitle());
		values.put("path", this.getPath());
		values.put("subtitle", this.getSubTitle());
		values.put("url", this.getUrl());
		values.put("introContentURL", this.getIntroContentUrl());
		values.put("phaseID", this.getPhaseID());
		values.put("downloadId",this.getDownloadId());
		values.put("introDownloadId", this.getIntroDownloadId());
		values.put("descriptionContentTitle",this.getDescriptionContentTitle());
		values.put("descriptionContentBody",this.getDescriptionContentBody());
		values.put("introIsListened", AppUtils.convertBoolToInt(this.introIsListened()));
		// From here on, the flags go in as Boolean objects instead of through convertBoolToInt,
		// yet bindFromCursor still reads each of them back with getInt and convertIntToBool.
		values.put("listened", Boolean.valueOf(isListened()) == null ? false : isListened());
		values.put("is_preferred", isPreferred());
		values.put("preferredSessionNotSent", isPreferredSessionNotSent());
		// The date is turned into a string by AppUtils.getDateTime, the reverse of the parse at
		// the listenedAt read in bindFromCursor.
		values.put("listenedAt", AppUtils.getDateTime(this.getListenedAt()));
		values.put("duration", this.getDuration());
		values.put("sent", Boolean.valueOf(isSent()) == null ? false : isSent());
		values.put("followSessionNotSent",Boolean.valueOf(isFollowSessionNotSent())==null?false: isFollowSessionNotSent());

		return values;
	}

	@Override
	public void bindFromCursor(Cursor cursor) {
		// Fills every persisted field from the cursor's current row. The cursor must already be
		// positioned on a row, and the query must include every column named here, including
		// SessionId, which toContentValues never writes.
		this.setId(cursor.getLong(cursor.getColumnIndex("SessionId")));
		this.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		this.setDownloaded(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("downloaded"))));
		this.setDownloadedIntro(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("intoDownloaded"))));		this.setHasIntroContent(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("hasIntroContent"))));
		this.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		this.setPath(cursor.getString(cursor.getColumnIndex("path")));
		this.setIntroContentoPath(cursor.getString(cursor.getColumnIndex("introContentPath")));
		this.setSubTitle(cursor.getString(cursor.getColumnIndex("subtitle")));
		this.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		this.setIntroContentUrl(cursor.getString(cursor.getColumnIndex("introContentURL")));
		this.setPhaseID(cursor.getInt(cursor.getColumnIndex("phaseID")));
		this.setDownloadId(cursor.getInt(cursor.getColumnIndex("downloadId")));
		this.setIntroDownloadId(cursor.getInt(cursor.getColumnIndex("introDownloadId")));
		this.setDescriptionContentBody(cursor.getString(cursor.getColumnIndex("descriptionContentBody")));
		this.setDescriptionContentTitle(cursor.getString(cursor.getColumnIndex("descriptionContentTitle")));
		this.setIntroIsListened(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("introIsListened"))));
		this.setListened(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("listened"))));
		setPreferred(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("is_preferred"))));
		setPreferredSessionNotSent(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("preferredSessionNotSent"))));
		// Rebuilds the Date from the stored string with the same AppUtils helper used when
		// writing.
		this.setListenedAt(AppUtils.getDateTime(cursor.getString(cursor.getColumnIndex("listenedAt"))));
		this.setSent(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("sent"))));
		this.setFollowSessionNotSent(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex("followSessionNotSent"))));
		this.setDuration(cursor.getString(cursor.getColumnIndex("duration")));

	}

	@Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field. Primitives and strings need no deeper copy, but
        // listenedAt points to the same Date object as the original, so changing that Date through
        // one copy shows in the other.
        return super.clone();
    }

}
