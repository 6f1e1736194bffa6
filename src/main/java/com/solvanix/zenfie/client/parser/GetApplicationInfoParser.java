/*
 * Turns the application-info response into a map of settings, languages, flash message, phases,
 * groups, ratings, preferred sessions and personal stats, keyed by the constants below. Parsing
 * also has side effects: parse applies preferred sessions to the phases, syncs groups and phases
 * into local data through ClientManager and PhaseManager, and stores billing keys and the
 * subscription end date in preferences. The helpers that read phases, groups, ratings, preferred
 * sessions and stats each return an empty collection when their part is absent, and parse
 * assembles their results. A malformed required field throws before any sync or save happens.
 */
package com.solvanix.zenfie.client.parser;

import android.content.Context;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.client.ClientManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.comparator.GroupComparator;
import com.solvanix.zenfie.comparator.PhaseComparator;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.model.Flash;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.Level;
import com.solvanix.zenfie.model.ListenedSession;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Rate;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GetApplicationInfoParser implements Parser {

    /**
     * Default for optString reads. Later checks compare values with "" to treat such fields as
     * absent.
     */
    private static final String FALLBACK_EMPTY = "";

    public static final String APPLICATION_VERSION = "application_version";
    private static final String ID = "id";
    public static final String CODE = "code";
    private static final String ANDROID_IAP_PRICE = "android_iap_price";
    private static final String IAP_ID = "android_iap_id";
    private static final String READY_FOR_SALE = "ready_for_sale";
    private static final String SOLD_INDIVIDUALLY = "sold_individually";
    private static final String GROUP = "group";
    public static final String SUPPORTED_VERSION = "supported_version";
    public static final String AVAILABLE_SESSION_LANGUAGES = "available_session_languages";
    public static final String AVAILABLE_TEXT_LANGUAGES = "available_text_languages";
    private static final String DEFAULT_SESSION_LANGUAGE = "default_session_language";
    public static final String DEFAULT_TEXT_LANGUAGE = "default_text_language";
    public static final String LANGUAGE = "language";
    public static final String SESSION_LANGUAGE = "session_language";
    public static final String TEXT_LANGUAGE = "text_language";
    public static final String FLASH = "flash";
    public static final String FLASH_ID = "flash_id";
    public static final String SHOW_INTRO_PAGE = "show_intro_pages";
    public static final String SHOW_COUPON = "show_coupon";
    public static final String SHOW_SUBSCRIPTION_PAGE = "show_subscription_page";
    public static final String SHOW_SUBSCRIPTION_SUBTITLE = "show_subscription_subtitle";
    public static final String SUBSCRIPTION_VALID_UNTIL = "subscription_valid_until";
    public static final String APP_GROUPS = "groups";
    public static final String APP_RATINGS = "ratings";
    /**
     * Used only as a result-map key. The phases themselves are read from the response's "posts"
     * array.
     */
    public static final String APP_PHASES = "Phases";
    /**
     * Used only as a result-map key. The stats are read from the response's "sessions" object.
     */
    public static final String PERSONAL_USER_STATS = "personal_user_stats";
    public static final String PREFERRED_SESSIONS = "preferred_sessions";
    private static final String PHASE_SUBTITLE = "phase_subtitle";
    private static final String CUSTOM_FIELDS = "custom_fields";
    private static final String P_TAG = "p";
    private static final String H2 = "h2";
    private static final String CONTENT = "content";
    private static final String TITLE = "title";
    private static final String SESSION = "session";
    private static final String NAME = "name";
    private static final String ICON_URL = "icon";
    private static final String RANK = "rank";
    private static final String PHASE = "phase";
    private static final String SLUG = "slug";
    private static final String STYLE = "style";
    private static final String DIV_FLASH = "div#flash";
    /**
     * The plural keys hold the lists from overall_iap_numbers and are also the preference keys
     * used when saving them. The singular keys below hold the single yearly and monthly strings
     * from iap_numbers.
     */
    public static final String YEARLY_APP_BILLING_KEYS = "YEARLY_APP_BILLING_KEYS";
    public static final String MONTHLY_APP_BILLING_KEYS = "MONTHLY_APP_BILLING_KEYS";
    public static final String YEARLY_APP_BILLING_KEY = "yearlyAppBillingKey";
    public static final String MONTHLY_APP_BILLING_KEY = "monthlyAppBillingKey";

    /**
     * Used both to read the response's "message" and as its key in the result map.
     */
    public String MESSAGE = "message";


    @Override
    public Object parse(Context context, JSONObject response) throws Exception {
        // Only used for the timing log at the end.
        long startTime = System.currentTimeMillis();

        Map<String, Object> applicationInfo = new HashMap<>();
        List<String> availableSessionLanguages = new ArrayList<>();
        List<String> availableTextLanguages = new ArrayList<>();

        String code = response.optString(CODE);
        String message = response.optString(MESSAGE);

        // optString coerces a numeric code to text, so both 400 and "400" skip parsing; the map is
        // then returned empty and nothing is synced or saved. A missing code reads as "" and is
        // parsed normally.
        if (!"400".equals(code)) {
            // getJSONObject throws when "infos" is missing or not an object, and the exception
            // leaves parse.
            JSONObject infoObject = response.getJSONObject("infos");
            // Each flag defaults to true when its key is absent from infos.
            boolean showCoupon = true, showIntroPages = true,
                    showSubscriptionPage = true, showSubscriptionSubtitle = true;
            // Values that stay null here are still put in the map, so readers of the map must
            // handle null.
            String supportedVersion = null, applicationVersion = null;
            String yearlyAppBillingKeysVals = null;
            List<String> yearlyAppBillingKeysArray = null;
            String monthlyAppBillingKeysVals = null;
            List<String> monthlyAppBillingKeysArray = null;

            if (infoObject != null) {
                showCoupon = infoObject.optBoolean(SHOW_COUPON, true);
                showIntroPages = infoObject.optBoolean(SHOW_INTRO_PAGE, true);
                showSubscriptionPage = infoObject.optBoolean(SHOW_SUBSCRIPTION_PAGE, true);
                showSubscriptionSubtitle = infoObject.optBoolean(SHOW_SUBSCRIPTION_SUBTITLE, true);

                JSONObject applicationVersionObject = infoObject.optJSONObject(
                        APPLICATION_VERSION);

                if (applicationVersionObject != null) {
                    // optString gives "" when the object exists but lacks "android", while a
                    // missing application_version object leaves null.
                    applicationVersion = applicationVersionObject.optString("android");
                }

                JSONObject supportedVersionObject = infoObject.optJSONObject(SUPPORTED_VERSION);

                if (supportedVersionObject != null) {
                    supportedVersion = supportedVersionObject.optString("android");
                }

                JSONObject iapNumbers = infoObject.optJSONObject("iap_numbers");

                if (iapNumbers != null) {
                    JSONObject iapNumbersObject = iapNumbers.optJSONObject("android");
                    if (iapNumbersObject != null) {
                        // These are single strings from iap_numbers.android, and they stay null
                        // when that block is missing.
                        yearlyAppBillingKeysVals = iapNumbersObject.optString("yearly");
                        monthlyAppBillingKeysVals = iapNumbersObject.optString("monthly");
                    }
                }

                JSONObject overallIapNumbers = infoObject.optJSONObject("overall_iap_numbers");

                if (overallIapNumbers != null) {
                    JSONObject overallIapNumbersObject = overallIapNumbers.optJSONObject("android");
                    if (overallIapNumbersObject != null) {
                        // yearly uses optJSONArray, so a missing array becomes an empty list.
                        // monthly uses getJSONArray, which throws when the array is missing and
                        // ends the whole parse.
                        JSONArray yearlyAppBillingKeys = overallIapNumbersObject.optJSONArray("yearly");
                        JSONArray monthlyAppBillingKeys = overallIapNumbersObject.getJSONArray("monthly");

                        // Both lists stay null when overall_iap_numbers or its android block is
                        // absent.
                        yearlyAppBillingKeysArray = convertJsonArrayToList(yearlyAppBillingKeys);
                        monthlyAppBillingKeysArray = convertJsonArrayToList(monthlyAppBillingKeys);
                    }
                }
            }

            JSONObject languageObject = response.optJSONObject("languages");
            String defaultSessionLanguage = null, defaultTextLanguage = null;

            if (languageObject != null) {
                JSONArray availableSessionLanguagesObject = languageObject.optJSONArray(
                        AVAILABLE_SESSION_LANGUAGES);

                if (availableSessionLanguagesObject != null) {
                    for (int sessionLangNumber = 0;
                         sessionLangNumber < availableSessionLanguagesObject.length();
                         sessionLangNumber++) {
                        // The cast requires string entries; a numeric entry throws
                        // ClassCastException out of parse.
                        availableSessionLanguages.add(
                                (String) availableSessionLanguagesObject.get(sessionLangNumber));
                    }
                }

                JSONArray availableTextLanguagesObject = languageObject.optJSONArray(
                        AVAILABLE_TEXT_LANGUAGES);

                if (availableTextLanguagesObject != null) {
                    for (int textLangNumber = 0;
                         textLangNumber < availableTextLanguagesObject.length(); textLangNumber++) {
                        availableTextLanguages.add(
                                (String) availableTextLanguagesObject.get(textLangNumber));
                    }
                }

                // Each value is "" when its key is missing from languages, and null when languages
                // itself is missing.
                defaultSessionLanguage = languageObject.optString(DEFAULT_SESSION_LANGUAGE);
                defaultTextLanguage = languageObject.optString(DEFAULT_TEXT_LANGUAGE);
            }

            // This map holds the same list instances as the top-level available-language entries,
            // so a change to one shows in the other.
            Map<String, Object> languageData = new HashMap<>();

            languageData.put(AVAILABLE_SESSION_LANGUAGES, availableSessionLanguages);
            languageData.put(AVAILABLE_TEXT_LANGUAGES, availableTextLanguages);
            languageData.put(DEFAULT_SESSION_LANGUAGE, defaultSessionLanguage);
            languageData.put(DEFAULT_TEXT_LANGUAGE, defaultTextLanguage);

            Flash flash = new Flash();
            String flashHtmlContent = response.optString(FLASH, FALLBACK_EMPTY);
            String flashHtmlContentID = response.optString(FLASH_ID, FALLBACK_EMPTY);

            // Jsoup wraps the fragment in html, head and body, so even an empty flash gives a
            // non-empty document.
            Document document = Jsoup.parse(flashHtmlContent);

            // attr returns the style of the first div with id flash that has one, or "" when none
            // does.
            String styleTagContent = document.select(DIV_FLASH).attr(STYLE);
            // Every non-digit is stripped and the remaining digits are joined. For example,
            // "height: 120px" gives "120", and "height:80px;width:50%" gives "8050".
            String height = styleTagContent.replaceAll("\\D+", "");

            // The stored message is the whole serialized document, wrapper tags included, not only
            // the flash div.
            flash.setMessage(document.toString());

            // parseInt throws when the joined digits exceed the int range, which ends the parse.
            if (!height.equals("")) {
                flash.setHeight(Integer.parseInt(height));
            }

            // flash_id must be integer text when present; anything else throws
            // NumberFormatException out of parse.
            if (!flashHtmlContentID.equals("")) {
                flash.setId(Integer.parseInt(flashHtmlContentID));
            }

            // Any of these helpers can throw on a malformed part, which leaves parse before the
            // map is returned and before any sync.
            List<Phase> phases = parsePhases(response);
            List<Group> groups = parseGroups(response);
            List<Rate> ratings = parseUserRatings(response);
            LongSparseArray<List<String>> preferredSessions = parseUserPreferredSessions(response);
            Map<String, Object> personalUserStats = parsePersonalUserStats(response);
            // Each of these is "" when absent at the top level of the response.
            String textLanguage = response.optString(TEXT_LANGUAGE);
            String sessionLanguage = response.optString(SESSION_LANGUAGE);
            String subscriptionValidUntil = response.optString(SUBSCRIPTION_VALID_UNTIL);

            applicationInfo.put(CODE, code);
            applicationInfo.put(MESSAGE, message);
            applicationInfo.put(SHOW_COUPON, showCoupon);
            applicationInfo.put(SHOW_INTRO_PAGE, showIntroPages);
            applicationInfo.put(SHOW_SUBSCRIPTION_SUBTITLE, showSubscriptionSubtitle);
            applicationInfo.put(SHOW_SUBSCRIPTION_PAGE, showSubscriptionPage);
            applicationInfo.put(TEXT_LANGUAGE, textLanguage);
            applicationInfo.put(SESSION_LANGUAGE, sessionLanguage);
            applicationInfo.put(SUBSCRIPTION_VALID_UNTIL, subscriptionValidUntil);
            applicationInfo.put(AVAILABLE_TEXT_LANGUAGES, availableTextLanguages);
            applicationInfo.put(AVAILABLE_SESSION_LANGUAGES, availableSessionLanguages);
            applicationInfo.put(YEARLY_APP_BILLING_KEY, yearlyAppBillingKeysVals);
            applicationInfo.put(MONTHLY_APP_BILLING_KEY, monthlyAppBillingKeysVals);
            applicationInfo.put(YEARLY_APP_BILLING_KEYS, yearlyAppBillingKeysArray);
            applicationInfo.put(MONTHLY_APP_BILLING_KEYS, monthlyAppBillingKeysArray);
            applicationInfo.put(SUPPORTED_VERSION, supportedVersion);
            applicationInfo.put(APPLICATION_VERSION, applicationVersion);
            applicationInfo.put(DEFAULT_SESSION_LANGUAGE, defaultSessionLanguage);
            applicationInfo.put(DEFAULT_TEXT_LANGUAGE, defaultTextLanguage);
            applicationInfo.put(APP_PHASES, phases);
            applicationInfo.put(PERSONAL_USER_STATS, personalUserStats);
            applicationInfo.put(APP_GROUPS, groups);
            applicationInfo.put(APP_RATINGS, ratings);
            applicationInfo.put(PREFERRED_SESSIONS, preferredSessions);
            applicationInfo.put(LANGUAGE, languageData);
            applicationInfo.put(FLASH, flash);

            // The user's preferred sessions are set on the phases before the sync, as
            // checkNewContent does, so the sync keeps their stars.
            PhaseManager.getInstance().setPreferredSessions(phases, preferredSessions);

            // Sync groups and phases with local data
            ClientManager.getInstance().syncGroups(context, groups);
            PhaseManager.getInstance().syncContent(context, phases, false);

            // Save coupon valid date
            CouponSubscription couponSubscription =
                    AppUtils.getValueFromDefaultSharedPreferences(context,
                            "ACTIVE_SUBSCRIPTION", CouponSubscription.class);

            // When no subscription was saved, a fresh one is used, and it only gets the end date
            // below.
            if (couponSubscription == null) {
                couponSubscription = new CouponSubscription();
            }

            // Save billing keys
            AppUtils.save(context, MONTHLY_APP_BILLING_KEYS, monthlyAppBillingKeysArray);
            // The lists are passed even when null, which happens when overall_iap_numbers or its
            // android block is missing.
            AppUtils.save(context, YEARLY_APP_BILLING_KEYS, yearlyAppBillingKeysArray);

            // Only the end date is overwritten; the active flag and other stored fields keep their
            // saved values.
            couponSubscription.setSubscriptionValidUntil(subscriptionValidUntil);
            AppUtils.save(context, "ACTIVE_SUBSCRIPTION", couponSubscription);
            // The same date is also kept as a plain string under its own key.
            AppUtils.saveStringToDefaultSharedPreferences(context, "COUPON_VALID_DATE",
                    subscriptionValidUntil);
        }

        // The log tag is empty. Elapsed time is integer-divided to whole seconds, so 1500 ms logs
        // 1.
        Log.d("", "Interval Time Finished Parsing >>>>: "
                + ((System.currentTimeMillis() - startTime) / 1000));

        // The map is empty when the code was 400.
        return applicationInfo;
    }

    /**
     * Reads preferred_sessions, an object keyed by phase id text whose values are arrays of
     * session ids. The result maps each phase id to its ids as strings, so {"12":[3,"4"]} maps 12
     * to ["3","4"]. A key that is not a whole number makes Long.valueOf throw
     * NumberFormatException. A key whose value is not an array maps to an empty list.
     */
    public LongSparseArray<List<String>> parseUserPreferredSessions(JSONObject response)
            throws JSONException {
        LongSparseArray<List<String>> preferredPhases = new LongSparseArray<>();

        JSONObject preferredPhasesObject = response.optJSONObject(PREFERRED_SESSIONS);

        if (preferredPhasesObject == null) {
            return preferredPhases;
        }

        Iterator<String> phaseIds = preferredPhasesObject.keys();

        while (phaseIds.hasNext()) {
            String phaseIdString = phaseIds.next();
            JSONArray sessionIdsArray = preferredPhasesObject.optJSONArray(phaseIdString);
            List<String> sessionIds = new ArrayList<>();

            for (int sessionIndex = 0; sessionIdsArray != null
                    && sessionIndex < sessionIdsArray.length(); sessionIndex++) {
                // String.valueOf brings numeric and string ids into the same text form.
                sessionIds.add(String.valueOf(sessionIdsArray.get(sessionIndex)));
            }

            preferredPhases.put(Long.valueOf(phaseIdString), sessionIds);
        }

        return preferredPhases;
    }

    /**
     * Builds one Rate per entry of "ratings", with session, phase and rating defaulting to 0.
     * "date" is required: getString throws when it is absent, and the text is converted by
     * SQLDataSourceHelper.getStatsDateTime. A non-object entry also throws.
     */
    public List<Rate> parseUserRatings(JSONObject response)
            throws JSONException, Exception {
        List<Rate> ratings = new ArrayList<>();

        JSONArray ratingsListObject = response.optJSONArray(APP_RATINGS);

        for (int ratingIndex = 0; ratingsListObject != null
                && ratingIndex < ratingsListObject.length(); ratingIndex++) {
            JSONObject rateObject = ratingsListObject.getJSONObject(ratingIndex);

            Rate rating = new Rate();

            rating.setSessionId(rateObject.optLong(SESSION, 0l));
            rating.setPhaseId(rateObject.optLong(PHASE, 0l));
            rating.setRating(rateObject.optInt("rating", 0));
            rating.setDate(SQLDataSourceHelper.getStatsDateTime(rateObject.getString("date")));
            // Every rating read here is flagged as sent, since it came from the server.
            rating.setSent(true);

            ratings.add(rating);
        }

        return ratings;
    }

    /**
     * Returns an empty list for a null array. Otherwise each item's toString is added, so 5
     * becomes "5" and a JSON null becomes "null".
     */
    private List<String> convertJsonArrayToList(JSONArray listJsonArray) throws JSONException {
        ArrayList<String> listContainer = new ArrayList<String>();
        if (listJsonArray != null) {
            for (int i = 0; i < listJsonArray.length(); i++){
                listContainer.add(listJsonArray.get(i).toString());
            }
        }
        return listContainer;
    }

    /**
     * Creates one Group per "groups" entry, with rank defaulting to 0 and the text fields to "",
     * then orders the list by GroupComparator. A non-object entry makes getJSONObject throw.
     */
    private List<Group> parseGroups(JSONObject response) throws JSONException {
        List<Group> groups = new ArrayList<>();

        JSONArray groupsListObject = response.optJSONArray(APP_GROUPS);

        for (int groupIndex = 0; groupsListObject != null
                && groupIndex < groupsListObject.length(); groupIndex++) {
            JSONObject groupObject = groupsListObject.getJSONObject(groupIndex);

            Group group = new Group();

            group.setRank(groupObject.optInt(RANK, 0));
            group.setName(groupObject.optString(NAME, FALLBACK_EMPTY));
            group.setIconURL(groupObject.optString(ICON_URL, FALLBACK_EMPTY));
            group.setSlug(groupObject.optString(SLUG, FALLBACK_EMPTY));

            groups.add(group);
        }

        Collections.sort(groups, new GroupComparator());

        return groups;
    }

    /**
     * Reads the "sessions" object; without it the map is empty. When that object is present, these
     * must also exist: "times" with last_30_days and total, "levels" with
     * minimum_time_to_next_level and minimum_days_to_next_level, and both level objects, with an
     * icon on current_level. If any is missing, reading it throws and ends parse. The inner
     * "sessions" array is optional and gives an empty list when absent.
     */
    private Map<String, Object> parsePersonalUserStats(JSONObject response)
            throws JSONException {
        Map<String, Object> userStats = new HashMap<>();

        JSONObject statsObject = response.optJSONObject("sessions");

        if (statsObject != null) {
            JSONArray sessionsListObject = statsObject.optJSONArray("sessions");

            List<ListenedSession> sessions = new ArrayList<>();

            for (int sessionIndex = 0; sessionsListObject != null
                    && sessionIndex < sessionsListObject.length(); sessionIndex++) {
                JSONObject sessionObject = sessionsListObject.getJSONObject(sessionIndex);

                ListenedSession listenedSession = new ListenedSession();

                // Every field is kept as text, and is "" when absent.
                listenedSession.setDate(sessionObject.optString("date"));
                listenedSession.setPhase(sessionObject.optString(PHASE));
                listenedSession.setSession(sessionObject.optString(SESSION));
                listenedSession.setDuration(sessionObject.optString("duration"));

                sessions.add(listenedSession);
            }

            userStats.put("sessions", sessions);

            JSONObject timeObject = statsObject.optJSONObject("times");

            userStats.put("last_30_days", timeObject.getLong("last_30_days"));
            userStats.put("total", timeObject.getLong("total"));

            Level currentLevel = new Level();
            JSONObject levelObject = statsObject.optJSONObject("levels");

            JSONObject currentLevelObject = levelObject.optJSONObject(
                    "current_level");

            currentLevel.setName(currentLevelObject.optString(
                    NAME));

            currentLevel.setDescription(currentLevelObject.optString(
                    "description"));

            currentLevel.setIcon(currentLevelObject.getString(
                    "icon"));

            userStats.put("current_level", currentLevel);

            Level nextLevel = new Level();

            JSONObject nextLevelObject = levelObject.optJSONObject(
                    "next_level");

            nextLevel.setName(nextLevelObject.optString(NAME));

            nextLevel.setDescription(nextLevelObject.optString("description"));

            nextLevel.setIcon(nextLevelObject.optString("icon"));

            userStats.put("next_level", nextLevel);

            userStats.put("minimum_time_to_next_level",
                    levelObject.getLong("minimum_time_to_next_level"));

            userStats.put("minimum_days_to_next_level",
                    levelObject.getInt("minimum_days_to_next_level"));
        }

        return userStats;
    }

    /**
     * Reads phases from "posts", ordered by PhaseComparator. A post without "custom_fields" gives
     * a phase without sessions.
     */
    private List<Phase> parsePhases(JSONObject response) throws JSONException {
        List<Phase> phases = new ArrayList<>();

        JSONArray phasesListObject = response.optJSONArray("posts");

        for (int phaseIndex = 0; phasesListObject != null
                && phaseIndex < phasesListObject.length(); phaseIndex++) {
            JSONObject phaseObject = phasesListObject.getJSONObject(phaseIndex);

            Phase phase = new Phase();

            // The id defaults to 0 when absent.
            phase.setId(phaseObject.optLong(ID, 0l));
            phase.setTitle(phaseObject.optString(TITLE, FALLBACK_EMPTY));
            // This is raw HTML; parseHtmlPhaseDecription below splits it into a title and a body.
            phase.setDescription(phaseObject.optString(CONTENT, FALLBACK_EMPTY));

            JSONObject customField = phaseObject.optJSONObject(CUSTOM_FIELDS);

            if (customField != null) {
                phase.setGroup(getCustomField(customField, GROUP));
                phase.setIapPrice(getCustomField(customField, ANDROID_IAP_PRICE));
                phase.setIapId(getCustomField(customField, IAP_ID));

                // READY_FOR_SALE must be integer text when present, and convertIntToBool maps it
                // to the flag. Other text throws NumberFormatException and ends the parse.
                if (!getCustomField(customField, READY_FOR_SALE).equals("")) {
                    int readyForSaleInt = Integer.parseInt(getCustomField(customField, READY_FOR_SALE));
                    phase.setReadyForSale(AppUtils.convertIntToBool(readyForSaleInt));
                } else {
                    phase.setReadyForSale(false);
                }

                if (!getCustomField(customField, READY_FOR_SALE).equals("")) {
                    phase.setRequiredPhase(Integer.parseInt(getCustomField(customField,
                            READY_FOR_SALE)));
                } else {
                    phase.setRequiredPhase(0);
                }

                // sold_individually follows the same rule: a missing value gives false, and
                // non-numeric text throws.
                if (!getCustomField(customField, SOLD_INDIVIDUALLY).equals("")) {
                    int soldIndividuallyIntValue = Integer.parseInt(getCustomField(customField, SOLD_INDIVIDUALLY));
                    phase.setSoldIndividual(AppUtils.convertIntToBool(soldIndividuallyIntValue));
                } else {
                    phase.setSoldIndividual(false);
                }

                phase.setSubTitle(getCustomField(customField, PHASE_SUBTITLE));

                List<Session> sessions = new ArrayList<>();

                // Sessions are numbered from 1, and the loop stops at the first missing number. So
                // session1, session2 and session4 give only two sessions. A key counts only when
                // its value is an array.
                for (int sessionIndex = 1; customField.optJSONArray(SESSION + sessionIndex)
                        != null; sessionIndex++) {
                    sessions.add(parseSession(customField, sessionIndex));
                }

                phase.setSessions(sessions);
            }

            // The order is taken from the text after "phase" in the slug, so "phase3" splits into
            // "" and "3" and gives 3. A non-empty slug without "phase" yields one part and throws
            // ArrayIndexOutOfBoundsException. Non-numeric text after "phase" throws
            // NumberFormatException.
            String slug = phaseObject.optString(SLUG, FALLBACK_EMPTY);

            if (slug != null && !slug.equals("")) {
                String[] slugParts = slug.split("phase");
                phase.setOrder(Integer.parseInt(slugParts[1]));
            } else {
                phase.setOrder(0);
            }

            parseHtmlPhaseDecription(phaseObject, phase);

            phases.add(phase);
        }

        // Sorting runs after every phase, including its order, has been filled in.
        Collections.sort(phases, new PhaseComparator());

        return phases;
    }

    /**
     * Fills a Session from the custom fields numbered n. For n = 2 it reads session2 as the URL,
     * plus session2_subtitle, session2_description and intro_session2, and sets the title to
     * "Session2". The text of the first h2 in the description becomes the content title. The text
     * of all p elements, joined with no separator and with tags dropped, becomes the content body.
     * Any exception is logged, and the session is returned as filled so far.
     */
    private Session parseSession(JSONObject customField, int sessionNumber) {
        Session session = new Session();

        try {
            session.setTitle("Session" + sessionNumber);

            session.setSubTitle(getCustomField(customField, SESSION
                    + sessionNumber + "_subtitle"));

            session.setUrl(getCustomField(customField, SESSION
                    + sessionNumber));

            session.setDescription(getCustomField(customField, SESSION + sessionNumber
                    + "_description"));

            session.setIntroContentUrl(getCustomField(customField, "intro_" + SESSION
                    + sessionNumber));

            Document document = Jsoup.parse(getCustomField(customField, SESSION
                    + sessionNumber + "_description"));

            Elements h2 = document.select(H2);
            Elements paragraphs = document.select(P_TAG);

            String bodyTitle = "";

            if (h2 != null && h2.size() > 0) {
                bodyTitle = h2.get(0).text().toString();
            }

            String bodyContent = "";

            StringBuilder bodyContentBuilder = new StringBuilder();

            for (Element p : paragraphs) {
                bodyContentBuilder.append(p.text());
            }

            bodyContent = bodyContentBuilder.toString();

            session.setDescriptionContentBody(bodyContent);
            session.setDescriptionContentTitle(bodyTitle);
        } catch (Exception exception) {
            AppUtils.logHandledException(exception);
        }

        return session;
    }

    /**
     * Splits a phase's "content" into title and body the same way as parseSession, except that
     * paragraphs keep their HTML through p.toString() instead of becoming plain text. Exceptions
     * are logged and leave the phase's description fields not set.
     */
    private void parseHtmlPhaseDecription(JSONObject phaseObject, Phase phase) {
        String bodyTitle = "";

        try {
            Document document = Jsoup.parse(phaseObject.optString(CONTENT, FALLBACK_EMPTY));

            Elements h2 = document.select(H2);
            Elements paragraphs = document.select(P_TAG);

            if (h2 != null && h2.size() > 0) {
                bodyTitle = h2.get(0).text().toString();
            }

            String bodyContent = "";

            StringBuilder bodyContentBuilder = new StringBuilder();

            for (Element p : paragraphs) {
                bodyContentBuilder.append(p.toString());
            }

            bodyContent = bodyContentBuilder.toString();

            phase.setDescriptionContentBody(bodyContent);
            phase.setDescriptionContentTitle(bodyTitle);
        } catch (Exception exception) {
            AppUtils.logHandledException(exception);
        }
    }

    /**
     * Custom fields hold each value as an array, and this returns its first item. It returns ""
     * when the field is missing, not an array or empty, or when its first item is not a string; in
     * that last case the cast fails and is logged.
     */
    private String getCustomField(JSONObject customField, String field) throws JSONException {
        String value = FALLBACK_EMPTY;

        try {
            JSONArray jsonArray = customField.optJSONArray(field);

            if (jsonArray != null && jsonArray.length() > 0) {
                String stringArrayItem = (String) jsonArray.get(0);

                if (stringArrayItem != null) {
                    value = stringArrayItem.toString();
                }
            }
        } catch (Exception exception) {
            AppUtils.logHandledException(exception);
        }

        return value;
    }
}
