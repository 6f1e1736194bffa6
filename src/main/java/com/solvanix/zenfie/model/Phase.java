/*
 * A phase is stored as a PHASE row. toContentValues writes the row and bindFromCursor reads it
 * back, with booleans converted to ints through AppUtils. Every String setter passes its value
 * through notNull, so none of those getters ever returns null, even after a NULL column is read.
 * The session list and the preferred flag are not part of the row, so they must be filled
 * separately after loading. clone is shallow, and Phase does not override equals, so two instances
 * with the same id count as different objects in list lookups.
 */
package com.solvanix.zenfie.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.solvanix.zenfie.client.sql.OpenHelper;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Row model for one phase (PHASE table) and its sessions. The id is the server id and is stored
 * as PhaseId. String fields are never null, so the sync in PhaseManager can compare them.
 */
public class Phase implements Data, Cloneable {

    private long id;
    /**
     * Starts as "" rather than null, so a freshly built Phase already meets the no-null rule
     * before any setter runs.
     */
    private String title = "";
    private String subTitle = "";
    private String description = "";
    private String descriptionContentTitle = "";
    private String descriptionContentBody = "";
    /**
     * Holds a group slug. It must match Group.getSlug for the phase to be found under that group.
     */
    private String group = "";
    private String iapId = "";
    private String iapPrice = "";
    private String url = "";
    private int order;
    private int requiredPhase;
    private boolean readyForSale;
    private boolean soldIndividual;
    private boolean startDownloading;
    /**
     * Not written by toContentValues or read by bindFromCursor, so it stays false after loading
     * from the PHASE row unless it is set separately.
     */
    private boolean preferred;
    /**
     * Not stored in the PHASE row either. A phase read from the cursor starts with an empty list,
     * filled through addSession or setSessions.
     */
    private List<Session> sessions = new ArrayList<Session>();

    /**
     * Example: a NULL TEXT column makes cursor.getString return null, and this turns it into "",
     * so callers never need a null check.
     */
    private static String notNull(String value) {
        return value == null ? "" : value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = notNull(title);
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = notNull(subTitle);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = notNull(description);
    }

    public String getDescriptionContentTitle() {
        return descriptionContentTitle;
    }

    public void setDescriptionContentTitle(String descriptionContentTitle) {
        this.descriptionContentTitle = notNull(descriptionContentTitle);
    }

    public String getDescriptionContentBody() {
        return descriptionContentBody;
    }

    public void setDescriptionContentBody(String descriptionContentBody) {
        this.descriptionContentBody = notNull(descriptionContentBody);
    }

    /**
     * The slug of the group this phase belongs to.
     */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = notNull(group);
    }

    public String getIapId() {
        return iapId;
    }

    public void setIapId(String iapId) {
        this.iapId = notNull(iapId);
    }

    public String getIapPrice() {
        return iapPrice;
    }

    public void setIapPrice(String iapPrice) {
        this.iapPrice = notNull(iapPrice);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = notNull(url);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getRequiredPhase() {
        return requiredPhase;
    }

    public void setRequiredPhase(int requiredPhase) {
        this.requiredPhase = requiredPhase;
    }

    public boolean isReadyForSale() {
        return readyForSale;
    }

    public void setReadyForSale(boolean readyForSale) {
        this.readyForSale = readyForSale;
    }

    public boolean isSoldIndividual() {
        return soldIndividual;
    }

    public void setSoldIndividual(boolean soldIndividual) {
        this.soldIndividual = soldIndividual;
    }

    public boolean isStartDownloading() {
        return startDownloading;
    }

    public void setStartDownloading(boolean startDownloading) {
        this.startDownloading = startDownloading;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    /**
     * The phase's own, mutable session list; never null.
     */
    public List<Session> getSessions() {
        return sessions;
    }

    public void setSessions(List<Session> sessions) {
        // A null argument gives a fresh empty list, so getSessions stays non-null. A non-null list
        // is kept as given, not copied, so later changes the caller makes to it show up here.
        this.sessions = sessions == null ? new ArrayList<Session>() : sessions;
    }

    public void addSession(Session session) {
        // Appends in call order, with no duplicate check; adding the same session twice lists it
        // twice.
        sessions.add(session);
    }

    /**
     * Whether this phase is paid content. A phase ready for sale is paid; SubscriptionManager
     * then decides from purchases, subscriptions and coupons whether it stays locked.
     */
    public boolean shouldBeLocaked() {
        // Depends on readyForSale alone; soldIndividual, requiredPhase and order play no part in
        // this answer.
        return readyForSale;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Unlike Group.toContentValues, the id is always written, even when it is 0.
        values.put(OpenHelper.PHASE_COLUMN_ID, getId());
        values.put(OpenHelper.PHASE_COLUMN_DESCRIPTIONCONTENTBODY, getDescriptionContentBody());
        values.put(OpenHelper.PHASE_COLUMN_DESCRIPTIONCONTENTTITLE, getDescriptionContentTitle());
        values.put(OpenHelper.PHASE_COLUMN_ORDER, getOrder());
        values.put(OpenHelper.PHASE_COLUMN_IPADID, getIapId());
        values.put(OpenHelper.PHASE_COLUMN_IPADPRICE, getIapPrice());
        values.put(OpenHelper.PHASE_COLUMN_TITLE, getTitle());
        values.put(OpenHelper.PHASE_COLUMN_DESCRIPTION, getDescription());
        // convertBoolToInt here must stay paired with convertIntToBool in bindFromCursor, or flags
        // will not read back as written.
        values.put(OpenHelper.PHASE_COLUMN_READYFORSALE, AppUtils.convertBoolToInt(isReadyForSale()));
        values.put(OpenHelper.PHASE_COLUMN_REQUIREDPHASE, getRequiredPhase());
        values.put(OpenHelper.PHASE_COLUMN_SOINDIVIDUAL, AppUtils.convertBoolToInt(isSoldIndividual()));
        values.put(OpenHelper.PHASE_COLUMN_STARTDOWNLOADING, AppUtils.convertBoolToInt(isStartDownloading()));
        values.put(OpenHelper.PHASE_COLUMN_SUBTITLE, getSubTitle());
        values.put(OpenHelper.PHASE_COLUMN_URL, getUrl());
        values.put(OpenHelper.PHASE_COLUMN_GROUP, getGroup());
        return values;
    }

    @Override
    public void bindFromCursor(Cursor cursor) {
        // Every column read here must exist in the cursor, because getColumnIndex gives -1 for a
        // missing one and the getter then fails.
        setId(cursor.getLong(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_ID)));
        setDescriptionContentBody(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_DESCRIPTIONCONTENTBODY)));
        setDescriptionContentTitle(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_DESCRIPTIONCONTENTTITLE)));
        setOrder(cursor.getInt(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_ORDER)));
        setIapId(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_IPADID)));
        setIapPrice(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_IPADPRICE)));
        setTitle(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_TITLE)));
        setDescription(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_DESCRIPTION)));
        setReadyForSale(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_READYFORSALE))));
        setRequiredPhase(cursor.getInt(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_REQUIREDPHASE)));
        setSoldIndividual(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_SOINDIVIDUAL))));
        setStartDownloading(AppUtils.convertIntToBool(cursor.getInt(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_STARTDOWNLOADING))));
        setSubTitle(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_SUBTITLE)));
        setUrl(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_URL)));
        setGroup(cursor.getString(cursor.getColumnIndex(OpenHelper.PHASE_COLUMN_GROUP)));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the session list and its sessions with the original.
        return super.clone();
    }
}
