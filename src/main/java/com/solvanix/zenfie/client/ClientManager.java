/*
 * Builds backend request URLs and runs them as asynchronous HTTP calls, turning JSON replies into
 * model objects through per-endpoint parsers. Each public request method composes an endpoint path
 * and then passes it through buildBackendUrl, which appends the shared device, user, language and
 * version parameters. addQueueRequest then fetches the URL on a background thread, hands the JSON
 * to the given Parser, and reports the outcome to a ResponseListener on the main thread.
 * Registration and login chain two requests, first a nonce and then the real call. Group data is
 * also reconciled against the local SQL store, either from a fresh request or from a list the
 * caller passes in.
 */
package com.solvanix.zenfie.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.client.parser.CouponSubscriptionParser;
import com.solvanix.zenfie.client.parser.GetApplicationInfoParser;
import com.solvanix.zenfie.client.parser.GetContentParser;
import com.solvanix.zenfie.client.parser.GetContentsParser;
import com.solvanix.zenfie.client.parser.GetFlashParser;
import com.solvanix.zenfie.client.parser.GetGlobalStatisitcsParser;
import com.solvanix.zenfie.client.parser.GetGroupsParse;
import com.solvanix.zenfie.client.parser.GetLanguageParser;
import com.solvanix.zenfie.client.parser.GetNonceToken;
import com.solvanix.zenfie.client.parser.GetPersonalStatsParser;
import com.solvanix.zenfie.client.parser.GetPhasesParser;
import com.solvanix.zenfie.client.parser.GetPreferredSessionsParser;
import com.solvanix.zenfie.client.parser.GetQuestionsParser;
import com.solvanix.zenfie.client.parser.Parser;
import com.solvanix.zenfie.client.parser.ResetPasswordParser;
import com.solvanix.zenfie.client.parser.SubscribeParser;
import com.solvanix.zenfie.client.parser.UserLoggedParser;
import com.solvanix.zenfie.client.parser.UserParser;
import com.solvanix.zenfie.client.parser.ValidateCouponParser;
import com.solvanix.zenfie.client.parser.getUserRatesParser;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.model.Group;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * This Class represents the client side of the client server.
 * This is a client side Singleton Class to manage remote request + errors
 */
