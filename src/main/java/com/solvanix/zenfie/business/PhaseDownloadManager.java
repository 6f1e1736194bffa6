/*
 * Downloads the main file and optional intro file of every session in a phase through one shared
 * ThinDownloadManager, saving each request's id and target path in the SQL store. When a download
 * ends, the listener finds the session by that saved id, updates its flags, rechecks the phase and
 * tells the caller's PhaseDownloadStatusListener. All paths share one base folder on external
 * storage, which the clearing methods delete and the size methods measure before resetting or
 * reporting stored state. A singleton holds the manager and a running flag; the manager is first
 * created in getInstance, so that call must come before start or resume.
 */
package com.solvanix.zenfie.business;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.listener.ClearCacheListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.utils.AppUtils;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * This Singleton class a simple manager for downloading sessions and track
 * their download progress It is using ThinDownloadManager library for best way
 * to manage downloading
 */

public class PhaseDownloadManager {

    /**
     * Lazily created single instance, returned by getInstance.
     */
    private static PhaseDownloadManager instance;
    /**
     * Static and shared by every request; cancelAllCurrentDownloads releases it and puts a new one
     * in its place.
     */
    private static ThinDownloadManager downloadManager;
    /**
     * Number of downloads ThinDownloadManager runs in parallel.
     */
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 4;

    /**
     * Set to true by start and resume, and set back to false by checkPhaseCompleted once no phase
     * is marked downloading, or by cancelAllCurrentDownloads; cancelAllCurrentDownloads does
     * nothing while it is false.
     */
    private boolean downloadIsRunning = false;

    /**
     * get Instance
     */
    public static synchronized PhaseDownloadManager getInstance() {
        // The method is synchronized, so concurrent first calls still build only one instance and
        // one download manager.
        if (instance == null) {
            instance = new PhaseDownloadManager();
            // Init Thin Download Manager
            downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
        }
        return instance;
    }

    /**
     * Start downloading all sessions of a phase
     */
    public void start(Context context, Phase phase,
                      PhaseDownloadStatusListener sessionDownloadStatusListener) {
        try {
            // The phase is marked and saved as downloading before anything is queued;
            // checkPhaseCompleted clears this mark once the store reports the phase finished.
            phase.setStartDownloading(true);
            SQLDataSourceHelper.getInstance(context).updatePhase(phase, true);
            this.setDownloadIsRunning(true);

            // Every session is passed on; startDownloadSession itself skips a main file or intro
            // that is already downloaded.
            for (Session session : phase.getSessions()) {
                startDownloadSession(context, session, phase.getId(), sessionDownloadStatusListener);
            }
        } catch (Exception e) {
            // Errors are only logged, and the listener is not told; startDownloadSession catches
            // its own errors, so one bad session does not stop the loop.
            AppUtils.logHandledException(e);
        }
    }

    /**
     * @return Return Phase Folder Path
     */

    private StringBuilder getPhaseFolderPath(Context context, Session session)
            throws Exception {
        StringBuilder phaseFolderPath = new StringBuilder();

        // API 22 and up stores files in the app's Movies folder on external storage; API 21 and
        // below uses the external cache folder. clearCache() and getCacheSize() walk the same
        // folder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            phaseFolderPath.append(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString());
            phaseFolderPath.append("/");
        } else {
            phaseFolderPath.append(context.getExternalCacheDir().toString());
            phaseFolderPath.append("/");
        }
        // The folder is named after the phase id, with the session language added unless it is
        // "fr": phase 12 with "en" gives ".../12_en", and with "fr" gives ".../12".
        phaseFolderPath.append(session.getPhaseID());

        String sessionLanguage = AppUtils.getStringValueFromDefaultSharedPreferences(context, "SessionLanguage");
        if (!sessionLanguage.equals("fr")) {
            phaseFolderPath.append("_");
            phaseFolderPath.append(sessionLanguage);
        }

