/*
 * Plain data holder for the app user's account details, language, newsletter choice, server reply
 * message and reading progress. No setter checks or links one field to another. A new object
 * starts with userId 0, null text fields, no subscription and 0 for both progress counters.
 */
package com.solvanix.zenfie.model;

/**
 * The app user, as sent to sign-up and login and as stored in the USER table. userId 0 means the
 * server refused the request, and message then holds its reason.
 */
public class User {

    /**
     * Starts at 0. A User that was never filled from a server reply therefore reads the same as
     * one the server refused.
     */
    private long userId;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String language;
    private String message;
    /**
     * False by default, so a user counts as unsubscribed unless this is set.
     */
    private boolean subscribedNewsLetter;
    /**
     * Kept as int, while Rate holds phase and session as long, so copying a Rate's values into
     * these fields needs a narrowing cast.
     */
    private int lastFollowedPhase;
    private int lastFollowedSession;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSubscribedNewsLetter() {
        return subscribedNewsLetter;
    }

    public void setSubscribedNewsLetter(boolean subscribedNewsLetter) {
        this.subscribedNewsLetter = subscribedNewsLetter;
    }

    public int getLastFollowedPhase() {
        return lastFollowedPhase;
    }

    public void setLastFollowedPhase(int lastFollowedPhase) {
        this.lastFollowedPhase = lastFollowedPhase;
    }

    public int getLastFollowedSession() {
        return lastFollowedSession;
    }

    public void setLastFollowedSession(int lastFollowedSession) {
        this.lastFollowedSession = lastFollowedSession;
    }
}