public class ClientManager {
	/**
	 * Both base URLs read the same system property, so once it is set, production and development
	 * requests go to the same host; the defaults apply only when the property is absent.
	 */
	private static String BASEURL_DEV = System.getProperty("zenfie.backend.url", "http://apistaging.backend.example/API_PATH_PLACEHOLDER/");
	private static String BASEURL = System.getProperty("zenfie.backend.url", "https://api.backend.example/API_PATH_PLACEHOLDER/");
	/**
	 * These nonce paths pair with REGISTER_URL and LOGIN_URL: the nonce request must succeed
	 * first, and its token is embedded in the follow-up request.
	 */
	private static String NONCEURL = "get_nonce/?controller=user&method=register&";
	private static String REGISTER_URL = "user/register/?";
	private static String LOGIN_URL = "auth/generate_auth_cookie?";
	private static String GET_LOGIN_TOKEN = "get_nonce/?controller=auth&method=generate_auth_cookie&";
	private static String GET_RESET_PASSWORD = "user/retrieve_password/?";
	/**
	 * Every shared fragment begins with "&", so buildBackendUrl can join them directly; an
	 * endpoint path ending in "?" therefore yields "?&os_type=android", which is still a valid
	 * query string.
	 */
	private static String OS = "&os_type=android";
	private static String OS_VERSION = "&os_version=";
	private static String GUID = "&guid=";
	private static String PROD_MODE = "&dev=0";
	private static String DEV_MODE = "&dev=1";
	private static String FIRST_NAME = "&first_name=";
	private static String EMAIL = "&email=";
	private static String GET_FLASH_URL = "flashes/get_flash?";
	private static String SUBSCRIPTION_URL = "subscriptions/has_active_subscription/?";
	private static String TEXT_LANGUAGE = "&text_language=";
	private static String USER_ID = "&user_id=";
	private static String APPLICATION_ID = "&application_id=meditation";
	private static String SESSION_LANGUAGE = "&session_language=";
	private static final String GET_SEND_SESSION_ACTION_URL = "statistics/send_session?";
	private static final String GET_SEND_SESSION_COMPLETE_FOLLOWED_ACTION_URL = "sessions/add_session/?";
	private static final String GET_GLOBAL_STATISTICS_URL = "statistics/get_stats?";
	private static final String GET_TOGGLE_SESSIONS_URL = "toggle_preferred_session/?";
	private static final String GET_PREFERRED_SESSIONS_URL = "get_preferred_sessions/?";
	private static final String GET_ADD_RATE_URL = "evaluations/add_evaluation/?";
	private static final String GET_ADDITIONAL_CONTENT_URL = "get_category_index?";
	private static final String GET_CONTENTS_BY_NAME_URL = "get_category_posts/?slug=";
	/**
	 * The path ends in "coupon_id=", so validateCoupon appends the URL-encoded coupon and a
	 * trailing "&" to close the parameter.
	 */
	private static final String VALIDATE_COUPON = "coupons/validate_coupon/?coupon_id=";
	private static final String GET_PHASES_URL = "get_category_posts/?slug=phase&";
	private static final String GET_EVALUATION_URL = "evaluations/get_evaluations/?";
	private static final String GET_QUESTIONS_URL = "get_post/?slug=sample-faq&";
	/**
	 * The path has no "?" of its own because TYPE_PURCHASED and TYPE_NEWSLETTER supply it when the
	 * two are concatenated.
	 */
	private static final String GET_SUBSCRIBE_URL = "subscriptions/subscribe/";
	private static final String GET_UN_SUBSCRIBE_URL = "subscriptions/unsubscribe/?";
	private static final String GET_USER_STATS = "sessions/get_personal_stats/?";
	private static final String GET_LANGUAGES_URL = "languages/get_languages/?";
	private static final String GET_GROUPS_URL = "groups/get_groups/?";
	private static final String TYPE_PURCHASED = "?type=iap";
	private static final String TYPE_NEWSLETTER = "?type=newsletter";
	private static String APPLICATION_VERSION = "&application_version=";
	private static String APPLICATION_INFO_URL = "get_application_full_infos/?";
	/**
	 * A cache for the package versionName; the empty string means it has not been read yet, so
	 * getApplicationVersion fills it on first use.
	 */
	private String applicationVersion = "";

	/**
	 * The value is in milliseconds and is applied only as the connect timeout in addQueueRequest;
	 * no read timeout is set.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	private static ClientManager instance;
	/**
	 * A guard that checkGroupNewContent checks and sets so that a second call returns early while
	 * the flag is true.
	 */
	private boolean checkingNewCoroupRunning = false;

	private ClientManager() {

	}

	/**
	 * The lazy singleton is created under the class lock, so concurrent first calls still share
	 * one instance and its cached version and flag.
	 */
	public static synchronized ClientManager getInstance() {
		if (instance == null) {
			instance = new ClientManager();
		}
		return instance;
	}

	/**
	 * Every fetch method here follows the same pattern: compose the endpoint path, extend it with
	 * the common parameters, and queue it with the parser that understands that endpoint's JSON.
	 */
	public void getPhases(final Context context, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, GET_PHASES_URL);

