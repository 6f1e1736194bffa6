package com.solvanix.zenfie.model;

/**
 * One listened session from the personal stats. Saved as JSON and read back by the field names
 * date ("yyyy-MM-dd HH:mm:ss"), phase (server phase id), session (1-based number) and duration
 * (seconds).
 */
public class ListenedSession {

    private String date;
    private String phase;
    private String session;
    private String duration;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
