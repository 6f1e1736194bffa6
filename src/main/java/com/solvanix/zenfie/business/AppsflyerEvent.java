/*
 * The tracking events the app can report, each with a fixed readable name, plus the shared strings
 * used to build phase-specific event names and value keys.
 */
package com.solvanix.zenfie.business;

/**
 * The tracking events the app reports, each with its event name.
 */
public enum AppsflyerEvent {

    /**
     * getValue returns the text in parentheses. Changing that text changes the reported event
     * name, while the constant name stays the same.
     */
    EVENT_CLICK_BUY("Click buy"),
    EVENT_CLICK_BUY_AND_COMPLETE("Click buy and complete"),
    EVENT_CLICK_MONTHLY_SUBSCRIBE("Click monthly subscribe"),
    EVENT_CLICK_MONTHLY_SUBSCRIB_AND_SUBSCRIBE("Click monthly subscribe and subscribe"),
    EVENT_CLICK_YEARLY_SUBSCRIBE("Click yearly subscribe"),
    EVENT_CLICK_YEARLY_SUBSCRIB_AND_SUBSCRIBE("Click yearly subscribe and subscribe"),
    EVENT_DOWNLOADING_FILES("Downloading files"),
    EVENT_LISTENING_SESSION("Listening session "),
    EVENT_LOOKING_TO_STATS("Looking at stats"),
    EVENT_SEEING_NEWSLETTER_POP_UP("Seeing newsletter pop-up"),
    EVENT_SEEING_NEWSLETTER_POP_UP_AND_SUBSCRIBE("Seeing newsletter pop-up and subscribe"),
    EVENT_SEEING_NEWSLETTER_POP_UP_AND_NOT_SUBSCRIBE("Seeing newsletter pop-up and not subscribe"),
    EVENT_SEEING_REGISTRATION_AND_REGISTER("Seeing registration and register"),
    EVENT_SEEING_REGISTRATION_AND_NOT_REGISTER("Seeing registration and not register"),
    EVENT_SHARING_EMAIL("Sharing by email"),
    EVENT_SHARING_FACEBOOK("Sharing on Facebook"),
    EVENT_SHARING_TWITTER("Sharing on Twitter");

    /**
     * Joins a session or download event name to its phase, e.g. "Downloading files of phase 12".
     */
    public static final String PHASE = " of phase ";
    /**
     * Keys of the event values map; they equal the keys SessionFragment and FilesFragment write.
     */
    public static final String LISTEN_SESSION = "Listeing Session";
    public static final String DOWNLOADING_FILES = "DownLoading files";

    /**
     * Final and set only by the constructor, so each constant's name is fixed.
     */
    private final String value;

    AppsflyerEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
