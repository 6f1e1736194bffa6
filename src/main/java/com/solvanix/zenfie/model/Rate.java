/*
 * Plain data holder for one session rating: the phase and session it belongs to, the score, when
 * it was given and whether it has been delivered.
 */
package com.solvanix.zenfie.model;

import java.util.Date;

/**
 * A user's rating of one session. sessionId is the 1-based session number within the phase;
 * sent tells whether the server has it.
 */
public class Rate {

    /**
     * Starts at 0 on a new object; nothing in this class assigns or checks it.
     */
    private int rateId;
    private long phaseId;
    private long sessionId;
    private int rating;
    /**
     * Null until set. The getter and setter pass the same Date object, so changing that Date later
     * also changes this rating.
     */
    private Date date;
    /**
     * False on a new Rate, so a rating counts as unsent until setSent(true) is called.
     */
    private boolean sent;

    public int getRateId() {
        return rateId;
    }

    public void setRateId(int rateId) {
        this.rateId = rateId;
    }

    public long getPhaseId() {
        return phaseId;
    }

    public void setPhaseId(long phaseId) {
        this.phaseId = phaseId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