        // mkdir creates only this last level, under the base folder returned by Context; its
        // result is ignored.
        File file = new File(phaseFolderPath.toString());
        if (!file.exists())
            file.mkdir();

        // The builder is returned so callers can append "/" and a file name.
        return phaseFolderPath;
    }

    /**
     * Build destination path for Intro file for a given session
     * use this only for Intro file
     */
    public Uri buildDownloadDestinationUriPathForIntro(Context context, Session session)
            throws Exception {
        // The extension includes the dot and comes from the last "." in the URL, so
        // ".../a/calm.mp4" gives ".mp4"; a URL with no dot makes substring(-1) throw, and
        // startDownloadSession logs that error.
        String extenstion = session.getIntroContentUrl().substring(session.getIntroContentUrl().lastIndexOf("."));
        StringBuilder builder = getPhaseFolderPath(context, session);
        builder.append("/");
        // The "intro_" prefix keeps the intro apart from the main file in the same folder: title
        // "Calm" gives "intro_Calm.mp4" next to "Calm.mp4".
        builder.append("intro_" + session.getTitle()).append(extenstion);
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>" + builder.toString());
        // The URI is parsed from a plain file path with no scheme.
        return Uri.parse(builder.toString());
    }

    /**
     * Build destination path for a given session
     * use this only for session file
     */
    public Uri buildDownloadDestinationUriPathForSession(Context context, Session session)
            throws Exception {
        // Same extension rule as the intro path, taken from the session's main URL.
        String extenstion = session.getUrl().substring(session.getUrl().lastIndexOf("."));
        StringBuilder builder = getPhaseFolderPath(context, session);
        builder.append("/");
        // The file name is just title plus extension, so two sessions of a phase with the same
        // title and extension map to the same file.
        builder.append(session.getTitle()).append(extenstion);
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "  >>>>" + builder.toString());
        return Uri.parse(builder.toString());


    }

    /**
     * This method to clear particular phase sessions from cache
     */
    public void clearPhaseCache(Context context, long phaseID,
                                ClearCacheListener cacheListener) {
        try {
            // The folder is found through the first session's phase id, so a phase with no
            // sessions throws here; the error is logged and the listener gets no callback.
            Phase p = SQLDataSourceHelper.getInstance(context).findPhaseById(phaseID);
            Session s = p.getSessions().get(0);
            File path = new File(getPhaseFolderPath(context, s).toString());
            Log.d("CACHE ", path.getPath());
            // Success is judged by whether the folder still exists afterwards, not by the return
            // value of deleteDirectory.
            deleteDirectory(context, path);

            // On failure the stored session and phase state is left as it was.
            if (path.exists()) {
                Log.d("CACHE ", " MFolder Exists");
                cacheListener.onClearCacheFailed();

            } else {
                // Each session's flags, ids and paths are reset and saved one by one, then the
                // phase with its cleared downloading mark.
                p.setStartDownloading(false);
                Log.d("CACHE ", p.getUrl());
                for (Session session : p.getSessions()) {
                    session.setDownloaded(false);
                    session.setDownloadedIntro(false);
                    session.setDownloadId(0);
                    session.setPath(null);
                    session.setIntroDownloadId(0);
                    session.setIntroContentoPath(null);

                    SQLDataSourceHelper.getInstance(context).updateSession(session,
                            true);
                }
                SQLDataSourceHelper.getInstance(context).updatePhase(p, true);
                cacheListener.onClearCacheComplete();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Start downloading a session
     */
    private void startDownloadSession(Context context, Session session, long phaseID,
                                      PhaseDownloadStatusListener phaseDownloadStatusListener) {

        try {
            // The destination is computed even when the main file is already downloaded, and this
            // also creates the phase folder.
            Uri destinationSessionUri = buildDownloadDestinationUriPathForSession(context, session);
            if (!session.isSessionDownloaded(context)) {
                Uri sessionDownloadUri = Uri.parse(session.getUrl());
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "add to download >>>> " + sessionDownloadUri);
                DownloadRequest sessionDownloadRequest = createDownloadRequest(context, phaseDownloadStatusListener, sessionDownloadUri, destinationSessionUri);
                // The id returned by add is saved on the session, so the listener can later find
                // it with findSessionByDownloadId; the path is saved before the file arrives.
                session.setDownloadId(downloadManager.add(sessionDownloadRequest));
                session.setPath(destinationSessionUri.toString());
            }

            // The intro is queued only when the session has one and it is not yet downloaded; its
            // id goes in a separate field so the listener can tell the two downloads apart.
            if (session.isHasIntroContent() && !session.isIntroDownloaded(context)) {
                Uri destinationIntroUri = buildDownloadDestinationUriPathForIntro(context, session);
                Uri introDownloadUri = Uri.parse(session.getIntroContentUrl());
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "add to download >>>> " + introDownloadUri);

                DownloadRequest introDownloadRequest = createDownloadRequest(context, phaseDownloadStatusListener, introDownloadUri, destinationIntroUri);
                session.setIntroDownloadId(downloadManager.add(introDownloadRequest));
                session.setIntroContentoPath(destinationIntroUri.toString());
            }
            // One update saves both ids and paths; the completion and failure callbacks look
            // sessions up by these stored ids.
            SQLDataSourceHelper.getInstance(context).updateSession(session, true);

        } catch (Exception e) {
            AppUtils.logHandledException(e);

        }
    }

    /**
     * Builds a HIGH-priority request whose listener turns library callbacks into session updates;
     * returns null if building fails.
     */
    private DownloadRequest createDownloadRequest(final Context context, final PhaseDownloadStatusListener sessionDownloadStatusListener, Uri downloadUri, Uri destinationUri) {
        try {
            return new DownloadRequest(downloadUri)
                    .setDestinationURI(destinationUri)
                    .setPriority(DownloadRequest.Priority.HIGH)
                    .setDownloadListener(new DownloadStatusListener() {
                        // The flag is saved and the phase is rechecked before the caller is told,
                        // so the listener reads the updated state. The finished part gives up its
                        // id: ids start again at 1 in a new process.
                        @Override
                        public void onDownloadComplete(int iDownloadId) {
                            // The id is looked up first as a main-file id, then as an intro id; an
                            // id that matches neither is only logged.
                            try {
                                Session s = SQLDataSourceHelper.getInstance(context)
                                        .findSessionByDownloadId(iDownloadId);
                                if (s == null) {
                                    Log.d("onDownloadComplete", "onDownloadComplete ===>> sessionDownloadId : " + iDownloadId +
                                            "   downloadedSession =>>>> null i-e not session may be is intro ....");
                                    s = SQLDataSourceHelper.getInstance(context)
                                            .findSessionByDownloadIntroId(iDownloadId);
                                    if (s == null) {
                                        Log.d("onDownloadComplete", "onDownloadComplete ===>> sessionDownloadId : " + iDownloadId
                                                + "   downloadedSession =>>>> null  not  intro ");
                                    } else {
                                        Log.d("onDownloadComplete", "onDownloadComplete ==>>> introDownloadId : " + iDownloadId
                                                + "   downloadedIntro = " + s.getPath());
                                        // The intro is marked downloaded and its id is set to 0,
                                        // so this id can no longer match the session.
                                        s.setDownloadedIntro(true);
                                        s.setIntroDownloadId(0);
                                        SQLDataSourceHelper.getInstance(context).updateSession(s,
                                                true);
                                        Phase p = SQLDataSourceHelper.getInstance(context)
                                                .findPhaseById(s.getPhaseID());
                                        // The phase is reloaded from the store, so
                                        // checkPhaseCompleted and the caller see the session just
                                        // saved.
                                        checkPhaseCompleted(context, s, p, true);
                                        sessionDownloadStatusListener.onDownloadComplete(s, p);
                                    }
                                } else {
                                    Log.d("onDownloadComplete", "onDownloadComplete ==>>> sessionDownloadId : " + iDownloadId
                                            + "   downloadedSession = " + s.getPath());
                                    // The main file is marked downloaded and its id is set to 0;
                                    // the saved path stays.
                                    s.setDownloaded(true);
                                    s.setDownloadId(0);
                                    SQLDataSourceHelper.getInstance(context).updateSession(s,
                                            true);
                                    Phase p = SQLDataSourceHelper.getInstance(context)
                                            .findPhaseById(s.getPhaseID());
                                    checkPhaseCompleted(context, s, p, true);
                                    sessionDownloadStatusListener.onDownloadComplete(s, p);
                                }
                            } catch (Exception e) {
                                AppUtils.logHandledException(e);
                            }

                        }

                        @Override
                        public void onDownloadFailed(int iDownloadId, int errorCode,
                                                     String errorMessage) {
                            // Failure handling mirrors completion, but it clears the flag, id and
                            // path, so resume will queue that part again.
                            try {
                                Log.d("onDownloadFailed", "onDownloadFailed ===>>>>> sessionDownloadId : " + iDownloadId
                                        + " error message " + errorMessage);
                                Session s = SQLDataSourceHelper.getInstance(context)
                                        .findSessionByDownloadId(iDownloadId);
                                if (s == null) {
                                    Log.d("onDownloadFailed", "onDownloadFailed ===>> sessionDownloadId : " + iDownloadId
                                            + "   downloadedSession =>>>> null i-e not session may be is intro ....");
                                    s = SQLDataSourceHelper.getInstance(context)
                                            .findSessionByDownloadIntroId(iDownloadId);
                                    if (s == null) {
                                        Log.d("onDownloadFailed", "onDownloadFailed ===>> sessionDownloadId : " + iDownloadId
                                                + "   downloadedSession =>>>> null  not  intro ");
                                    } else {
                                        Log.d("onDownloadComplete", "onDownloadFailed ==>>> introDownloadId : " + iDownloadId
                                                + "   downloadedIntro = " + s.getPath());
                                        s.setDownloadedIntro(false);
                                        s.setIntroDownloadId(0);
                                        s.setIntroContentoPath(null);
                                        SQLDataSourceHelper.getInstance(context).updateSession(s,
                                                true);
                                        Phase p = SQLDataSourceHelper.getInstance(context)
                                                .findPhaseById(s.getPhaseID());
                                        // A failed intro is reported only through
                                        // onDownloadComplete, with the session's intro flag false;
                                        // onDownloadFailed is not called for it.
                                        checkPhaseCompleted(context, s, p, false);
                                        sessionDownloadStatusListener.onDownloadComplete(s, p);
                                    }
                                } else {
                                    Log.d("onDownloadFailed", "onDownloadFailed ==>>> sessionDownloadId : " + iDownloadId
                                            + "   downloadedSession = " + s.getPath());
                                    s.setDownloaded(false);
                                    s.setDownloadId(0);
                                    s.setPath(null);
                                    SQLDataSourceHelper.getInstance(context).updateSession(s,
                                            true);
                                    Phase p = SQLDataSourceHelper.getInstance(context)
                                            .findPhaseById(s.getPhaseID());
                                    // A failed main file is reported twice: first
                                    // onDownloadComplete with the reset session and phase, then
                                    // onDownloadFailed with the library's id, code and message.
                                    checkPhaseCompleted(context, s, p, false);
                                    sessionDownloadStatusListener.onDownloadComplete(s, p);

                                    sessionDownloadStatusListener.onDownloadFailed(iDownloadId, errorCode, errorMessage);
                                }
                            } catch (Exception e) {
                                AppUtils.logHandledException(e);
                            }
                        }

                        @Override
                        public void onProgress(int iDownloadId, long totalBytes,
                                               long downlaodedBytes, int progress) {

                            // Progress is only logged; the caller's listener has no progress
                            // method and gets nothing here.
                            Log.d("onProgress", "sessionDownloadId : " + iDownloadId + "totalBytes : "
                                    + totalBytes + "progress : " + progress);

                        }
                    });
        } catch (Exception e) {
            // Returning null hands add a null request in startDownloadSession, whose own catch
            // logs any error that follows.
            AppUtils.logHandledException(e);
            return null;
        }
    }

    /**
     * The phase's downloading mark is cleared and saved first, so the query that follows reads its
     * new state; the isComplete flag does not change what this method does.
     */
    private void checkPhaseCompleted(Context context, Session s, Phase p, boolean isComplete) throws Exception {
        if (SQLDataSourceHelper.getInstance(context).isPhaseFinishedDownload(p, context)) {
            p.setStartDownloading(false);
            SQLDataSourceHelper.getInstance(context).updatePhase(p, true);
        }

        List<Phase> phases = SQLDataSourceHelper.getInstance(context).findCurrentDownloadingPhases(context);
        // A null list and an empty list both count as no phase downloading, which clears the
        // running flag.
        if (phases == null || phases.size() == 0){
            setDownloadIsRunning(false);
        }
    }
    /**
     * This method to clear the external cache folder and reset the download
     * state of all phases
     */
    public void clearCache(Context context, ClearCacheListener cacheListener) {
        // Deletes the whole download folder, including the folder itself. Every phase and
        // session is reset only if that folder no longer exists afterwards.
        try {
            // The base folder is chosen the same way as in getPhaseFolderPath, so deleting it
            // removes every phase folder in every language.
            String pathFolder = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) : context.getExternalCacheDir()).toString();
            pathFolder += "/";
            File path = new File(pathFolder);
            deleteDirectory(context, path);
            // If the folder survives, the failure callback fires and no stored state is changed.
            if (path.exists()) {
                cacheListener.onClearCacheFailed();
            } else {
                // Every phase and every session is reset, not just those that were downloading.
                for (Phase p : SQLDataSourceHelper.getInstance(context)
                        .findAllPhases()) {
                    p.setStartDownloading(false);
                    for (Session s : p.getSessions()) {
                        s.setDownloaded(false);
                        s.setDownloadedIntro(false);
                        s.setDownloadId(0);
                        s.setPath(null);
                        s.setIntroDownloadId(0);
                        s.setIntroContentoPath(null);

                        SQLDataSourceHelper.getInstance(context).updateSession(s,
                                true);
                    }
                    SQLDataSourceHelper.getInstance(context).updatePhase(p, true);
                }
                cacheListener.onClearCacheComplete();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * This method to delete a folder with all its content
     *
     * @param path
     */
    public boolean deleteDirectory(Context context, File path) {
        // Deletion is depth first: files and subfolders go before the folder itself, because
        // File.delete does not remove a folder that still has content.
        try {
            if (path.exists()) {
                File[] files = path.listFiles();
                // A null from listFiles returns true at once and deletes nothing.
                if (files == null) {
                    return true;
                }
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // The recursive result is ignored; a child that stays behind makes the
                        // final delete of this folder fail.
                        deleteDirectory(context, files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            // The return value reflects only this last delete, so a path that never existed gives
            // false.
            return (path.delete());
        } catch (Exception e) {
            AppUtils.logHandledException(e);
            return false;
        }
    }

    /**
     * This method to find user cache size
     */
    public String getCacheSize(Context context) {
        // Returns "" when the base folder is not a directory or when an error is thrown.
        try {
            String pathFolder = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) : context.getExternalCacheDir()).toString();
            pathFolder += "/";
            File path = new File(pathFolder);
            if (path.isDirectory()) {
                long folderSize = folderSize(context, path);
                return readableFileSize(folderSize, context);
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return "";
    }

    /**
     * Find Folder Size
     *
     * @param folder
     */

    private long folderSize(Context context, File folder) throws Exception {
        // Adds up file lengths recursively; if an error is thrown, such as from a null listFiles,
        // it is logged and the sum so far is returned.
        long length = 0;
        try {
            for (File file : folder.listFiles()) {
                if (file.isFile()) {
                    length += file.length();
                } else {
                    length += folderSize(context, file);
                }
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return length;

    }

    /**
     * Find Readable Size
     *
     * @param size
     */
    private String readableFileSize(long size, Context context) {
        // Picks the 1024-based unit from the base-1024 log. For example, 1536 bytes gives
        // digitGroups 1 and 1.5, shown with one decimal and the KB string.
        try {

            // The index matches digitGroups: 0 bytes, 1 KB, 2 MB, 3 GB, 4 TB; 1024^5 bytes or more
            // gives index 5, which throws and ends in "".
            final String[] units = new String[]{
                    context.getString(R.string.DOWNLOAD_SCREEN_B),
                    context.getString(R.string.DOWNLOAD_SCREEN_KB),
                    context.getString(R.string.DOWNLOAD_SCREEN_MB),
                    context.getString(R.string.DOWNLOAD_SCREEN_GB),
                    context.getString(R.string.DOWNLOAD_SCREEN_TB)};
            // Zero or a negative size is shown as "0" followed by the MB string, not in bytes.
            if (size <= 0) {

                return "0" + context.getString(R.string.DOWNLOAD_SCREEN_MB);
            }
            // For example, 5,242,880 bytes gives a log ratio of about 2.23, so digitGroups is 2,
            // and the value is shown as 5 with the MB string.
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            StringBuilder sizeB = new StringBuilder();
            // The pattern adds grouping separators and at most one decimal digit, using the
            // symbols of the default locale.
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
            sizeB.append(decimalFormat.format(size / Math.pow(1024, digitGroups)) + units[digitGroups]);
            String siz = sizeB.toString();
            // Commas become dots, so a locale with a decimal comma turns "1,5" into "1.5"; a
            // grouping comma becomes a dot as well.
            siz = siz.replace(',', '.');
            // Any literal "Mb" in the text is replaced by a space and the MB resource string.
            siz = siz.replace("Mb", " " + context.getString(R.string.DOWNLOAD_SCREEN_MB));
            return siz;
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return "";

    }

    /**
     * Restart downloading the sessions of a phase that are not downloaded yet
     */
    public void resume(Context context, Phase phase, PhaseDownloadStatusListener phaseDownloadStatusListener) {
        // For each session still missing its main file or intro, the phase is marked and saved as
        // downloading once, and the running flag is set; then startDownloadSession queues only the
        // missing parts.
        try {
            for (Session session : phase.getSessions()) {
                if (!session.isSessionDownloaded(context)
                        || !session.isIntroDownloaded(context)) {
                    if (!phase.isStartDownloading()) {
                        phase.setStartDownloading(true);
                        SQLDataSourceHelper.getInstance(context).updatePhase(phase,
                                true);
                        this.setDownloadIsRunning(true);
                    }
                    startDownloadSession(context, session, phase.getId(), phaseDownloadStatusListener);
                }
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Reset the download state of the not downloaded sessions
     */
    private void cancelSessions(Context context, List<Session> sessions) throws Exception {
        // A null or empty list does nothing; downloaded parts keep their ids and paths, and a
        // session is written back only if one of its parts was reset.
        if (sessions != null && sessions.size() > 0) {
            for (Session session : sessions) {
                boolean update = false;
                if (!session.isSessionDownloaded(context)) {
                    session.setDownloadId(0);
                    session.setPath(null);
                    update = true;
                }
                if (!session.isIntroDownloaded(context)) {
                    session.setIntroDownloadId(0);
                    session.setIntroContentoPath(null);
                    update = true;
                }

                if (update) {
                    SQLDataSourceHelper.getInstance(context).updateSession(
                            session, true);
                }

            }
        }

    }


    /**
     * Does nothing unless a download is known to be running. Stops and releases the shared
     * manager, replaces it for later downloads, then resets every phase still marked as downloading.
     */
    public void cancelAllCurrentDownloads(Context context) {
        try {
            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "cancelAllCurrentDownloads >>>> ");

            if (this.isDownloadIsRunning()) {

                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "====>>>>> isDownloadIsRunning = fale");
                // Pending requests are cancelled and the manager is released; the new manager
                // gives later start or resume calls something to add requests to.
                downloadManager.cancelAll();
                downloadManager.release();
                downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
                // Only phases still marked downloading are reset; files already fetched are kept.
                for (Phase p : SQLDataSourceHelper.getInstance(context)
                        .findCurrentDownloadingPhases(context)) {
                    cancelSessions(context, p.getSessions());
                    p.setStartDownloading(false);
                    SQLDataSourceHelper.getInstance(context).updatePhase(p,
                            true);

                }
                // The flag is cleared last, after every phase has been reset.
                this.setDownloadIsRunning(false);
            } else {
                Log.v(getClass().getSimpleName(), getClass().getSimpleName() + "====>>>>> isDownloadIsRunning = fale");
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }



    /**
     * This method to clear particular session cache
     */
    public void clearSessionFromCache(Context context, ClearCacheListener cacheListener, Session s) {
        try {

            // A session with no main path is left as it is, and the listener is not called.
            if (s.getPath() != null) {
                File path = new File(s.getPath().toString());
                if (path != null && path.exists()) {

                    // The delete result is not checked; the stored state is reset whether or not
                    // the file is removed.
                    path.delete();
                }

                s.setDownloaded(false);
                s.setDownloadId(0);
                s.setPath(null);
                s.setIntroDownloadId(0);
                // The intro file is deleted only when the session has intro content and counts as
                // downloaded, but the intro flag and path are cleared in every case.
                if (s.isHasIntroContent() && s.isIntroDownloaded(context)) {
                    String introPath = s.getIntroContentoPath();
                    if (introPath != null) {
                        File intropPathFile = new File(introPath);
                        if (intropPathFile != null && intropPathFile.exists()) {
                            intropPathFile.delete();
                        }
                    }
                }

                s.setDownloadedIntro(false);
                s.setIntroContentoPath(null);
                SQLDataSourceHelper.getInstance(context).updateSession(s,
                        true);
                // Only the completion callback is used; this method never calls
                // onClearCacheFailed.
                cacheListener.onClearCacheComplete();

            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Check whether a cached file is missing or empty
     */
    public boolean isEmptyCacheSession(Context context, String filePath)
            throws Exception {
        // Returns false only for an existing file with a length above zero; a null path, a missing
        // file, an empty file and an error all give true.
        try {
            File path = null;
            if (filePath != null) {
                path = new File(filePath.toString());
            }
            if (path != null && path.exists()) {

                if (path.length() == 0)

                    return true;
                else
                    return false;

            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return true;
    }

    /**
     * This method to convert a cache session size to String
     */
    public String getSessionSize(Context context, String filePath)
            throws Exception {
        // Returns "" for a null path, a missing file or an error; an existing empty file gives the
        // "0" MB text from readableFileSize.
        try {
            File path = null;
            if (filePath != null) {
                path = new File(filePath.toString());
            }
            if (path != null && path.exists()) {

                return readableFileSize(path.length(), context);

            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return "";
    }

    public String getSessionSize(Context context, Session session) throws Exception {

        // Measures only the main file at the session's stored path, not its intro.
        return getSessionSize(context, session.getPath());
    }

    public boolean isDownloadIsRunning() {
        return downloadIsRunning;
    }

    /**
     * Private, so only the start, resume, completion and cancel paths in this class change the
     * flag.
     */
    private void setDownloadIsRunning(boolean downloadIsRunning) {
        this.downloadIsRunning = downloadIsRunning;
    }
}
