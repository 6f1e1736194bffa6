/*
 * Coordinates content sync, offline resends, per-user preferences, sharing screens and startup
 * information for the app, sitting between the screens, the remote ClientManager, the local
 * SQLDataSourceHelper store and default shared preferences. A content sync runs checkNewContent,
 * which fetches phases and, for a logged user, preferred sessions. It then calls
 * performSyncPhaseContent, which runs syncContent on a pool thread to insert, update and delete
 * phases and sessions in the store. Next it queries billing products, and onSyncFinished finally
 * clears the sync flag, notifies the listener and pushes offline actions. The single shared
 * instance holds isSyncRunning, which keeps syncs from overlapping, and the Facebook login
 * listener that setLogin must build before the share dialog uses it. Sessions are named to the
 * server by their 1-based position in their phase's session list, not by their database id.
 */
package com.solvanix.zenfie.business;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;

import com.kskkbys.rate.RateThisApp;
import com.nostra13.socialsharing.twitter.TwitterFacade;
import com.solvanix.zenfie.R;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.client.ClientManager;
import com.solvanix.zenfie.client.sql.CacheDataManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.fragments.LanguageFragment;
import com.solvanix.zenfie.listener.ResponseListener;
import com.solvanix.zenfie.listener.SQLResponseListener;
import com.solvanix.zenfie.model.CouponSubscription;
import com.solvanix.zenfie.model.Flash;
import com.solvanix.zenfie.model.ListenedSession;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Rate;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.model.User;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhaseManager {

	/**
	 * Created lazily by getInstance; because there is one instance, the fields below are shared by
	 * every screen and thread that uses the manager.
	 */
	private static PhaseManager instance;

	private String TAG = PhaseManager.class.getSimpleName();
	/**
	 * Built anew by setLogin each time shareViewClicked runs; the dialog's Facebook item passes it
	 * to SimpleFacebook.login, so it stays null until the share dialog has been opened once.
	 */
	private OnLoginListener onLoginListener;
	/**
	 * Last text sent from the popup built by showInfoDialog; it is written by that popup's send
	 * button.
	 */
	private String message = "";
	/**
	 * Guard against overlapping syncs: checkNewContent starts only while this is false and sets it
	 * to true. Every end of a sync sets it back to false, whether by fetch failure, no changes, a
	 * finished activity, an exception, an early billing callback or onSyncFinished. A new end path
	 * that skipped the reset would make every later checkNewContent return false.
	 */
	private boolean isSyncRunning = false;
	/**
	 * Stands in for the username in shared-preference keys when ACTIVE_USER is empty, so intros
	 * heard before login are stored under their own key until
	 * recordSessionIntroListenedforNonLogedUser moves them.
	 */
	private static final String NO_USER = "NO_USER";

	private PhaseManager() {
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance.
	 */
	public static synchronized PhaseManager getInstance() {
		if (instance == null)
			instance = new PhaseManager();
		return instance;
	}

	/**
	 * Final step of a sync that applied changes. The flag is cleared before the listener is
	 * notified, so a listener that starts another sync is not refused. The listener receives null,
	 * and offline actions are then pushed. If the listener throws, the exception is logged and
	 * sendOfflineActions is not reached.
	 */
	private void onSyncFinished(Context context,
			final ResponseListener responseListener) {
		try {

			final Thread curThread = Thread.currentThread();
			// Only logs which thread runs this; it is reached from billing callbacks and changes
			// nothing about the work done.
			if (curThread == Looper.getMainLooper().getThread()) {
				Log.d("onSyncFinished", " *************** Current Thread is Main Thread. *************** ");
			}
			isSyncRunning = false;
			responseListener.onResponseSucceed(null);
			sendOfflineActions(context);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Resends each stored rate whose sent flag is false, each one on its own new thread.
	 * sendSessionRate marks the stored rate sent only after the server accepts it, so a rate that
	 * fails stays unsent for the next call, and rates already sent are skipped.
	 */
	public void sendOfflineRates(final Context context) {
		try {
			List<Rate> listRates = SQLDataSourceHelper.getInstance(context).findAllRates();
			for (final Rate rate : listRates) {
				if (!rate.isSent()) {
					(new Thread(new Runnable() {

						@Override
						public void run() {
							PhaseManager.getInstance().sendSessionRate(context, rate);
						}
					})).start();
				}
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * For each offline listened session, finds its 1-based position in its phase's session list
	 * and posts it as completely followed with its duration. For example, if the phase holds
	 * sessions with ids 40, 41 and 42 and the offline one is 42, the loop stops at j = 2 and sends
	 * position 3. If no id matches, 0 is sent.
	 */
	public void sendOfflineListenedSessions(final Context context) {

		try {
			List<Session> sessionsOffline = SQLDataSourceHelper.getInstance(
					context).findOfflineSessions();
			for (Session offlineSession : sessionsOffline) {
				int sessionIndex = 0;
				Phase localPhase = SQLDataSourceHelper.getInstance(context)
						.findPhaseById(offlineSession.getPhaseID());
				// The id of the stored phase is what the server receives as the phase number.
				long phase_index_id = localPhase.getId();
				Iterator<Session> sessions = localPhase.getSessions()
						.iterator();
				// The loop stops at whichever comes first, the end of the iterator or the list
				// size; both bound the same list.
				for (int j = 0; sessions.hasNext()
						&& j < localPhase.getSessions().size(); j++) {
					Session session = sessions.next();
					if (offlineSession.getId() == session.getId()) {
						sessionIndex = j + 1;
						break;
					}
				}
				// Service.RecordSessionCompletelyFollowed Call
				PhaseManager.getInstance().recordSessionCompletelyFollowed(
						context, phase_index_id, sessionIndex,
						offlineSession.getDuration());
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Same position lookup as sendOfflineListenedSessions, but for sessions whose listen action
	 * was not sent. recordSessionFollowed clears the not-sent mark on success and sets it again on
	 * failure, so a session keeps coming back here until the server accepts it.
	 */
	public void sendOfflineFollowedSessions(final Context context) {

		try {
			List<Session> offlineSessions = SQLDataSourceHelper.getInstance(
					context).findOfflineFollowedSessions();
			for (Session offlineSession : offlineSessions) {
				int sessionIndex = 0;

				Phase localPhase = SQLDataSourceHelper.getInstance(context)
						.findPhaseById(offlineSession.getPhaseID());
				long phase_index_id = localPhase.getId();
				// The same phase is read from the store a second time here, and again on every
				// loop test to get its session count.
				Phase phase = SQLDataSourceHelper.getInstance(context)
						.findPhaseById(offlineSession.getPhaseID());
				Iterator<Session> sessions = phase.getSessions().iterator();
				for (int j = 0; sessions.hasNext()
						&& j < SQLDataSourceHelper.getInstance(context)
								.findPhaseById(offlineSession.getPhaseID())
								.getSessions().size(); j++) {
					Session session = sessions.next();
					if (offlineSession.getId() == session.getId()) {
						sessionIndex = j + 1;
						break;
					}
				}

				PhaseManager.getInstance().recordSessionFollowed(context,
						phase_index_id, sessionIndex);
				// Service.recordSessionFollowed Call

			}

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Starts a content sync and returns true, or returns false at once if one is running. The
	 * listener later gets onResponseSucceed(null) when changes were stored and
	 * onResponseFailure(null) when nothing changed. It gets onResponseFailure(exception) when
	 * fetching phases failed. The caller must catch the declared exception although the body only
	 * makes asynchronous calls.
	 */
	public boolean checkNewContent(final AppTabs context,
			final ResponseListener responseListener) throws Exception {
		Log.v(getClass().getSimpleName(), getClass().getSimpleName()
				+ "  >>>>>>> checkNewContent ");
		if (!isSyncRunning) {

			Log.v(getClass().getSimpleName(), getClass().getSimpleName()
					+ "  >>>>>>> checkNewContent run");

			// Set before the request goes out, so a second call made while the response is pending
			// is refused.
			isSyncRunning = true;
			ClientManager.getInstance().getPhases(context,
					new SQLResponseListener() {

						@Override
						public void onResponseSucceed(final Object data) {
							// A user who is not logged has no preferred sessions on the server, so
							// the phases go to the sync with the flags they arrived with.
							if (!AppUtils.isUserLogged(context)) {
								performSyncPhaseContent(context,
										responseListener, data);
								return;
							}

							ClientManager.getInstance().getPreferredSessions(
									context, new ResponseListener() {

										@Override
										public void onResponseSucceed(
												Object obj) {
											// The server's answer maps a phase id to the list of
											// that phase's preferred session numbers as strings.
											LongSparseArray<List<String>> longSparseArray = (LongSparseArray<List<String>>) obj;
											Log.v(getClass().getSimpleName(),
													getClass().getSimpleName()
															+ obj);

											// The flags are applied to the fetched phase objects
											// before syncing, so syncContent compares and stores
											// them together with the rest of the phase.
											setPreferredSessions((List<Phase>) data, longSparseArray);
											performSyncPhaseContent(context,
													responseListener, data);
										}

										@Override
										public void onResponseFailure(
												Exception exception) {
											// A failed preferred-sessions request does not stop
											// the sync; the phases are synced with the flags they
											// came with.
											performSyncPhaseContent(context,
													responseListener, data);
										}
									});
						}

						@Override
						public void onResponseFailure(Exception exception) {

							Log.v(getClass().getSimpleName(),
									getClass().getSimpleName()
											+ "  >>>>>>> getPhases >> onResponseFailure ");
							// Reset before the listener runs, so the listener may retry at once.
							isSyncRunning = false;
							// The failure reaches the listener only while the activity is alive;
							// the flag is reset in both cases.
							if (context != null && !context.isFinishing()) {
								responseListener.onResponseFailure(exception);
							}
						}

					});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the preferred flags of the phases and their sessions from the server's list of
	 * preferred session numbers by phase id, before the phases are synced.
	 */
	public void setPreferredSessions(List<Phase> phases,
			LongSparseArray<List<String>> preferredSessions) {
		for (Phase item : phases) {

			// Each phase is first marked not preferred and set again only when one of its sessions
			// matches. A phase with no entry in the map stays unpreferred, while its sessions keep
			// whatever flags they had.
			item.setPreferred(false);
			List<String> listPreferred = preferredSessions
					.get(item.getId());
			if (listPreferred != null)
				for (int i = 0; i < item
						.getSessions()
						.size(); i++) {

					Session s = item
							.getSessions()
							.get(i);
					s.setPreferred(false);

					// A session matches when its title, with every occurrence of "Session"
					// removed, equals one of the listed strings exactly, since List.contains
					// compares whole strings.
					if (listPreferred
							.contains(s
									.getTitle()
									.replace(
											"Session",
											""))) {
						s.setPreferred(true);
						item.setPreferred(true);
					}
					Log.d("===========",
							"====== ==Session ===="
									+ s +

									"==================");
				}
		}
	}

	/**
	 * Runs syncContent on the pool thread so the store work stays off the caller's thread. When
	 * changes were stored it asks SubscriptionManager for billing products of the phases and ends
	 * through onSyncFinished. Otherwise it resets isSyncRunning and calls onResponseFailure(null),
	 * which here means nothing new rather than an error.
	 */
	public void performSyncPhaseContent(final AppTabs context,
			final ResponseListener responseListener, final Object data) {
		try {
			if (context != null && !context.isFinishing()) {

				Log.v(getClass().getSimpleName(), getClass().getSimpleName()
						+ "  >>>>>>> getPhases >> onResponseSucceed ");
				AsyncTask<Void, Void, Void> syncContentAsyncTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							// Checked again on the worker thread because the activity may have
							// finished between scheduling and running.
							if (context != null && !context.isFinishing()) {

								Log.v(getClass().getSimpleName(),
										getClass().getSimpleName()
												+ "===>>> syncContentAsyncTask ");
								// Passes false, so phases and sessions written by the sync are
								// stored with markAsSent false except where updateLocalPhase
								// itself writes with true.
								boolean haveNewChanges = syncContent(context,
										data, false);
								List<Phase> localPhases = SQLDataSourceHelper
										.getInstance(context).findAllPhases();
								// When the store holds no phases after the sync, the fetched list
								// itself goes to the billing query so it still has products to
								// look up; the cast expects the fetched data to be an ArrayList.
								if ((localPhases == null || localPhases.size() == 0)
										&& data != null) {
									localPhases = (ArrayList<Phase>) data;
								}

								Log.v(getClass().getSimpleName(),
										getClass().getSimpleName()
												+ "===>>> getPhases >>> Have data ="
												+ (haveNewChanges ? "true "
														: "false"));
								if (haveNewChanges) {
									Log.v(getClass().getSimpleName(),
											getClass().getSimpleName()
													+ "===>>> haveNewChanges = true");
									SubscriptionManager
											.getInstance()
											.retrieveInAppBillingProducts(
													context,
													new QueryInBillingProductsFinishedListener() {

														@Override
														public void onQueryInBillingProductsFinished(
																Boolean productsDataUpdated) {
															// If the activity finished while billing ran, the
															// sync ends here without notifying the listener and
															// without pushing offline actions.
															if (context == null
																	|| context
																			.isFinishing()) {
																isSyncRunning = false;
																return;
															}
															Log.v(getClass()
																	.getSimpleName(),
																	getClass()
																			.getSimpleName()
																			+ "===>>> retrieveInAppBillingProducts onQueryInBilling ProductsFinished");
															// Both billing outcomes end the same way, so a
															// billing failure does not turn a stored sync into a
															// failure.
															onSyncFinished(
																	context,
																	responseListener);
														}

														@Override
														public void onQueryInBillingProductsFailed() {
															if (context == null
																	|| context
																			.isFinishing()) {
																isSyncRunning = false;
																return;
															}
															Log.v(getClass()
																	.getSimpleName(),
																	getClass()
																			.getSimpleName()
																			+ "===>>> retrieveInAppBillingProducts onQueryInBilling ProductsFailed");
															onSyncFinished(
																	context,
																	responseListener);
														}
													}, localPhases);

								} else {
									Log.v(getClass().getSimpleName(),
											getClass().getSimpleName()
													+ "===>>> haveNewChanges = false");
									isSyncRunning = false;
									// This call and the ones from onSyncFinished are made off the
									// main thread, either on the task's worker or in the billing
									// callback, so a listener that touches views has to move to
									// the UI thread itself.
									responseListener.onResponseFailure(null);
								}
							} else {
								isSyncRunning = false;
							}
						} catch (Exception e) {
							// An exception only resets the flag and is logged; the listener gets
							// no call in this case.
							isSyncRunning = false;
							AppUtils.logHandledException(e);
						}
						return null;
					}

					// Only logs; results reach the listener from doInBackground or the billing
					// callbacks, not from here.
					@Override
					protected void onPostExecute(Void result) {
						Log.v(getClass().getSimpleName(),
								getClass().getSimpleName()
										+ "===>>> onPostExecute ");
					}
				};
				// THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of
				// waiting in the default serial queue.
				syncContentAsyncTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

			} else {
				isSyncRunning = false;
			}
		} catch (Exception e) {
			// Covers failures while building or starting the task; the exception is reported and
			// logged only while the activity is alive.
			isSyncRunning = false;
			if (context != null && !context.isFinishing()) {
				responseListener.onResponseFailure(e);
				AppUtils.logHandledException(e);
			}
		}
	}

	/**
	 * Hands the request straight to ClientManager, as do getUserStats, getAdditionalContentByName,
	 * getQuestions, getLanguages and getGlobalStats below; the listener receives whatever the
	 * client delivers.
	 */
	public void getAdditionalContents(final Context context,
			final ResponseListener responseListener) {
		ClientManager.getInstance().getAdditionalContents(context,
				responseListener);
	}

	public void getUserStats(final Context context,
			final ResponseListener responseListener) {
		ClientManager.getInstance().getUserStats(context, responseListener);

	}

	/**
	 * Replaces the stored rates with the server's list. Stored rates already marked sent are
	 * deleted, unsent ones are kept so they can still be sent, and then every server rate is
	 * inserted. Null entries from the store are skipped. With null data the sent rates are still
	 * deleted before the insert loop throws and the exception is logged.
	 */
	public void syncUserRating(final Context context, final Object data) {
		try {
			List<Rate> rates = (List<Rate>) data;
			for (Rate r : SQLDataSourceHelper.getInstance(context)
					.findAllRates()) {
				if (null == r) {
					continue;
				}
				if (r.isSent()) {
					SQLDataSourceHelper.getInstance(context).deleteRate(r);
				}
			}
			for (Rate rate : rates) {
				SQLDataSourceHelper.getInstance(context).insertRate(rate);
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

	}

	/**
	 * Fetches the user's rates from the server and merges them into the store on a pool thread
	 * through syncUserRating. The whole stored list is then handed to the listener on the main
	 * thread in onPostExecute. If reading the store throws, the listener gets null through
	 * onResponseSucceed rather than a failure.
	 */
	public void getUserRates(final Context context,
			final ResponseListener responseListener) {
		try {
			ClientManager.getInstance().getUserRates(context,
					new ResponseListener() {

						@Override
						public void onResponseSucceed(final Object data) {
							try {
								AsyncTask<Void, Void, List<Rate>> asyncTask = new AsyncTask<Void, Void, List<Rate>>() {
									@Override
									protected List<Rate> doInBackground(
											Void... params) {
										try {
											syncUserRating(context, data);
											return SQLDataSourceHelper
													.getInstance(context)
													.findAllRates();

										} catch (Exception e) {
											AppUtils.logHandledException(e);
										}
										return null;
									}

									@Override
									protected void onPostExecute(
											List<Rate> result) {
										super.onPostExecute(result);

										responseListener
												.onResponseSucceed(result);
									}
								};
								asyncTask
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												(Void[]) null);

							} catch (Exception e) {
								AppUtils.logHandledException(e);
							}
						}

						@Override
						public void onResponseFailure(Exception exception) {
							// Only the server failure is forwarded; failures inside the merge end
							// as a null success above.
							responseListener.onResponseFailure(exception);
						}
					});

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void getAdditionalContentByName(final Context context,
			String contentName, final ResponseListener responseListener) {
		ClientManager.getInstance().getAdditionalContentByName(context,
				contentName, responseListener);
	}

	public void getQuestions(final Context context,
			final ResponseListener responseListener) {
		ClientManager.getInstance().getQuestions(context, responseListener);

	}

	public void getLanguages(final Context context,
			final ResponseListener responseListener) {
		ClientManager.getInstance().getLanguages(context, responseListener);
	}

	/**
	 * Fetches personal stats and, on a pool thread, marks each listened session in the store. The
	 * stats map then goes to the listener on the main thread, or null if anything threw while
	 * marking. Entries whose phase or session is the string "null" are skipped.
	 */
	public void getPersonalStats(final Context context,
			final ResponseListener responseListener) {
		try {

			ClientManager.getInstance().getPersonalStats(context,
					new ResponseListener() {

						@Override
						public void onResponseSucceed(final Object data) {
							try {
								AsyncTask<Void, Void, Map<String, Object>> asyncTask = new AsyncTask<Void, Void, Map<String, Object>>() {
									@Override
									protected Map<String, Object> doInBackground(
											Void... params) {
										try {
											Map<String, Object> personalStats = (Map<String, Object>) data;
											if (personalStats
													.get("sessions") != null) {
												List<ListenedSession> listenedSessions = (ArrayList<ListenedSession>) personalStats
														.get("sessions");

												for (ListenedSession listenedSession : listenedSessions) {
													if ("null".equals(listenedSession
															.getSession()))
														continue;
													if ("null".equals(listenedSession
															.getPhase()))
														continue;
													// Both values arrive as strings of numbers; the
													// session value is a 1-based position, which
													// updateSession turns into a list index. A value
													// parseInt cannot read throws, ends the loop and
													// makes the listener receive null.
													PhaseManager.getInstance()
															.updateSession(
																	context,
																	Integer.parseInt(listenedSession
																			.getPhase()),
																	Integer.parseInt(listenedSession
																			.getSession()),
																	SQLDataSourceHelper
																			.getInstance(
																					context)
																			.getDateTime(
																					listenedSession
																							.getDate()));
												}
											}
											return personalStats;

										} catch (Exception e) {
											AppUtils.logHandledException(e);
										}
										return null;
									}

									@Override
									protected void onPostExecute(
											Map<String, Object> result) {
										super.onPostExecute(result);
										responseListener
												.onResponseSucceed(result);
									}
								};
								asyncTask
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												(Void[]) null);

							} catch (Exception e) {
								// Only a failure to build or start the task reaches
								// onResponseFailure here.
								responseListener.onResponseFailure(e);
							}
						}

						@Override
						public void onResponseFailure(Exception exception) {
							responseListener.onResponseFailure(exception);
						}
					});

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * sessionId is a 1-based position in the phase's session list, not a database id: 2 reads
	 * index 1. A phase missing from the store is skipped. A position of 0 or past the end throws,
	 * and the exception is logged. A found session is marked listened at the given date and as
	 * sent, then stored with false.
	 */
	public void updateSession(Context context, int phaseId, int sessionId,
			Date date) {
		try {
			Phase phase = SQLDataSourceHelper.getInstance(context)
					.findPhaseById(phaseId);
			if (phase != null && phase.getSessions() != null) {
				Session session = phase.getSessions().get(sessionId - 1);
				if (session != null) {
					session.setListened(true);
					session.setListenedAt(date);
					session.setSent(true);
					SQLDataSourceHelper.getInstance(context).updateSession(
							session, false);

				}
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void getGlobalStats(final Context context,
			final ResponseListener responseListener) {
		ClientManager.getInstance().getGlobalStatisitcs(context,
				responseListener);
	}

	public void rateSession(final Context context, Rate rate) throws Exception {
		SQLDataSourceHelper.getInstance(context).insertRate(rate);
	}

	public List<Rate> getAllRates(final Context context) throws Exception {
		return SQLDataSourceHelper.getInstance(context).findAllRates();
	}

	/**
	 * Returns the 1-based position of session in localPhase's list by comparing ids, or 0 when it
	 * is not there or an exception is logged. For ids 7, 9 and 12, session 9 gives 2.
	 */
	public int getSessionIndexId(Context context, Session session,
			Phase localPhase) {
		int sessionIndex = 0;
		try {
			Iterator<Session> sessions = localPhase.getSessions().iterator();
			for (int j = 0; sessions.hasNext()
					&& j < localPhase.getSessions().size(); j++) {
				Session subSession = sessions.next();
				if (session.getId() == subSession.getId()) {
					sessionIndex = j + 1;
					return sessionIndex;
				}
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return sessionIndex;
	}

	/**
	 * Intro-listened records live in shared preferences under SESSION_INTRO_LISTENED_ followed by
	 * the username, or NO_USER when nobody is logged. Each record is a list of "phaseId_sessionId"
	 * strings, so phase 4 session 2 is "4_2". A missing list or a logged exception gives false.
	 */
	public boolean isSessionIntroListened(Context context, long phaseId,
			long sessionId) {

		try {
			String username = AppUtils
					.getStringValueFromDefaultSharedPreferences(context,
							"ACTIVE_USER");
			username = "".equals(username) ? NO_USER : username;
			String phaseSessionId = phaseId + "_" + sessionId;
			List<String> listSessions = AppUtils
					.getValueFromDefaultSharedPreferences(context,
							"SESSION_INTRO_LISTENED_" + username,
							ArrayList.class);
			return listSessions != null
					&& listSessions.contains(phaseSessionId);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			return false;
		}
	}

	/**
	 * Moves the session intros listened while not logged in to the active
	 * user in shared preference
	 * 
	 * @param context
	 */
	public void recordSessionIntroListenedforNonLogedUser(Context context) {
		try {
			String username = AppUtils
					.getStringValueFromDefaultSharedPreferences(context,
							"ACTIVE_USER");
			// With no active user there is no list to move into, so the NO_USER list is left as it
			// is.
			if ("".equals(username))
				return;

			/**
			 * Getting the sessions followed for the user
			 */

			String USER_INTRO_SHARED_PREF_KEY_PREFIX = "SESSION_INTRO_LISTENED_";
			String USER_INTRO_SHARED_PREF_KEY = USER_INTRO_SHARED_PREF_KEY_PREFIX + username;
			List<String> listUserSessions = AppUtils
					.getValueFromDefaultSharedPreferences(context,
							USER_INTRO_SHARED_PREF_KEY, ArrayList.class);
			listUserSessions = listUserSessions == null ? new ArrayList<String>()
					: listUserSessions;

			/**
			 * Getting the sessions followed for non-logged user
			 */
			String NO_USER_INTRO_SHARED_PREF_KEY = USER_INTRO_SHARED_PREF_KEY_PREFIX + NO_USER;
			List<String> listNoUserSessions = AppUtils
					.getValueFromDefaultSharedPreferences(context,
							NO_USER_INTRO_SHARED_PREF_KEY, ArrayList.class);
			listNoUserSessions = listNoUserSessions == null ? new ArrayList<String>()
					: listNoUserSessions;

			/**
			 * Updating the new preference to the user
			 */
			listUserSessions.addAll(listNoUserSessions);
			AppUtils.save(context, USER_INTRO_SHARED_PREF_KEY, listUserSessions);

			/**
			 * Removing the existing preferences of the unknown user
			 */
			AppUtils.removeSharedPreferences(context, NO_USER_INTRO_SHARED_PREF_KEY);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void recordSessionIntroListened(Context context, long phaseId,
			long sessionId) {
		try {
			/**
			 * Records the user listened to session id shared preferences
			 */
			String username = AppUtils
					.getStringValueFromDefaultSharedPreferences(context,
							"ACTIVE_USER");
			username = "".equals(username) ? NO_USER : username;

			String USER_INTRO_SHARED_PREF_KEY_PREFIX = "SESSION_INTRO_LISTENED_";
			String USER_INTRO_SHARED_PREF_KEY = USER_INTRO_SHARED_PREF_KEY_PREFIX + username;
			String phaseSessionId = phaseId + "_" + sessionId;

			List<String> listSessions = AppUtils
					.getValueFromDefaultSharedPreferences(context,
							USER_INTRO_SHARED_PREF_KEY, ArrayList.class);
			listSessions = listSessions == null ? new ArrayList<String>()
					: listSessions;
			// Appended without a duplicate check, so recording the same pair twice stores it
			// twice.
			listSessions.add(phaseSessionId);
			AppUtils.save(context, USER_INTRO_SHARED_PREF_KEY, listSessions);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Posts a listen action for the phase and 1-based session position on a new thread, with the
	 * active user's id. On success it clears followSessionNotSent on the stored session. On
	 * failure it sets that flag, which keeps the session in line for sendOfflineFollowedSessions.
	 */
	public void recordSessionFollowed(final Context context,
			final long phaseFollowedId, final int sessionFollowedId) {
		try {

			(new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String userId = AppUtils
								.getStringValueFromDefaultSharedPreferences(
										context, "ACTIVE_USER");
						Map<String, String> mapParams = new HashMap<String, String>();
						mapParams.put("user_id", userId);
						mapParams.put("phase", String.valueOf(phaseFollowedId));
						mapParams.put("session",
								String.valueOf(sessionFollowedId));
						mapParams.put("action", "listen");
						ClientManager.getInstance().recordSessionFollowed(
								context, mapParams, new ResponseListener() {

									@Override
									public void onResponseSucceed(Object data) {
										try {
											Log.d(PhaseManager.class.getName(),
													"recordSessionFollowed : onResponseSucceed");
											List<Session> sessions = SQLDataSourceHelper
													.getInstance(context)
													.findPhaseById(
															phaseFollowedId)
													.getSessions();

											// Only the upper bound is checked: a position of 0
											// reaches get(-1), which throws and is logged, as any
											// bad position does on the failure path.
											if (sessionFollowedId - 1 < sessions
													.size()) {
												Session updatedSession = sessions
														.get(sessionFollowedId - 1);
												updatedSession
														.setFollowSessionNotSent(false);
												SQLDataSourceHelper.getInstance(
														context)
														.updateSession(
																updatedSession,
																true);
											}
										} catch (Exception e) {
											AppUtils.logHandledException(e);
										}
									}

									@Override
									public void onResponseFailure(Exception e) {
										try {
											Log.d(PhaseManager.class.getName(),
													"recordSessionFollowed : onResponseFailure"
															+ e);
											Session updatedSession = SQLDataSourceHelper
													.getInstance(context)
													.findPhaseById(
															phaseFollowedId)
													.getSessions()
													.get(sessionFollowedId - 1);
											updatedSession
													.setFollowSessionNotSent(true);
											SQLDataSourceHelper.getInstance(
													context).updateSession(
													updatedSession, true);
											AppUtils.logHandledException(e);
										} catch (Exception exp) {
											// The server's exception e is logged here, not exp
											// raised while storing the flag.
											AppUtils.logHandledException(e);
										}
									}
								});
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			})).start();

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

	}

	/**
	 * Tells the server about a subscription; the answer is only logged and nothing is stored.
	 */
	public void recordUserSubscribed(final Context context,
			final String subscriptionId) {
		try {
			ClientManager.getInstance().recordUserSubscribed(context,
					subscriptionId, new ResponseListener() {

						@Override
						public void onResponseSucceed(Object data) {
							Log.d(PhaseManager.class.getName(),
									"onResponseSucceed");
						}

						@Override
						public void onResponseFailure(Exception exception) {
							AppUtils.logHandledException(exception);
						}
					});
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void recordUserSubscribedNewLetter(final Context context, String email, String name, final ResponseListener responseListener) {
		try {
			ClientManager.getInstance().recordUserSubscribedNewsLetter(context, email, name, responseListener);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Reconciles stored phases with the fetched list by id in three steps. A stored phase found
	 * online is updated together with its sessions when anything differs. A stored phase missing
	 * online is deleted, and an online phase missing from the store is inserted. Example: stored
	 * ids 1 and 2, online ids 2 and 3, so 1 is deleted, 3 inserted and 2 updated only if changed.
	 * The result is true when any of these happened, and false when nothing changed or an
	 * exception was logged.
	 */
	public boolean syncContent(Context context, Object data,
			boolean markAsSentOnLocalDb) {
		try {
			List<Phase> onlinePhases = (List<Phase>) data;
			List<Phase> listPhasesToDelete = new ArrayList<Phase>();
			Phase mLocalPhase;
			boolean returnValue = false;

			List<Phase> localPhases = SQLDataSourceHelper.getInstance(context)
					.findAllPhases();
			for (Iterator<Phase> localPhaseIterator = localPhases.iterator(); localPhaseIterator
					.hasNext();) {
				mLocalPhase = localPhaseIterator.next();
				boolean found = false;
				for (Phase mPhase : onlinePhases) {
					if (mPhase.getId() == mLocalPhase.getId()) {
						found = true;
						if (isPhaseHavingChanges(context, mLocalPhase, mPhase)) {
							updateLocalPhase(context, mLocalPhase, mPhase,
									markAsSentOnLocalDb);
							// updateLocalPhase already saved the phase with true; this second save
							// uses the caller's flag, so the last write decides what the store
							// keeps.
							SQLDataSourceHelper.getInstance(context)
									.updatePhase(mLocalPhase,
											markAsSentOnLocalDb);
							returnValue = true;
						}
						break;
					}
				}
				// local phase no longer exists online
				if (!found) {
					// Deletion waits until both loops are done, so the store is not changed while
					// stored phases are still being compared.
					listPhasesToDelete.add(mLocalPhase);
					returnValue = true;
				}
			}
			// Inserting new Phases (Exists on server and don't exist on App
			// Local DB)
			for (Phase phase : onlinePhases) {
				boolean found = false;
				for (Phase mPhase : localPhases) {
					if (mPhase.getId() == phase.getId()) {
						found = true;
						break;
					}
				}
				if (!found) {
					SQLDataSourceHelper.getInstance(context).insertPhase(phase);
					returnValue = true;
				}
			}
			// Deleting phases
			for (Phase phaseTodelete : listPhasesToDelete) {
				SQLDataSourceHelper.getInstance(context).deletePhase(
						phaseTodelete.getId());
			}
			return returnValue;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
			return false;
		}
	}

	/**
	 * Returns true when any compared phase field differs; when all match it defers to the session
	 * comparison. requiredPhase and the description content fields are copied by updateLocalPhase
	 * but not compared, so a change to them alone is not detected. An exception, such as a null
	 * field, is logged and counts as no change.
	 */
	private boolean isPhaseHavingChanges(Context context, Phase mLocalPhase,
			Phase mPhase) {
		try {

			if (mPhase.getTitle().equals(mLocalPhase.getTitle())
					&& mPhase.getSubTitle().equals(mLocalPhase.getSubTitle())
					&& mPhase.getGroup().equals(mLocalPhase.getGroup())
					&& mPhase.getDescription().equals(
							mLocalPhase.getDescription())
					&& mPhase.getUrl().equals(mLocalPhase.getUrl())
					&& mPhase.getIapId().equals(mLocalPhase.getIapId())
					&& mPhase.isSoldIndividual() == mLocalPhase
							.isSoldIndividual()
					&& mPhase.getIapPrice().equals(mLocalPhase.getIapPrice())
					&& mPhase.getOrder() == mLocalPhase.getOrder()
					&& mPhase.isReadyForSale() == mLocalPhase.isReadyForSale()
					&& mPhase.isReadyForSale() == mLocalPhase.isReadyForSale()) {
				// Checking if Phase Sessions have changes
				return isPhasSessionsHavingChanges(context, mLocalPhase, mPhase);
			} else {
				return true;
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return false;
	}

	/**
	 * Pairs sessions by title, not by id. Returns true when a paired session differs in subtitle,
	 * description, content URL or intro URL. It also returns true when the preferred flag differs
	 * and the local side has no unsent preferred change, or when a title exists on one side only.
	 * An exception is logged and counts as no change.
	 */
	private boolean isPhasSessionsHavingChanges(Context context,
			Phase mLocalPhase, Phase mPhase) {
		try {

			boolean found = false;
			for (Session localSession : mLocalPhase.getSessions()) {
				found = false;
				for (Iterator<Session> onlineSessionIterator2 = mPhase
						.getSessions().iterator(); onlineSessionIterator2
						.hasNext();) {
					Session onlineSession = onlineSessionIterator2.next();
					if (onlineSession.getTitle().equals(localSession.getTitle())) {
						found = true;
						if (!onlineSession.getTitle().equals(
								localSession.getTitle())
								|| !onlineSession.getSubTitle().equals(
										localSession.getSubTitle())
								|| !onlineSession.getDescription().equals(
										localSession.getDescription())
								|| !onlineSession.getUrl().equals(
										localSession.getUrl())
								|| !onlineSession.getIntroContentUrl().equals(
										localSession.getIntroContentUrl())) {
							return true;
						} else {
							// A preferred change still waiting to be sent is not counted as a
							// server change, so the sync does not overwrite it before it reaches
							// the server.
							if (!localSession.isPreferredSessionNotSent()) {
								if (localSession.isPreferred() != onlineSession
										.isPreferred()) {
									return true;
								}

							}
						}
						break;
					}
				}
				// if session not found on phase session
				if (!found) {
					return true;
				}
			}
			for (Session onlineSession : mPhase.getSessions()) {
				found = false;
				for (Iterator<Session> localSessionIterator2 = mLocalPhase
						.getSessions().iterator(); localSessionIterator2
						.hasNext();) {
					Session localSession2 = localSessionIterator2.next();
					if (onlineSession.getTitle().equals(
							localSession2.getTitle())) {
						found = true;
						break;
					}
				}

				if (!found) {
					// session doesn't exists inside localsessions
					// exists on online sessions

					return true;
				}
			}

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return false;
	}

	/**
	 * Copies the phase fields from the server onto the stored phase and saves it with true. It
	 * then reconciles sessions by title: matching sessions are updated and saved with the caller's
	 * flag, and online sessions without a match are inserted. Stored sessions without a match are
	 * deleted after both loops.
	 */
	private void updateLocalPhase(Context context, Phase mLocalPhase,
			Phase mPhase, boolean markAsSentOnLocalDb) {
		try {

			mLocalPhase.setTitle(mPhase.getTitle());
			mLocalPhase.setSubTitle(mPhase.getSubTitle());
			mLocalPhase.setRequiredPhase(mPhase.getRequiredPhase());
			mLocalPhase.setUrl(mPhase.getUrl());
			mLocalPhase.setIapPrice(mPhase.getIapPrice());
			mLocalPhase.setIapId(mPhase.getIapId());
			mLocalPhase.setSoldIndividual(mPhase.isSoldIndividual());
			mLocalPhase.setOrder(mPhase.getOrder());
			mLocalPhase.setReadyForSale(mPhase.isReadyForSale());
			mLocalPhase.setDescriptionContentBody(mPhase
					.getDescriptionContentBody());
			mLocalPhase.setDescription(mPhase.getDescription());
			mLocalPhase.setDescriptionContentTitle(mPhase
					.getDescriptionContentTitle());
			mLocalPhase.setGroup(mPhase.getGroup());

			SQLDataSourceHelper.getInstance(context).updatePhase(mLocalPhase,
					true);

			// Updating or deleting Sessions
			List<Session> listSessionsToDelete = new ArrayList<Session>();
			Session mPhaseSession;
			boolean found = false;
			for (Session mLocalSession : mLocalPhase.getSessions()) {
				found = false;
				for (Iterator<Session> phasesIterator = mPhase.getSessions()
						.iterator(); phasesIterator.hasNext();) {
					mPhaseSession = phasesIterator.next();
					if (mPhaseSession.getTitle().equals(mLocalSession.getTitle())) {
						found = true;
						updateLocalSession(context, mLocalSession,
								mPhaseSession);
						SQLDataSourceHelper.getInstance(context)
								.updateSession(mLocalSession,
										markAsSentOnLocalDb);
						break;
					}
				}
				if (!found) {
					listSessionsToDelete.add(mLocalSession);
				}
			}

			// Inserting new Sessions
			for (Session mSession : mPhase.getSessions()) {
				found = false;
				for (Iterator<Session> sessionsIterator = mLocalPhase
						.getSessions().iterator(); sessionsIterator.hasNext();) {
					Session mLocalSession = sessionsIterator.next();
					if (mSession.getTitle().equals(mLocalSession.getTitle())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// The new session is tied to this phase before insertion, since the online
					// session object may not carry it.
					mSession.setPhaseID(mPhase.getId());
					SQLDataSourceHelper.getInstance(context).insertSession(
							mSession);
				}
			}
			// Deleting sessions
			for (Session sessionToDelete : listSessionsToDelete) {
				SQLDataSourceHelper.getInstance(context).deleteSession(
						sessionToDelete.getId());
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Copies the session texts from the server. If the local preferred flag still has an unsent
	 * change, it is kept, and the pending mark is cleared once the server reports the same value.
	 * Otherwise the server's flag is taken. Example: local true and pending, server true, so
	 * pending is cleared; server false keeps local true and pending.
	 */
	private void updateLocalSession(Context context, Session localSession,
			Session mPhaseSession) {

		try {
			localSession.setSubTitle(mPhaseSession.getSubTitle());
			localSession.setDescription(mPhaseSession.getDescription());
			localSession.setDescriptionContentBody(mPhaseSession
					.getDescriptionContentBody());
			localSession.setDescriptionContentTitle(mPhaseSession
					.getDescriptionContentTitle());

			// if preferred status sent is not synchronized check the server
			if (localSession.isPreferredSessionNotSent()) {
				if (localSession.isPreferred() == mPhaseSession.isPreferred()) {
					// Remove flag => synchronization is success

					localSession.setPreferredSessionNotSent(false);

				}
			} else {
				localSession.setPreferred(mPhaseSession.isPreferred());
			}

			// updating Session Intro
			if (localSession.getIntroContentUrl() == null
					|| !localSession.getIntroContentUrl().equals(
							mPhaseSession.getIntroContentUrl())) {

				localSession.setIntroContentoPath(null);
				localSession.setDownloadedIntro(false);
			}
			localSession.setIntroContentUrl(mPhaseSession.getIntroContentUrl());
			// updating Session content
			if (localSession.getUrl() != null
					&& !localSession.getUrl().equals(mPhaseSession.getUrl())) {
				localSession.setPath(null);
				localSession.setDownloaded(false);
			}
			localSession.setUrl(mPhaseSession.getUrl());

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void getFlashMessage(final Context context,
			final ResponseListener responseListener) {
		try {
			ClientManager.getInstance().getFlashMessage(context,
					responseListener);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

	}
	/**
	 * Builds and shows the share dialog at 80% of the screen width, so a 1080-pixel-wide screen
	 * gives an 864-pixel dialog. setLogin runs first so the Facebook item has a login listener.
	 * Only Close and a touch outside dismiss the dialog; the other items leave it open.
	 */
	public void shareViewClicked(View v, final Activity activity, final SimpleFacebook mSimpleFacebook,
			final TwitterFacade mTwitterFacade) {

		try {
			Log.d("shareViewClicked", "shareViewClicked");
			setLogin(activity);
			int dialogWidth = 0;
			DisplayMetrics displaymetrics = activity.getResources()
					.getDisplayMetrics();
			dialogWidth = (int) (displaymetrics.widthPixels * 0.80);
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.share_custom_dialog);
			// A ColorDrawable with value 0 is fully transparent, so only the layout's own
			// background shows around the content.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.getWindow().setLayout(dialogWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView section_follow = (TextView) dialog
					.findViewById(R.id.share_follow_twitter_textview);
			section_follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://links.example/follow-twitter"));
						activity.startActivity(browserIntent);
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});

			TextView section_facebook = (TextView) dialog
					.findViewById(R.id.share_like_facebook_textview);
			section_facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://links.example/like-facebook"));
						activity.startActivity(browserIntent);
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});
			TextView close = (TextView) dialog
					.findViewById(R.id.share_close_textview);
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			TextView email = (TextView) dialog
					.findViewById(R.id.share_email_textview);
			email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps;
						// the tracking event is logged once the chooser has been started.
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								Uri.parse("mailto:"));
						intent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								Html.fromHtml(activity
										.getString(R.string.share_email_subject)));
						intent.putExtra(Intent.EXTRA_SUBJECT,
								activity.getString(R.string.share_email_title));

						activity.startActivity(Intent.createChooser(intent,
								activity.getString(R.string.share_email_intent_title)));
						TrackingManager.getInstance().logTrackEvent(
								AppsflyerEvent.EVENT_SHARING_EMAIL,
								activity.getApplicationContext(), null);
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});

			TextView facebook = (TextView) dialog
					.findViewById(R.id.share_facebook_textview);
			facebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A logged Facebook user publishes at once; otherwise login starts, and a
					// successful login only shows a toast, so publishing takes another tap.
					if (null != mSimpleFacebook) {

						if (mSimpleFacebook.isLogin()) {
							publishFacebookMessage(activity);
						} else {

							mSimpleFacebook.login(onLoginListener);
						}
					}

				}
			});

			TextView rate = (TextView) dialog
					.findViewById(R.id.share_rate_textview);
			rate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the RateThisApp library's rating dialog over the activity.
					RateThisApp.showRateDialog(activity);
				}
			});

			/** twitter section **/
			TextView twitter = (TextView) dialog
					.findViewById(R.id.share_twitter_textview);
			twitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					URL url = null;
					TweetComposer.Builder builder = null;
					try {
						url = new URL(
								"https://play.google.com/store/apps/details?id=com.solvanix.zenfie");
						// The composer gets the share message and the store page URL; show() opens
						// it for the user to edit and send.
						builder = new TweetComposer.Builder(activity)
								.text(activity.getString(R.string.share_message))
								.url(url);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					builder.show();
				}
			});

			// Setting Fonts
			UIHelper.setNavigationBarTitleTextFont(activity,
					(TextView) dialog
							.findViewById(R.id.share_dialog_section_share_title));

			UIHelper.setNavigationBarTitleTextFont(activity,
					(TextView) dialog
							.findViewById(R.id.share_dialog_section_follow_title));
			UIHelper.setShortTextFont(activity,
					(TextView) dialog
							.findViewById(R.id.share_twitter_textview));
			UIHelper.setShortTextFont(activity,
					(TextView) dialog
							.findViewById(R.id.share_facebook_textview));
			UIHelper.setShortTextFont(activity,
					(TextView) dialog.findViewById(R.id.share_email_textview));
			UIHelper.setShortTextFont(activity,
					(TextView) dialog.findViewById(R.id.share_rate_textview));
			UIHelper.setShortTextFont(activity, (TextView) dialog
					.findViewById(R.id.share_like_facebook_textview));
			UIHelper.setShortTextFont(activity, (TextView) dialog
					.findViewById(R.id.share_follow_twitter_textview));
			UIHelper.setShortTextFont(activity,
					(TextView) dialog.findViewById(R.id.share_close_textview));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}

	}

	/**
	 * Replaces the shared login listener with a new one bound to this activity. A successful login
	 * shows a toast on the UI thread, and a refused permission shows a toast naming its type.
	 * Failures and exceptions are only logged.
	 */
	private void setLogin(final Activity activity) {

		try {
			onLoginListener = new OnLoginListener() {

				@Override
				public void onFail(String reason) {
					Log.w(TAG, "Failed to login");
				}

				@Override
				public void onException(Throwable throwable) {
					Log.e(TAG, "Bad thing happened", throwable);

				}

				@Override
				public void onThinking() {
				}

				@Override
				public void onLogin() {
					Log.e(TAG, "Bad thing happened");
					showToastOnUIThread(R.string.toast_facebook_auth_success,
							activity);
				}

				@Override
				public void onNotAcceptingPermissions(
						Permission.Type type) {
					Toast.makeText(activity,
							String.format("You didn't accept %s permissions",
									type.name()), Toast.LENGTH_SHORT).show();
				}
			};
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Posts the toast to the activity's UI thread, so SDK callbacks on other threads can call it;
	 * a null activity is ignored.
	 */
	private void showToastOnUIThread(final int textRes, final Activity curActivity) {
		if(curActivity != null) {
			try {
				curActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(curActivity,
								textRes,
								Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
				AppUtils.logHandledException(e);
			}
		}
	}

	/**
	 * Publishes a fixed feed through the SimpleFacebook singleton. Only completion gives the user
	 * feedback, a toast plus a tracking event; the failure and exception callbacks do nothing.
	 */
	public void publishFacebookMessage(final Activity activity) {

		try {
			Feed feed = new Feed.Builder()
					.setMessage("Clone it out...")
					.setName("https://www.facebook.com/sampleapp")
					.setCaption("")
					.setDescription("")
					.setPicture(
							"")
					.setLink("http://www.sampleapp.example")
					.build();
			SimpleFacebook.getInstance().publish(feed, true, new OnPublishListener() {

				@Override
				public void onException(Throwable throwable) {
				}

				@Override
				public void onFail(String reason) {
				}

				@Override
				public void onComplete(String response) {
					showToastOnUIThread(R.string.facebook_post_published, activity);
					TrackingManager.getInstance().logTrackEvent(
							AppsflyerEvent.EVENT_SHARING_FACEBOOK,
							activity.getApplicationContext(), null);
				}
			});
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Shows a full-screen popup under v with an editable message prefilled with a link line. Send
	 * adds the link again if needed, dismisses the popup, publishes through twitterFacade and logs
	 * a tracking event. A tap on the outer layout dismisses, while the empty handler on the inner
	 * layout takes taps on the content so they do not reach the outer one.
	 */
	public void showInfoDialog(Activity activity, View v, final TwitterFacade twitterFacade) {
		final String infoString = "\n" + "https://twitter.com/sampleapp" + " "
				+ "\n";
		try {
			final PopupWindow popup = new PopupWindow(activity);
			View layout = activity.getLayoutInflater().inflate(
					R.layout.share_dialog_window, null);
			final EditText twittermessage = (EditText) layout
					.findViewById(R.id.share_dialog_txt_view);
			Button send = (Button) layout.findViewById(R.id.Fshare_info_btn);
			// Default TextView in the form
			twittermessage.append(infoString);

			// Move the cursor at the end of the editText
			twittermessage.setSelection(twittermessage.getText().length());

			RelativeLayout parentLayout = (RelativeLayout) layout
					.findViewById(R.id.share_parent_layout);
			parentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});
			RelativeLayout childLayout = (RelativeLayout) layout
					.findViewById(R.id.child_layout);

			childLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						message = twittermessage.getText().toString();
						// The check looks for the link followed by a space, as the prefill wrote
						// it; if the user removed that space or the link, the whole link line is
						// appended again.
						if (!message.contains("https://twitter.com/sampleapp ")) {
							message += infoString;

						}
						popup.dismiss();
						twitterFacade.publishMessage(message);
						TrackingManager.getInstance().logTrackEvent(
								AppsflyerEvent.EVENT_SHARING_TWITTER,
								activity.getApplicationContext(), null);
					} catch (Exception e) {
						AppUtils.logHandledException(e);
					}
				}
			});

			popup.setContentView(layout);
			popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popup.setOutsideTouchable(true);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.showAsDropDown(v);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * createUser, loginUser and resetPassword pass through to ClientManager; an exception while
	 * starting the call is logged, and the listener is then not called.
	 */
	public void createUser(final Context context, final User user,
			final boolean fromIntroPage, final ResponseListener responseListener) {
		try {
			ClientManager.getInstance().createUser(context, user, fromIntroPage,
					responseListener);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void loginUser(final Context context,
			final ResponseListener responseListener, final User user) {
		try {
			ClientManager.getInstance().loginUser(context, responseListener,
					user);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	public void resetPassword(final Context context,
			final ResponseListener responseListener, final String email) {
		try {
			ClientManager.getInstance().resetPassword(context,
					responseListener, email);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Posts a completed session with its duration on a new thread. On success it marks the stored
	 * session sent and broadcasts UPDATE_STATS_FRAGMENT_INTENT_FILTER so a receiver can refresh
	 * statistics. On failure it marks the session unsent. sessionFollowedId is a 1-based position;
	 * work inside the thread logs its exceptions rather than throwing them to the caller.
	 */
	public void recordSessionCompletelyFollowed(final Context context,
			final long phaseFollowedId, final int sessionFollowedId,
			final String duration) throws Exception {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> mapParams = new HashMap<String, String>();
					mapParams.put("phase", String.valueOf(phaseFollowedId));
					mapParams.put("session",
							String.valueOf(sessionFollowedId));
					mapParams.put("duration", duration);
					ClientManager.getInstance().recordSessionCompletelyFollowed(context,
									mapParams, new ResponseListener() {

										@Override
										public void onResponseSucceed(Object data) {
											try {
												Log.d(PhaseManager.class
														.getName(),
														"recordSessionCompletelyFollowed : onResponseSucceed");
												Session updatedSession = SQLDataSourceHelper
														.getInstance(context).findPhaseById(phaseFollowedId)
														.getSessions()
														.get((sessionFollowedId - 1));
												updatedSession.setSent(true);
												SQLDataSourceHelper
														.getInstance(context)
														.updateSession(
																updatedSession,
																true);
												Intent intent = new Intent(
														"UPDATE_STATS_FRAGMENT_INTENT_FILTER");
												context.sendBroadcast(intent);
											} catch (Exception e) {
												AppUtils.logHandledException(e);
											}
										}

										@Override
										public void onResponseFailure(
												Exception exception) {
											try {
												Log.d(PhaseManager.class
														.getName(),
														"recordSessionCompletelyFollowed : onResponseFailure"
																+ exception);
												Session updatedSession = SQLDataSourceHelper
														.getInstance(context).findPhaseById(phaseFollowedId)
														.getSessions()
														.get(sessionFollowedId - 1);
												updatedSession.setSent(false);
												SQLDataSourceHelper
														.getInstance(context)
														.updateSession(
																updatedSession,
																true);
											} catch (Exception e) {
												// The server's exception is logged, not the one
												// raised while storing the flag.
												AppUtils.logHandledException(exception);
											}
										}
									});
				} catch (Exception e) {
					AppUtils.logHandledException(e);
				}
			}
		})).start();
	}

	/**
	 * Sends one rate only while a network is available; otherwise nothing happens and the stored
	 * rate keeps its flag for a later sendOfflineRates. A missing date is set to now on the passed
	 * object before formatting.
	 */
	public void sendSessionRate(final Context context, final Rate rate) {
		try {
			if (AppUtils.isConnectingToNetwork(context, false)) {
				Map<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("phase", String.valueOf(rate.getPhaseId()));
				mapParams.put("session", String.valueOf(rate.getSessionId()));
				mapParams.put("rating", String.valueOf(rate.getRating()));
				if (rate.getDate() == null){
					rate.setDate(new Date());
				}
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = simpleDateFormat.format(rate.getDate());
				// The date is formatted with the default locale, and the one space between date
				// and time is replaced with %20 before the value is passed on.
				date = date.replace(" ", "%20");
				mapParams.put("created_at", date);
				ClientManager.getInstance().sendSessionRate(context, mapParams,
						new ResponseListener() {
							@Override
							public void onResponseSucceed(Object data) {
								Log.d(PhaseManager.class.getName(),
										"sendSessionRate onResponseSucceed");
								try {
									// The stored copy is looked up again by rate id and marked
									// sent, rather than the passed object.
									Rate offlineRate = SQLDataSourceHelper
											.getInstance(context)
											.findRateById(rate.getRateId());
									offlineRate.setSent(true);
									SQLDataSourceHelper.getInstance(context)
											.updateRate(offlineRate);
								} catch (Exception e) {
									AppUtils.logHandledException(e);
								}
							}

							@Override
							public void onResponseFailure(Exception exception) {
								Log.d(PhaseManager.class.getName(),
										"sendSessionRate : onResponseFailure"
												+ exception);
								// A failure is only logged, so the stored rate stays unsent.
								AppUtils.logHandledException(exception);
							}
						});
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Fetches the flash message and saves it under flashObject only when no flash has been shown
	 * or its id is greater than the stored flashId. For example, flashId 5 with server id 6 is
	 * saved, while server id 5 is ignored. A failure is ignored.
	 */
	public void requestFlashMessage(final Context context) throws Exception {

		getInstance().getFlashMessage(context, new ResponseListener() {
			@Override
			public void onResponseSucceed(Object data) {
				Flash flashObject = (Flash) data;
				Integer flashId = AppUtils
						.getValueFromDefaultSharedPreferences(context,
								"flashId", Integer.class);

				if (flashId == null || flashId < flashObject.getId()) {
					// Save flash object
					AppUtils.save(context, "flashObject", data);
				}

			}

			@Override
			public void onResponseFailure(Exception exception) {
			}
		});
	}

	/**
	 * Hands out the pending flash message once: after reading it, removes it and stores its id as
	 * flashId, so requestFlashMessage will not save that or an older one again. Returns null when
	 * none is pending or on a logged exception.
	 */
	public Flash getSavedFlashMessage(Context context) {
		try {
			Flash savedFlashObj = AppUtils
					.getValueFromDefaultSharedPreferences(context,
							"flashObject", Flash.class);
			if (savedFlashObj != null) {
				AppUtils.removeSharedPreferences(context, "flashObject");
				AppUtils.removeSharedPreferences(context, "flashId");
				AppUtils.save(context, "flashId", savedFlashObj.getId());
			}
			return savedFlashObj;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return null;
	}

	/**
	 * Replaces the stored ACTIVE_SUBSCRIPTION with the server's coupon subscription and then
	 * forwards the data. If storing throws, the exception is logged and the listener is not
	 * called.
	 */
	public void requestActiveSubscription(final Context context,
			final ResponseListener responseListener) {
		try {
			ClientManager.getInstance().checkActiveCouponSubscription(context,
					new ResponseListener() {

						@Override
						public void onResponseSucceed(Object data) {
							try {

								AppUtils.removeSharedPreferences(context,
										"ACTIVE_SUBSCRIPTION");

								CouponSubscription couponSubscription = (CouponSubscription) data;
								AppUtils.save(context, "ACTIVE_SUBSCRIPTION",
										couponSubscription);

								responseListener.onResponseSucceed(data);
							} catch (Exception e) {
								AppUtils.logHandledException(e);
							}
						}

						@Override
						public void onResponseFailure(Exception exception) {
							responseListener.onResponseFailure(exception);

						}
					});
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Returns true when no time is stored under key or more than two whole minutes have passed.
	 * toMinutes truncates, so 150 seconds gives 2 and false, while 180 seconds gives 3 and true. A
	 * logged exception gives false.
	 */
	public boolean refreshContent(Context context, String key) {
		try {
			Date timeOfLastCall = AppUtils.getValueFromDefaultSharedPreferences(
					context, key, Date.class);
			if (timeOfLastCall == null)
				return true;

			Date currentTime = new Date();

			long difference = currentTime.getTime() - timeOfLastCall.getTime();

			long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
			return diffMinutes > 2;

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return false;
	}

	public void saveTimeOfLastCall(Context context, String key) {
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		try {
			// Formats and parses now with the default pattern, so the stored time keeps only the
			// precision that pattern prints.
			AppUtils.save(context, key,
					dateFormat.parse(dateFormat.format(new Date())));
		} catch (ParseException e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Does nothing without a network. Offline rates and listened sessions go out only for a logged
	 * user, while followed sessions are sent in both cases.
	 */
	public void sendOfflineActions(final Context context) {
		try {
			if (AppUtils.isConnectingToNetwork(context, false)) {
				if (AppUtils.isUserLogged(context)) {
					getInstance().sendOfflineRates(context);
					getInstance().sendOfflineListenedSessions(context);
				}
				getInstance().sendOfflineFollowedSessions(context);
			}

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * While a network is available, asks the server on a new thread to toggle the preferred state
	 * of a session given by phase id and 1-based position. The returned map is applied through
	 * syncPreferredSessions. Without a network nothing is sent, and a failure is only logged.
	 */
	public void togglePreferredSession(final Context context, final long phaseId,
			final int sessionId) {
		try {
			if (AppUtils.isConnectingToNetwork(context, false)) {

				(new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String userId = AppUtils
									.getStringValueFromDefaultSharedPreferences(
											context, "ACTIVE_USER");
							Map<String, String> mapParams = new HashMap<String, String>();
							mapParams.put("user_id", userId);
							mapParams.put("phase_id", String.valueOf(phaseId));
							mapParams.put("session_number",
									String.valueOf(sessionId));
							ClientManager.getInstance().togglePreferredSession(
									context, mapParams, new ResponseListener() {

										@Override
										public void onResponseSucceed(Object data) {
											syncPreferredSessions(context, data);
										}

										@Override
										public void onResponseFailure(
												Exception exception) {
											try {
												Log.d(PhaseManager.class
														.getName(),
														"togglePreferredSession : onResponseFailure"
																+ exception);
											} catch (Exception e) {
												AppUtils.logHandledException(exception);
											}
										}
									});
						} catch (Exception e) {
							AppUtils.logHandledException(e);
						}
					}
				})).start();

			}

		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Applies the server's map of phase id to preferred session numbers to the phases held by
	 * CacheDataManager. A matching session is set preferred and saved with true. Sessions are only
	 * ever set to preferred here, so one that is no longer listed keeps its flag. Phases without
	 * an entry are skipped.
	 */
	public void syncPreferredSessions(final Context context, Object data) {
		try {
			Log.d(PhaseManager.class.getName(),
					"togglePreferredSession : onResponseSucceed");

			LongSparseArray<List<String>> longSparseArray = (LongSparseArray<List<String>>) data;
			Log.v(getClass().getSimpleName(), getClass().getSimpleName()
					+ data);
			for (Phase phase : CacheDataManager.getInstance()
					.findAllPhases()) {

				List<String> listPreferred = longSparseArray.get(phase
						.getId());
				if (listPreferred != null)
					for (int i = 0; i < phase.getSessions().size(); i++) {

						Session s = phase.getSessions().get(i);

						if (listPreferred.contains(s.getTitle().replace(
								"Session", ""))) {
							s.setPreferred(true);
							SQLDataSourceHelper.getInstance(context)
							.updateSession(s, true);
						}

						Log.d("===========",
								"====== ==Session ====" + s
										+ "==================");
					}
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Sends each offline preferred session from the cache through togglePreferredSession, using
	 * its 1-based position in its stored phase, found by the same id lookup as the other offline
	 * sends.
	 */
	public void sendOfflinePreferredSessions(Context context) {
		try {
			List<Session> preferredSessions = CacheDataManager.getInstance()
					.findOfflinePreferredSessions();

			for (Session preferredSession : preferredSessions) {
				int sessionIndex = 0;

				Phase localPhase = SQLDataSourceHelper.getInstance(context).findPhaseById(preferredSession.getPhaseID());
				long phase_index_id = localPhase.getId();
				Phase phase = SQLDataSourceHelper.getInstance(context).findPhaseById(preferredSession.getPhaseID());
				Iterator<Session> sessions = phase.getSessions().iterator();
				for (int j = 0; sessions.hasNext()
						&& j < SQLDataSourceHelper.getInstance(context)
						.findPhaseById(preferredSession.getPhaseID())
								.getSessions().size(); j++) {
					Session session = sessions.next();
					if (preferredSession.getId() == session.getId()) {
						sessionIndex = j + 1;
						break;
					}
				}

				PhaseManager.getInstance().togglePreferredSession(context,
						phase_index_id, sessionIndex);
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Applies the server's preferred sessions before resending the offline ones, then reports null
	 * success. A failure is logged and forwarded, and the offline ones are then not sent.
	 */
	public void getPreferredSessions(final Context context,
			final ResponseListener responseListener) {
		ClientManager.getInstance().getPreferredSessions(context, new ResponseListener() {

			@Override
			public void onResponseSucceed(Object data) {
				syncPreferredSessions(context, data);
				sendOfflinePreferredSessions(context);
				responseListener.onResponseSucceed(null);
			}

			@Override
			public void onResponseFailure(Exception exception) {
				AppUtils.logHandledException(exception);
				responseListener.onResponseFailure(exception);
			}
		});

	}

	/**
	 * Stores both languages and makes the text language the default locale and the resources'
	 * configuration. The session language is only stored.
	 */
	public void saveLanguagesToSharedPreferences(Context context,
			String textLanguage, String sessionLanguage) {
		try {
			AppUtils.saveStringToDefaultSharedPreferences(context,
					"SessionLanguage", sessionLanguage);
			AppUtils.saveStringToDefaultSharedPreferences(context,
					"TextLanguage", textLanguage);

			Locale locale = new Locale(textLanguage);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, null);
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}

	/**
	 * Builds one "phase,position,duration" entry per offline listened session and joins them with
	 * "-", so two sessions give something like "3,2,600-3,5,420". Returns null when there are none
	 * or on a logged exception.
	 */
	public String getCompletedSessionNotSent(Context context) {
		try {
			List<String> listResponseCompletedSessions = new ArrayList<String>();
			for (Session offlineSession : SQLDataSourceHelper.getInstance(context)
					.findOfflineSessions()) {

				Phase localPhase = SQLDataSourceHelper.getInstance(context).findPhaseById(offlineSession.getPhaseID());
				long phase_index_id = localPhase.getId();
				Iterator<Session> sessions = localPhase.getSessions()
						.iterator();
				int sessionIndex = 0;
				for (int j = 0; sessions.hasNext()
						&& j < SQLDataSourceHelper
						.getInstance(context)
						.findPhaseById(offlineSession.getPhaseID())
								.getSessions().size(); j++) {
					Session session = sessions.next();
					if (offlineSession.getId() == session.getId()) {
						sessionIndex = j + 1;
						break;
					}
				}
				listResponseCompletedSessions.add(phase_index_id + ","
						+ sessionIndex + "," + offlineSession.getDuration());
			}

			String responseCompletedSessions = null;
			// The first entry starts the string and each later one is added after "-", so a single
			// entry has no dash.
			for (int i = 0; i < listResponseCompletedSessions.size(); i++) {
				if (i == 0)
					responseCompletedSessions = listResponseCompletedSessions
							.get(0);
				else
					responseCompletedSessions += "-"
							+ listResponseCompletedSessions.get(i);
			}
			return responseCompletedSessions;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return null;
	}

	/**
	 * Same joining as getCompletedSessionNotSent for unsent rates, using rateEntry: "2,4,5-3,1,3"
	 * for two rates, or null when none.
	 */
	public String getRatesNotSent(Context context) {
		try {
			List<String> listResponseOfflineRates = new ArrayList<String>();
			for (Rate rate : SQLDataSourceHelper.getInstance(context)
					.findOfflineRates()) {
				listResponseOfflineRates.add(rateEntry(rate));
			}
			String responseOfflineRates = null;
			for (int i = 0; i < listResponseOfflineRates.size(); i++) {
				if (i == 0)
					responseOfflineRates = listResponseOfflineRates.get(0);
				else
					responseOfflineRates += "-"
							+ listResponseOfflineRates.get(i);
			}
			return responseOfflineRates;
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
		return null;
	}

	/** A rate as the start request carries it: "phaseId,sessionId,rating". */
	private static String rateEntry(Rate rate) {
		// getApplicationInfo relies on this exact form to match the entries sent at startup
		// against stored rates, so both sides must build it the same way.
		return rate.getPhaseId() + "," + rate.getSessionId() + "," + rate.getRating();
	}

	/**
	 * On the first launch, when first_time is empty, marks it and sends first_time true with the
	 * device language and no completed sessions. Later launches send first_time false, a null
	 * device language, the pending completed sessions and the pending offline ratings. A language
	 * not stored yet is then saved as "fr".
	 */
	private Map<String, String> prepareAppStartupParameters(Context context) {
		boolean isFirstTime = "".equals(AppUtils
				.getStringValueFromDefaultSharedPreferences(context,
						"first_time"));

		Map<String, String> mapParams = new HashMap<String, String>();
		if (!isFirstTime) {
			mapParams.put("first_time", "false");
			String deviceLanguage = null;
			mapParams.put("device_language", deviceLanguage);
			mapParams.put("completed_sessions",
					getInstance().getCompletedSessionNotSent(context));
			mapParams.put("offline_ratings", getInstance().getRatesNotSent(context));

			boolean isSessionLanguageEmpty = false;
			boolean isTextLanguageEmpty = false;

			String sessionLanguage = AppUtils
					.getStringValueFromDefaultSharedPreferences(context,
							"SessionLanguage");
			String textLanguage = AppUtils
					.getStringValueFromDefaultSharedPreferences(context,
							"TextLanguage");

			if ("".equals(sessionLanguage)) {
				isSessionLanguageEmpty = true;
				sessionLanguage = "fr";
			}

			if ("".equals(textLanguage)) {
				isTextLanguageEmpty = true;
				textLanguage = "fr";
			}

			// Languages not stored yet: store the defaults
			if (isSessionLanguageEmpty || isTextLanguageEmpty)
				getInstance().saveLanguagesToSharedPreferences(context,
						textLanguage, sessionLanguage);

		} else {
			Log.d("Starting APP ", "First time");
			AppUtils.saveStringToDefaultSharedPreferences(context,
					"first_time", "first_time");
			String deviceLanguage = Locale.getDefault().getLanguage();
			mapParams.put("first_time", "true");
			mapParams.put("device_language", deviceLanguage);
			mapParams.put("completed_sessions", null);

		}
		return mapParams;

	}

	/**
	 * Sends the startup parameters. On success it marks as sent the offline ratings the request
	 * carried, starts saving the application info and queries billing products for the returned
	 * phases. It then starts loading the cache and reports null success; a server failure is
	 * forwarded.
	 */
	public void getApplicationInfo(final Context context,
			final ResponseListener responseListener) {

		// this will initialize and send startup Parameters
		final long beforActionTime = System.currentTimeMillis();
		final Map<String, String> mapParams = prepareAppStartupParameters(context);

		ClientManager.getInstance().getApplicationInfo(context, mapParams,
				new ResponseListener() {

					@Override
					public void onResponseSucceed(Object data) {
						long afterApplicationInfoReceived = (System
								.currentTimeMillis() - beforActionTime) / 1000;
						Log.i("", "Interval 2 >>>>>>>>>>"
								+ afterApplicationInfoReceived);
						// The server has the offline ratings the request carried: only now are
						// they marked sent, so a failed start keeps them for a later send.
						try {
							// The entries sent are split on "-" and compared with rateEntry, so
							// "2,4,5-3,1,3" gives two entries. When no ratings were carried,
							// String.valueOf gives "null" and no rate matches.
							List<String> sentRates = Arrays.asList(String.valueOf(mapParams.get("offline_ratings")).split("-"));
							for (Rate rate : SQLDataSourceHelper.getInstance(context).findOfflineRates()) {
								if (sentRates.contains(rateEntry(rate))) {
									rate.setSent(true);
									SQLDataSourceHelper.getInstance(context).updateRate(rate);
								}
							}
						} catch (Exception e) {
							AppUtils.logHandledException(e);
						}
						// perform action on get Application info
						long beforePerfrormActionts = System
								.currentTimeMillis();
						// Only starts the background save and returns, so the billing query and
						// the listener below do not wait for the preferences to be written.
						onApplicationFullInformationSucceed(context,
								responseListener, data);
						long afterPerfrormActionts = (System
								.currentTimeMillis() - beforePerfrormActionts) / 1000;

						Log.i("", "Interval 3 >>>>>>>>>>"
								+ afterPerfrormActionts);

						List<Phase> phases = (List<Phase>) ((Map<String, Object>) data)
								.get("Phases");
						SubscriptionManager.getInstance()
								.retrieveInAppBillingProducts(context,
										new QueryInBillingProductsFinishedListener() {

											@Override
											public void onQueryInBillingProductsFinished(
													Boolean productsDataUpdated) {
												loadCacheLayer(context,
														responseListener);
												Log.d("",
														"onQueryInBillingProductsFinished  >>>>:");
											}

											@Override
											public void onQueryInBillingProductsFailed() {
												loadCacheLayer(context,
														responseListener);

												Log.d("",
														"onQueryInBillingProductsFailed >>>>: ");
											}

											public void loadCacheLayer(
													final Context context,
													final ResponseListener responseListener) {
												try {

													// The cache load's callbacks are empty, and the
													// listener is told of success right after loadCache
													// is called, without waiting for it.
													CacheDataManager
															.getInstance()
															.loadCache(
																	context,
																	new ResponseListener() {

																		@Override
																		public void onResponseSucceed(
																				Object data) {
																		}

																		@Override
																		public void onResponseFailure(
																				Exception exception) {

																		}
																	});
													responseListener
															.onResponseSucceed(null);

												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}, phases); // retrieveInAppBillingProducts

					}

					@Override
					public void onResponseFailure(Exception exception) {
						responseListener.onResponseFailure(exception);
					}
				});
	}

	/**
	 * Starts the background save of the startup answer. The listener is called, with null, only if
	 * starting the save throws; on a normal start it is not called here.
	 */
	public void onApplicationFullInformationSucceed(final Context context,
			final ResponseListener isLoadedOnMainListener, final Object data) {
		try {
			saveApplicationInfoAsync(context, data,
					(Map<String, Object>) data);
		} catch (Exception e) {
			isLoadedOnMainListener.onResponseSucceed(null); // indicate that all
			// data where loaded
		}

	}

	/**
	 * On a pool thread: registers the monthly (false) and yearly (true) subscription keys and
	 * stores version, display flags, languages and flash. For a logged user it also stores
	 * subscription validity, preferred sessions, ratings, listened sessions and personal stats.
	 * The first exception is logged and skips all remaining steps.
	 */
	public void saveApplicationInfoAsync(final Context context,
			final Object data, final Map<String, Object> applicationInfo)
			throws Exception {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {

					String monthlyAppBillingKey = (String) applicationInfo
							.get("monthlyAppBillingKey");
					String yearlyAppBillingKey = (String) applicationInfo
							.get("yearlyAppBillingKey");

					// adding subscription keys to app billing
					List<String> listMonthlySubscriptionKeys = (List<String>) applicationInfo
							.get("MONTHLY_APP_BILLING_KEYS");
					if (listMonthlySubscriptionKeys != null) {
						for (String subscriptionKey : listMonthlySubscriptionKeys) {
							SubscriptionManager.getInstance()
									.addToSubscriptionKeysList(subscriptionKey,
											false);
						}
					}

					List<String> listYearlySubscriptionKeys = (List<String>) applicationInfo
							.get("YEARLY_APP_BILLING_KEYS");
					if (listYearlySubscriptionKeys != null) {
						for (String subscriptionKey : listYearlySubscriptionKeys) {
							SubscriptionManager.getInstance()
									.addToSubscriptionKeysList(subscriptionKey,
											true);
						}
					}

					String applicationVersion = (String) applicationInfo
							.get("application_version");
					String supportedVersion = (String) applicationInfo
							.get("supported_version");
					AppUtils.saveStringToDefaultSharedPreferences(context,
							"application_version", applicationVersion);

					AppUtils.save(
							context,
							"show_subscription_subtitle",
							(Boolean) applicationInfo
									.get("show_subscription_subtitle"));

					String previousSupportedVersion = AppUtils
							.getStringValueFromDefaultSharedPreferences(
									context, "supported_version");

					// The SUPPORTED_VERSION_LAST_UPDATE time is refreshed only when the supported
					// version changes; the stored value is replaced right after the comparison.
					if (!previousSupportedVersion.equals(supportedVersion))
						PhaseManager.getInstance().saveTimeOfLastCall(context,
								"SUPPORTED_VERSION_LAST_UPDATE");

					AppUtils.saveStringToDefaultSharedPreferences(context,
							"supported_version", supportedVersion);

					AppUtils.saveStringToDefaultSharedPreferences(context,
							"monthlyAppBillingKey", monthlyAppBillingKey);
					AppUtils.saveStringToDefaultSharedPreferences(context,
							"yearlyAppBillingKey", yearlyAppBillingKey);

					SubscriptionManager.getInstance()
							.addToSubscriptionKeysList(monthlyAppBillingKey,
									false);
					SubscriptionManager.getInstance()
							.addToSubscriptionKeysList(yearlyAppBillingKey,
									true);

					AppUtils.save(context,
							"show_intro_pages", (Boolean) applicationInfo
									.get("show_intro_pages"));

					AppUtils.save(
							context,
							"show_subscription_page",
							(Boolean) applicationInfo
									.get("show_subscription_page"));

					AppUtils.save(context,
							"show_coupon", (Boolean) applicationInfo
									.get("show_coupon"));

					String sessionLanguage = (String) applicationInfo
							.get("session_language");
					String textLanguage = (String) applicationInfo
							.get("text_language");
					PhaseManager.getInstance()
							.saveLanguagesToSharedPreferences(context,
									textLanguage, sessionLanguage);
					AppUtils.save(context, LanguageFragment.LANGUAGE,
							applicationInfo
									.get("language"));
					getInstance().saveTimeOfLastCall(context,
							LanguageFragment.LANGUAGE_LAST_UPDATED);

					// saving the current displayed flash message & flashId
					Flash flash = (Flash) applicationInfo.get("flash");

					Integer flashId = AppUtils
							.getValueFromDefaultSharedPreferences(context,
									"flashId", Integer.class);

					// Saved only when a flashId is already stored and the new id is greater; with
					// no stored flashId this step saves nothing.
					if (flashId != null && flash.getId() > flashId) {
						// Save flash object
						AppUtils.save(context, "flashObject", flash);
					}

					if (AppUtils.isUserLogged(context)) {

						String endsOnValidityDurationString = (String) applicationInfo
								.get("subscription_valid_until");

						// Keeps the stored subscription and updates only its validity, creating a
						// new one if none was stored.
						CouponSubscription couponSubscription = (CouponSubscription) AppUtils
								.getValueFromDefaultSharedPreferences(context,
										"ACTIVE_SUBSCRIPTION",
										CouponSubscription.class);
						if (couponSubscription == null)
							couponSubscription = new CouponSubscription();
						couponSubscription
								.setSubscriptionValidUntil(endsOnValidityDurationString);
						AppUtils.save(context, "ACTIVE_SUBSCRIPTION",
								couponSubscription);


						// Prefered sessions handling from offlineActions
						LongSparseArray<List<String>> longSparseArray = (LongSparseArray<List<String>>) applicationInfo
								.get("preferred_sessions");
						PhaseManager.getInstance().syncPreferredSessions(context,
								longSparseArray);

						// sync ratings
						List<Rate> ratings = (List<Rate>) applicationInfo
								.get("ratings");
						PhaseManager.getInstance().syncUserRating(context, ratings);

						// listening content
						Map<String, Object> personalStats = (Map<String, Object>) applicationInfo
								.get("personal_user_stats");

						if (personalStats.get("sessions") != null) {
							List<ListenedSession> listenedSessions = (ArrayList<ListenedSession>) personalStats
									.get("sessions");

							for (int i = 0; i < listenedSessions.size(); i++) {
								Log.d("",
										"****&&&&&&&&&&***** " + i
												+ "**************&&&&&&&&&&&&&&&***");
								ListenedSession listenedSession = listenedSessions
										.get(i);
								if ("null".equals(listenedSession.getSession()))
									continue;
								if ("null".equals(listenedSession.getPhase()))
									continue;
								int phaseId = Integer.parseInt(listenedSession
										.getPhase());
								// The server's session number is 1-based, so "3" becomes list
								// index 2.
								int sessionIndex = Integer
										.parseInt(listenedSession.getSession()) - 1;

								Phase phase = SQLDataSourceHelper.getInstance(
										context).findPhaseById(phaseId);

								if (phase != null) {
									// There is no bounds check: a position past the end throws and
									// skips the rest, including saving userPersonalStats.
									Session session = phase.getSessions().get(
											sessionIndex);
									session.setListened(true);
									session.setListenedAt(SQLDataSourceHelper
											.getInstance(context).getDateTime(
													listenedSession.getDate()));
									session.setSent(true);
									SQLDataSourceHelper.getInstance(context)
											.updateSession(session, true);
								}
							}
						}
						AppUtils.save(context, "userPersonalStats",
								personalStats);
					}

				} catch (Exception e) {
					AppUtils.logHandledException(e);
				}
				return null;
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				(Void[]) null);
	}

	/**
	 * Removes USER_SUBSCRIBED_KEY only when the server answers "201"; other answers and failures
	 * leave it in place.
	 */
	public void recordUserUnsubscribed(final Context context,
			final String subscriptionId) {
		ClientManager.getInstance().recordUserUnsubscribed(context, subscriptionId, new ResponseListener() {
			@Override
			public void onResponseSucceed(Object data) {
				if ("201".equals((String) data)) {
					AppUtils.removeSharedPreferences(context, "USER_SUBSCRIBED_KEY");
				}
			}

			@Override
			public void onResponseFailure(Exception exception) {

			}
		});
	}
}