			addQueueRequest(context, responeListener, new GetPhasesParser(), url);
		} catch (Exception ex) {
			responeListener.onResponseFailure(ex);
			AppUtils.logHandledException(ex);
		}
	}

	/**
	 * Used only by checkGroupNewContent, which wraps its listener to compare the parsed group list
	 * with local storage.
	 */
	private void getGroups(final Context context, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, GET_GROUPS_URL);

			addQueueRequest(context, responeListener, new GetGroupsParse(), url);
		} catch (Exception ex) {
			responeListener.onResponseFailure(ex);
			AppUtils.logHandledException(ex);
		}
	}

	public boolean checkGroupPhases(String groupSlug, Context context) {
		try {
			// A failure to query the database is logged and reported as false, the same result as
			// a group with no linked phases.
			return SQLDataSourceHelper.getInstance(context).getCountOfPhasesLinkedToGroup(groupSlug) > 0;
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
		return false;
	}

	public void checkGroupNewContent(final AppTabs context, final ResponseListener responeListener) {
		if (checkingNewCoroupRunning) {
			Log.d(ClientManager.class.getCanonicalName(), "Cancel checking new group because another Check New Content Operation is running...");
			return;
		}
		checkingNewCoroupRunning = true;
		try {
			getGroups(context, new ResponseListener() {
				@Override
				public void onResponseSucceed(Object response) {
					try {
						// Results arriving after the activity is finishing are dropped without
						// notifying the listener; only the guard flag is cleared.
						if (context != null && !context.isFinishing()) {
							boolean groupsChanged = false;
							// The unchecked cast relies on GetGroupsParse producing a List of
							// Group; anything else throws into the catch below, which clears the
							// flag but does not notify the listener.
							List<Group> groups = (List<Group>) response;

							List<Group> localGroups = SQLDataSourceHelper.getInstance(context).findAllGroups();
							// On first sync, with an empty local table, remote groups are inserted
							// as they are, with no comparison; for example, 0 local and 3 remote
							// groups gives 3 inserts and success.
							if (localGroups.size() == 0 && groups.size() > 0) {
								for (Group group : groups) {
									SQLDataSourceHelper.getInstance(context).insertGroup(group);
								}
								responeListener.onResponseSucceed(null);
								checkingNewCoroupRunning = false;
								return;
							}

							// Groups are matched by slug; a matched pair counts as changed if
							// name, rank, slug or icon URL differ, and an unmatched remote group
							// counts as new.
							if (groups.size() > 0) {
								for (Group remoteGroup : groups) {
									Group group = isGroupExistInList(context, localGroups, remoteGroup);
									if (group != null) {
										if (isGroupHasChanges(context, group, remoteGroup)) {
											groupsChanged = true;
										}
										if (isGroupIconHasChanged(context, group, remoteGroup)) {
											groupsChanged = true;
										}
									} else {
										groupsChanged = true;
									}
								}

								// The reverse pass catches local groups whose slug no longer
								// appears remotely, so deletions also count as a change.
								for (Group group : localGroups) {
									Group remoteGroup = isGroupExistInList(context, groups, group);
									if (remoteGroup == null) {
										groupsChanged = true;
									}
								}
								// A change of any kind replaces the whole table rather than
								// patching rows: with local {a,b} and remote {a,c}, both rows are
								// deleted and a and c are inserted.
								if (groupsChanged) {
									SQLDataSourceHelper.getInstance(context).deleteAllGroups();
									for (Group group : groups) {
										SQLDataSourceHelper.getInstance(context).insertGroup(group);
									}
								}

								// Success means the local groups were rewritten;
								// onResponseFailure(null) here signals "no change", not an error,
								// so listeners must tell the two failure cases apart by the null
								// exception.
								if (groupsChanged) {
									responeListener.onResponseSucceed(null);
								} else {
									responeListener.onResponseFailure(null);
								}
							} else {
								// An empty remote list clears all local groups and is reported as
								// a change.
								SQLDataSourceHelper.getInstance(context).deleteAllGroups();
								responeListener.onResponseSucceed(null);
							}
							checkingNewCoroupRunning = false;
						} else {
							checkingNewCoroupRunning = false;
						}
					} catch (Exception ex) {
						checkingNewCoroupRunning = false;
						AppUtils.logHandledException(ex);
					}
				}

				@Override
				public void onResponseFailure(Exception ex) {
					// The flag is cleared and the failure forwarded only while the activity is
					// still alive.
					if (context != null && !context.isFinishing()) {
						checkingNewCoroupRunning = false;
						responeListener.onResponseFailure(ex);
					}
				}
			});
		} catch (Exception ex) {
			checkingNewCoroupRunning = false;
			AppUtils.logHandledException(ex);
		}
		checkingNewCoroupRunning = false;
	}

	private boolean isGroupHasChanges(Context context, Group group, Group remoteGroup) {
		try {
			// A null name or slug on the local group throws inside the try and is logged, and the
			// pair then counts as unchanged.
			if (!group.getName().equals(remoteGroup.getName()) || group.getRank() != remoteGroup.getRank() || !group.getSlug().equals(remoteGroup.getSlug())) {
				return true;
			}

		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
		return false;
	}

	private boolean isGroupIconHasChanged(Context context, Group group, Group remoteGroup) {
		try {
			// A null local icon URL likewise throws and is treated as unchanged.
			if (!group.getIconURL().equals(remoteGroup.getIconURL())) {
				return true;
			}

		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
		return false;
	}

	private Group isGroupExistInList(Context context, List<Group> groups, Group searchedGroup) {
		try {
			for (Group group : groups) {
				// Returns the first element of the groups argument whose slug equals the searched
				// group's slug, so the result comes from the list being searched, not from
				// searchedGroup.
				if (searchedGroup.getSlug().equals(group.getSlug())) {
					return group;
				}
			}
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
		return null;
	}

	public void getLanguages(final Context context, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, GET_LANGUAGES_URL);

			addQueueRequest(context, responeListener, new GetLanguageParser(), url);
		} catch (Exception ex) {
			responeListener.onResponseFailure(ex);
			AppUtils.logHandledException(ex);
		}
	}

	public void getPersonalStats(final Context context, ResponseListener responeListener) {
		try {
			// The request is the same as getUserStats, but this variant also reports a
			// URL-building exception to the listener.
			String url = buildBackendUrl(context, GET_USER_STATS);
			addQueueRequest(context, responeListener, new GetPersonalStatsParser(), url);
		} catch (Exception ex) {
			responeListener.onResponseFailure(ex);
			AppUtils.logHandledException(ex);
		}
	}

	private String buildBackendUrl(Context context, String uri) {
		String url = "";
		try {
			// Example for "languages/get_languages/?" in development: base + path +
			// "&os_type=android&dev=1&guid=<device id>&os_version=<version>", followed by the
			// user, application, language and version parameters below.
			url = new StringBuilder().append(AppUtils.isProductionEnvironment() ? BASEURL : BASEURL_DEV).append(uri).append(OS).append(AppUtils.isProductionEnvironment() ? PROD_MODE : DEV_MODE)
					.append(GUID).append(AppUtils.getUniqueDeviceHardwareID(context)).append(OS_VERSION).append(AppUtils.getVersion(context)).toString();

			// With no stored active user, the literal text "null" is sent as user_id.
			if (AppUtils.getStringValueFromDefaultSharedPreferences(context, "ACTIVE_USER") != "") {
				url += new StringBuilder().append(USER_ID).append(AppUtils.getStringValueFromDefaultSharedPreferences(context, "ACTIVE_USER")).toString();
			} else {
				url += new StringBuilder().append(USER_ID).append("null").toString();
			}

			// The stored text and session language values, like the other shared values, are
			// appended without URL encoding.
			url += new StringBuilder().append(APPLICATION_ID).append(TEXT_LANGUAGE)
					.append(AppUtils.getStringValueFromDefaultSharedPreferences(context, "TextLanguage").toString()).append(SESSION_LANGUAGE)
					.append(AppUtils.getStringValueFromDefaultSharedPreferences(context, "SessionLanguage").toString()).append(APPLICATION_VERSION).append(getApplicationVersion(context))
					.toString();
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			// On any exception the URL becomes "", so the later URL construction in the background
			// task fails and the listener receives onResponseFailure(null).
			return "";
		}
		return url;
	}

	public String getApplicationVersion(Context context) {
		if ("".equals(this.applicationVersion)) {
			try {
				// A NameNotFoundException leaves the cache empty, so the lookup is retried on the
				// next call.
				this.applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return this.applicationVersion;
	}

	public void getAdditionalContentByName(Context context, String slug, ResponseListener responeListener) {
		try {
			// The slug is appended unencoded, and the trailing "&" separates it from the shared
			// parameters.
			String url = buildBackendUrl(context, GET_CONTENTS_BY_NAME_URL + slug + "&");

			addQueueRequest(context, responeListener, new GetContentParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void validateCoupon(Context context, String coupon, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, VALIDATE_COUPON + URLEncoder.encode(coupon, "utf-8") + "&");

			addQueueRequest(context, responeListener, new ValidateCouponParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void getAdditionalContents(Context context, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, GET_ADDITIONAL_CONTENT_URL);

			addQueueRequest(context, responeListener, new GetContentsParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void getQuestions(Context context, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, GET_QUESTIONS_URL);

			addQueueRequest(context, responeListener, new GetQuestionsParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void getGlobalStatisitcs(Context context, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, GET_GLOBAL_STATISTICS_URL);

			addQueueRequest(context, responeListener, new GetGlobalStatisitcsParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void recordUserSubscribed(Context context, String pTokenReceipt, ResponseListener responeListener) {
		try {
			// The display name falls back from first name to email, and then to the device name
			// when no user is stored; for example, a stored user with first name null and email
			// set sends the email.
			String name = AppUtils.getDeviceName();
			User user = SQLDataSourceHelper.getInstance(context).findUser();
			if (user != null) {
				if (user.getFirstName() != null) {
					name = user.getFirstName();
				} else {
					name = user.getEmail();
				}
			}

			// Only the name is URL-encoded; the receipt token is inserted as given.
			String url = buildBackendUrl(context, GET_SUBSCRIBE_URL + TYPE_PURCHASED + FIRST_NAME + URLEncoder.encode(name, "utf-8").toString() + "&" + "iap_id=" + pTokenReceipt + "&");

			addQueueRequest(context, responeListener, new SubscribeParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	// Hides the password query parameter so it does not end up in the logs
	private static String maskPassword(String url) {
		// The pattern replaces everything from "password=" up to the next "&" or the end of the
		// string, so only that parameter's value is hidden.
		return url == null ? null : url.replaceAll("password=[^&]*", "password=***");
	}

	private void addQueueRequest(final Context context, final ResponseListener responseListener, final Parser parser, final String urlString) {
		// A null body selects a plain GET in the full overload.
		addQueueRequest(context, responseListener, parser, urlString, null);
	}

	// A body (form fields such as the password) is sent by POST, so it stays out of the URL
	private void addQueueRequest(final Context context, final ResponseListener responseListener, final Parser parser, final String urlString, final String body) {
		try {
			// The URL is logged with any password value masked; the POST body is never logged.
			Log.d(ClientManager.class.getName(), ClientManager.class.getName() + " >>>>> url = " + maskPassword(urlString));

			// Requests run on the shared thread pool executor rather than AsyncTask's serial
			// default, so several calls may be in flight and may complete in any order.
			new AsyncTask<String, String, Object>() {

				protected Object doInBackground(final String... urls) {
					try {

						Log.d("", "Time Request on " + "  sending at : " + DateFormat.getDateTimeInstance().format(new Date()) + " >>>>> url = "
								+ maskPassword(urlString));

						// In flight mode no connection is attempted, and doInBackground falls
						// through to return null, which onPostExecute reports as a failure with a
						// null exception.
						if (!AppUtils.isFlightModeEnabled(context)) {
							HttpURLConnection urlConnection = null;
							urlConnection = (HttpURLConnection) new URL(urlString.toString()).openConnection();
							urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
							urlConnection.setRequestMethod(body == null ? "GET" : "POST");
							if (body != null) {
								// The body must be written before connect(); requesting the output
								// stream already opens the connection for the POST.
								urlConnection.setDoOutput(true);
								urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								OutputStream out = urlConnection.getOutputStream();
								out.write(body.getBytes("UTF-8"));
								out.close();
							}
							urlConnection.connect();
							// Only HTTP 200 is read; any other status returns null and becomes
							// onResponseFailure(null).
							if (urlConnection.getResponseCode() == 200) {
								Log.d("", "Time Request on " + "starting reading response at : " + DateFormat.getDateTimeInstance().format(new Date()));

								StringBuffer buffer = new StringBuffer("");

								InputStream in = new BufferedInputStream(urlConnection.getInputStream());
								BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

								final String lineSeparator = System.getProperty("line.separator");
								String inputLine;
								// Lines are rejoined with the platform separator, which leaves the
								// JSON content itself unchanged.
								while ((inputLine = bufferedReader.readLine()) != null) {
									buffer.append(inputLine + lineSeparator);
								}
								bufferedReader.close();

								Log.d("", "Time Request on " + "finished reading response at : " + DateFormat.getDateTimeInstance().format(new Date()));

								// The body must be a JSON object; an array or non-JSON text throws
								// here, is logged, and surfaces as a null result.
								JSONObject jsonResult = new JSONObject(buffer.toString());
								Object parse = parser.parse(context, jsonResult);
								try {
									in.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}

								// Whatever the parser returns is passed on; a parser returning
								// null is indistinguishable from a network failure.
								return parse;
							}
						}
					} catch (Exception ex) {
						AppUtils.logHandledException(ex);
						return null;
					}
					return null;
				}

				// Runs on the main thread, so listeners may touch the UI; any failure that arises
				// here or in the background arrives as a null exception.
				protected void onPostExecute(Object response) {
					super.onPostExecute(response);
					try {
						if (response == null) {
							responseListener.onResponseFailure(null);
						} else {
							responseListener.onResponseSucceed(response);
						}

					} catch (Exception ex) {
						// An exception thrown by the listener's own success handler is routed back
						// to the same listener's failure handler.
						responseListener.onResponseFailure(ex);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void recordUserSubscribedNewsLetter(Context context, String email, String surFirstName, ResponseListener responeListener) {
		try {
			// First name and email are both URL-encoded; a null argument makes the encoder throw,
			// and the exception is only logged.
			String url = buildBackendUrl(context, GET_SUBSCRIBE_URL + TYPE_NEWSLETTER + FIRST_NAME + URLEncoder.encode(surFirstName, "utf-8") + "&" + EMAIL + URLEncoder.encode(email, "utf-8") + "&");

			addQueueRequest(context, responeListener, new SubscribeParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void togglePreferredSession(Context context, Map<String, String> params, ResponseListener responeListener) {
		try {
			// The map is flattened by convertParameterToString without encoding, so callers must
			// pass URL-safe keys and values.
			String url = buildBackendUrl(context, GET_TOGGLE_SESSIONS_URL + convertParameterToString(context, params));
			addQueueRequest(context, responeListener, new GetPreferredSessionsParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void recordSessionFollowed(Context context, Map<String, String> params, ResponseListener responeListener) {
		try {
			String url = buildBackendUrl(context, GET_SEND_SESSION_ACTION_URL + convertParameterToString(context, params));
			addQueueRequest(context, responeListener, new SubscribeParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}

	}

	public void getFlashMessage(Context context, ResponseListener responseListener) {
		try {
			// Failures while queuing are logged and also forwarded to the listener.
			addQueueRequest(context, responseListener, new GetFlashParser(), buildBackendUrl(context, GET_FLASH_URL));
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
			responseListener.onResponseFailure(ex);
		}
	}

	public void createUser(final Context context, final User user, boolean fromIntroPage, final ResponseListener responseListener) {
		try {
			// Registration runs in two steps: this listener receives the nonce token from
			// GetNonceToken and only then queues the register request.
			ResponseListener nonce = new ResponseListener() {

				@Override
				public void onResponseSucceed(Object response) {
					try {
						String nonceToken = response.toString();
						String url = null;
						// Sign-ups from the intro page add "sign_up=new"; otherwise the two URLs
						// are identical.
						if (fromIntroPage) {
							// getLastName goes through String.valueOf, so a null last name is sent
							// as the text "null", while a null first name or email throws and is
							// reported as a failure.
							url = REGISTER_URL + "first_name=" + URLEncoder.encode(user.getFirstName(), "utf-8").toString() + "&last_name=" + URLEncoder.encode(String.valueOf(user.getLastName()), "utf-8") + "&email="
									+ URLEncoder.encode(user.getEmail(), "utf-8").toString() + "&nonce=" + nonceToken
									+ "&text_language=" + user.getLanguage() + "&sign_up=" + "new";
						} else {
							url = REGISTER_URL + "first_name=" + URLEncoder.encode(user.getFirstName(), "utf-8").toString() + "&last_name=" + URLEncoder.encode(String.valueOf(user.getLastName()), "utf-8") + "&email="
									+ URLEncoder.encode(user.getEmail(), "utf-8").toString() + "&nonce=" + nonceToken
									+ "&text_language=" + user.getLanguage();
						}
						// The password is sent as a URL-encoded form body over POST, keeping it
						// out of the query string and the logs.
						addQueueRequest(context, responseListener, new UserParser(), buildBackendUrl(context, url), "password=" + URLEncoder.encode(user.getPassword(), "utf-8"));
					} catch (Exception ex) {
						AppUtils.logHandledException(ex);
						responseListener.onResponseFailure(ex);
					}
				}

				@Override
				public void onResponseFailure(Exception ex) {
					responseListener.onResponseFailure(ex);
				}
			};
			// If building this first request throws, the caller is notified directly and no nonce
			// request is queued.
			addQueueRequest(context, nonce, new GetNonceToken(), buildBackendUrl(context, NONCEURL));
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
			responseListener.onResponseFailure(ex);
		}
	}

	public void loginUser(final Context context, final ResponseListener responseListener, final User user) {
		try {
			ResponseListener nonce = new ResponseListener() {

				@Override
				public void onResponseSucceed(Object response) {
					try {
						String nonceToken = response.toString();
						// The user's email serves as the login username, and the nonce comes from
						// the GET_LOGIN_TOKEN request.
						String url = LOGIN_URL + "nonce=" + nonceToken + "&username=" + URLEncoder.encode(user.getEmail(), "utf-8").toString() + "&";
						addQueueRequest(context, responseListener, new UserLoggedParser(), buildBackendUrl(context, url), "password="
								+ URLEncoder.encode(user.getPassword(), "utf-8"));
					} catch (UnsupportedEncodingException e) {
						AppUtils.logHandledException(e);
						responseListener.onResponseFailure(e);
					}
				}

				@Override
				public void onResponseFailure(Exception ex) {
					responseListener.onResponseFailure(ex);
				}
			};
			addQueueRequest(context, nonce, new GetNonceToken(), buildBackendUrl(context, GET_LOGIN_TOKEN));
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
			responseListener.onResponseFailure(ex);
		}
	}

	public void resetPassword(Context context, ResponseListener responseListener, String email) {
		try {
			// The email is encoded through AppUtils.encodeUTF8 rather than URLEncoder directly.
			String url = buildBackendUrl(context, GET_RESET_PASSWORD + "user_login=" + AppUtils.encodeUTF8(context, email) + "&");

			addQueueRequest(context, responseListener, new ResetPasswordParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	/**
	 * Unlike the other request methods, this one declares Exception and catches nothing, so the
	 * caller must handle errors from building or queuing.
	 */
	public void recordSessionCompletelyFollowed(Context context, Map<String, String> params, ResponseListener responseListener) throws Exception {
		// convertParameterToString already ends with "&", so the extra "&" produces "&&" before
		// the shared parameters.
		String url = buildBackendUrl(context, GET_SEND_SESSION_COMPLETE_FOLLOWED_ACTION_URL + convertParameterToString(context, params) + "&");
		Log.d(getClass().getSimpleName(), "recordSessionCompletelyFollowed = URL = " + url);
		addQueueRequest(context, responseListener, new SubscribeParser(), url);
	}

	// Helper Method to convert HashMap To String
	private String convertParameterToString(Context context, Map<String, String> params) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Example: {a=1, b=2} becomes "a=1&b=2&", in the map's iteration order; values are not
			// encoded, and a null value is written as "null".
			for (Map.Entry<String, String> param : params.entrySet()) {
				stringBuilder.append(param.getKey());
				stringBuilder.append("=");
				stringBuilder.append(param.getValue());
				stringBuilder.append("&");
			}
		} catch (Exception ex) {
			// A null map throws, is logged, and produces an empty string, so the endpoint is then
			// called with no extra parameters.
			AppUtils.logHandledException(ex);
		}
		return stringBuilder.toString();
	}

	public void getUserStats(Context context, ResponseListener responseListener) {
		try {
			// This is the same endpoint and parser as getPersonalStats, but here a URL-building
			// exception is only logged and the listener is never called.
			String url = buildBackendUrl(context, GET_USER_STATS);

			addQueueRequest(context, responseListener, new GetPersonalStatsParser(), url);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void getUserRates(Context context, ResponseListener responseListener) {
		try {
			String url = buildBackendUrl(context, GET_EVALUATION_URL);

			// The parser class name starts in lowercase and is used as it stands.
			addQueueRequest(context, responseListener, new getUserRatesParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void getPreferredSessions(Context context, ResponseListener responseListener) {
		try {
			String url = buildBackendUrl(context, GET_PREFERRED_SESSIONS_URL);

			addQueueRequest(context, responseListener, new GetPreferredSessionsParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void sendSessionRate(Context context, Map<String, String> params, ResponseListener responseListener) {
		try {
			// Rating parameters go through the same unencoded flattening as the other map-based
			// calls.
			String url = buildBackendUrl(context, GET_ADD_RATE_URL + convertParameterToString(context, params));
			addQueueRequest(context, responseListener, new SubscribeParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void checkActiveCouponSubscription(Context context, ResponseListener responseListener) {
		try {
			String url = buildBackendUrl(context, SUBSCRIPTION_URL);

			addQueueRequest(context, responseListener, new CouponSubscriptionParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void getApplicationInfo(Context context, Map<String, String> params, ResponseListener responeListener) {
		try {
			// The caller's parameters come first, followed directly by the shared parameters.
			String concatUrl = convertParameterToString(context, params);
			String url = buildBackendUrl(context, APPLICATION_INFO_URL + concatUrl);

			addQueueRequest(context, responeListener, new GetApplicationInfoParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	public void recordUserUnsubscribed(Context context, String type, ResponseListener responeListener) {
		try {
			// The type value is inserted unencoded.
			String url = buildBackendUrl(context, GET_UN_SUBSCRIBE_URL + "type=" + type + "&");

			addQueueRequest(context, responeListener, new SubscribeParser(), url);
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}

	/**
	 * Applies the same reconciliation as checkGroupNewContent, synchronously, to a list the caller
	 * already holds, with no listener and no guard flag.
	 */
	public void syncGroups(Context context, List<Group> groups) {
		try {
			boolean groupsChanged = false;
			List<Group> localGroups = SQLDataSourceHelper.getInstance(context).findAllGroups();
			// With empty local storage the given groups are inserted directly, with no comparison.
			if (localGroups.size() == 0 && groups.size() > 0) {
				for (Group group : groups) {
					SQLDataSourceHelper.getInstance(context).insertGroup(group);
				}
				return;
			}

			if (groups.size() > 0) {
				for (Group remoteGroup : groups) {
					Group group = isGroupExistInList(context, localGroups, remoteGroup);
					if (group != null) {
						if (isGroupHasChanges(context, group, remoteGroup)) {
							groupsChanged = true;
						}
						if (isGroupIconHasChanged(context, group, remoteGroup)) {
							groupsChanged = true;
						}
					} else {
						groupsChanged = true;
					}
				}

				for (Group group : localGroups) {
					Group remoteGroup = isGroupExistInList(context, groups, group);
					if (remoteGroup == null) {
						groupsChanged = true;
					}
				}
				// Any addition, removal or field difference rewrites the whole table in the order
				// of the given list.
				if (groupsChanged) {
					SQLDataSourceHelper.getInstance(context).deleteAllGroups();
					for (Group group : groups) {
						SQLDataSourceHelper.getInstance(context).insertGroup(group);
					}
				}
			} else {
				// An empty given list deletes all local groups.
				SQLDataSourceHelper.getInstance(context).deleteAllGroups();
			}
		} catch (Exception ex) {
			AppUtils.logHandledException(ex);
		}
	}
}
