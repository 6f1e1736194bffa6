/*
 * Plays one audio track at a time through a single reused MediaPlayer, inside an Android service
 * that stays in the foreground. Two paths control it: in-app broadcasts reach a receiver
 * registered in onCreate, and notification actions arrive through onStartCommand. A PLAY broadcast
 * resets the player, attaches its listeners and prepares the new path. Once the player reports
 * ready, playback starts and a Handler loop sends progress broadcasts about once a second. Pause,
 * resume, seek, skip, stop and close then act on that same player, the static isPlaying flag and
 * the cached time strings. Completion sends a broadcast and stops the service.
 */
package com.solvanix.zenfie.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solvanix.zenfie.fragments.SessionFragment;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.PlayServiceNotificationManager;

/**
 * Started service with no binding; all control goes through intents, and results go back to the UI
 * as broadcasts whose actions SessionFragment defines.
 */
public class PlayingService extends Service {
    public static String PLAYING_SERVICE_NAME = PlayingService.class.getName();
    public static final String INTENT_FILTER_PLAY = "ServicePlay";
    public static final String INTENT_FILTER_RESUME = "ServiceResume";
    public static final String INTENT_FILTER_PAUSE = "ServicePause";
    public static final String INTENT_FILTER_STOP = "ServiceStop";
    public static final String INTENT_FILTER_NEXT = "ServiceNext";
    public static final String INTENT_FILTER_PREVIOUS = "ServicePrevious";
    public static final String INTENT_FILTER_SEEK_TO = "ServiceSeekTo";
    public static final String INTENT_FILTER_CLOSE = "ServiceClose";
    /**
     * Skip size in milliseconds for the Next and Previous actions, so each press moves the
     * position by 10 seconds.
     */
    private final int TIME_STEP = 10000;

    /**
     * Mirrors whether playback should be running. It is set true in resume and onPrepared and
     * false in pause, stop and on error. togglePlay and onSeekComplete read this flag rather than
     * mp.isPlaying(), so it must be kept in step with the player.
     */
    public static boolean isPlaying;
    /**
     * The same player serves every track: stopMediaPlayer resets it before each new source, and
     * only onDestroy releases it.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Created during construction, so its ticks run on the looper of the thread that builds the
     * service.
     */
    private Handler mHandler = new Handler();

    /**
     * Two-digit minute and second strings for the current position; minuteF and secondsF hold the
     * same for the total duration.
     */
    private String seconds = "0";
    private String secondsF = "0";
    private int progressPercent = 0;
    private String minute = "0";
    private String minuteF = "0";

    /**
     * Latest buffered percentage from the buffering listener, forwarded with every progress tick.
     */
    private int bufferPercent = 0;

    /**
     * Dispatches the in-app control actions. Any exception is logged so that one failed action
     * cannot crash the service. STOP keeps the service alive, while CLOSE also calls stopSelf.
     */
    private BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(INTENT_FILTER_NEXT)) {
                    handleNextAction();
                } else if (action.equals(INTENT_FILTER_PAUSE)) {
                    pause();
                    updateNotification();
                } else if (action.equals(INTENT_FILTER_RESUME)) {
                    resume();
                    updateNotification();
                } else if (action.equals(INTENT_FILTER_PLAY)) {
                    // Title and subtitle are stored before play so the notification built in
                    // onPrepared can show them.
                    PlayServiceNotificationManager.getInstance(context).setSessionTitle(intent.getStringExtra(SessionFragment.INTENT_EXTRA_SESSION_TITLE));
                    PlayServiceNotificationManager.getInstance(context).setSessionSubTitle(intent.getStringExtra(SessionFragment.INTENT_EXTRA_SESSION_SUBTITLE));
                    play(context, intent.getStringExtra(SessionFragment.INTENT_EXTRA_SESSION_PATH));
                } else if (action.equals(INTENT_FILTER_PREVIOUS)) {
                    handlePreviousAction();
                } else if (action.equals(INTENT_FILTER_STOP)) {
                    stopNotification();
                    stopMediaPlayer();
                } else if (action.equals(INTENT_FILTER_SEEK_TO)) {
                    seekTo(intent.getIntExtra(SessionFragment.INTENT_EXTRA_SEEK_TO, 0));
                } else if (action.equals(INTENT_FILTER_CLOSE)) {
                    stopMediaPlayer();
                    stopNotification();
                    stopSelf();
                }
            } catch (Exception e) {
                AppUtils.logHandledException(e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter playIntentFilter = new IntentFilter();
        playIntentFilter.addAction(INTENT_FILTER_NEXT);
        playIntentFilter.addAction(INTENT_FILTER_PREVIOUS);
        playIntentFilter.addAction(INTENT_FILTER_PLAY);
        playIntentFilter.addAction(INTENT_FILTER_PAUSE);
        playIntentFilter.addAction(INTENT_FILTER_RESUME);
        playIntentFilter.addAction(INTENT_FILTER_STOP);
        playIntentFilter.addAction(INTENT_FILTER_SEEK_TO);
        playIntentFilter.addAction(INTENT_FILTER_CLOSE);

        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, dataUpdateReceiver, playIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Log.d(getClass().getSimpleName(), getClass().getSimpleName() + ":onCreate");

        // From Android O a started foreground service must call startForeground quickly. A blank
        // notification on a new channel fills that slot under the same id the media notification
        // manager uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(PlayServiceNotificationManager.NOTIFICATION_ID, notification);
        }
    }

    /**
     * Handles the notification's toggle and close buttons. START_STICKY lets the system recreate
     * the service after it is killed, and it then delivers a null intent, which is why intent is
     * checked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.solvanix.zenfie.action.TOGGLE_PLAYBACK_NOTIFICATION")) {
                        togglePlay();
                    } else if (action.equals("com.solvanix.zenfie.action.CLOSE_NOTIFICATION")) {
                        stopMediaPlayer();
                        stopNotification();
                        // Close also broadcasts a reset so the fragment's play/pause state returns
                        // to its start.
                        resetFragment();
                        stopSelf();
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        try {
            // Teardown order: notifications first, then stop and release the player, then
            // unregister the receiver. After release the player cannot be used again.
            PlayServiceNotificationManager.getInstance(this).cancelMediaNotification();
            stopNotification();
            stopMediaPlayer();
            mp.release();
            unregisterReceiver(dataUpdateReceiver);
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
        super.onDestroy();
    }

    private void resetFragment(){
        Intent resetPlayPauseIntent = new Intent(SessionFragment.INTENT_FILTER_RESET);
        sendBroadcast(resetPlayPauseIntent);
    }

    /**
     * Chooses by the isPlaying flag, then rebuilds the notification and asks the fragment to
     * redraw its play/pause button.
     */
    private void togglePlay() throws Exception {
        if (isPlaying) {
            pause();
        } else {
            resume();
        }
        updateNotification();
        Intent i = new Intent(SessionFragment.INTENT_FILTER_UPDATE_PLAY_PAUSE_BUTTON);
        sendBroadcast(i);
    }

    private void stopMediaPlayer() throws Exception {

        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " === >>> stopMediaPlayer ");

        // The flag is cleared and pending ticks removed before the reset, so no queued tick reads
        // a player that is being reset.
        isPlaying = false;
        stopUpdatePosition();
        if (mp != null) {
            // A playing player is stopped, then reset in any state, so a new data source can be
            // set. The stored time and progress values are cleared either way.
            if (mp.isPlaying()) mp.stop();
            mp.reset();

            clearData();
        }
    }

    private void clearData() throws Exception {
        seconds = "0";
        secondsF = "0";
        progressPercent = 0;
        minute = "0";
        minuteF = "0";

        bufferPercent = 0;
    }

    private void stopUpdatePosition() throws Exception {
        // Passing null removes every runnable and message on this handler, and the progress ticks
        // are the only ones posted.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts one tick after 1000 ms. calculateServiceData reposts the next tick, so one call starts
     * a chain that repeats every second. Each further call adds another chain, and
     * stopUpdatePosition ends them all.
     */
    private void startUpdatePosition() throws Exception {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    calculateServiceData();
                } catch (Exception e) {
                    AppUtils.logHandledException(e);
                }
            }
        }, 1000);
    }

    /**
     * Builds one progress broadcast. Example: position 125500 ms gives 125 s, so minute 2 and
     * second 5, sent as "02:05". Duration 3601000 ms gives 3601 s and 60.016 min, so "60" and
     * "01", sent as "60:01". Progress is 125500 / 3601000 * 100 = 3.48, truncated to 3.
     */
    private void calculateServiceData() throws Exception {
        if (mp != null) {
            int currentPositionMS = mp.getCurrentPosition();
            int minute = ((currentPositionMS / 1000) / 60);
            int second = ((currentPositionMS / 1000) % 60);

            this.minute = String.valueOf(minute);
            this.seconds = String.valueOf(second);

            // Padding adds at most one zero, so a position of 100 minutes or more keeps all three
            // digits.
            if (this.minute.length() < 2) {
                this.minute = "0" + this.minute;
            }
            if (this.seconds.length() < 2) {
                this.seconds = "0" + this.seconds;
            }

            int finalTime = mp.getDuration();

            double timeFinalSecond = finalTime / 1000.0;
            double timeFinalMinute = timeFinalSecond / 60;
            minuteF = (int) timeFinalMinute + "";
            secondsF = (int) (timeFinalSecond % 60) + "";

            if (minuteF.length() < 2) {
                minuteF = "0" + minuteF;
            }
            if (secondsF.length() < 2) {
                secondsF = "0" + secondsF;
            }

            progressPercent = (int) ((float) mp.getCurrentPosition() / mp.getDuration() * 100.0F);

            Intent progressUpdateIntent = new Intent(SessionFragment.INTENT_FILTER_PROGRESS_UPDATE);
            progressUpdateIntent.putExtra(SessionFragment.INTENT_EXTRA_PROGRESS_PERCENT, progressPercent);
            progressUpdateIntent.putExtra(SessionFragment.INTENT_EXTRA_CURRENT_TIME, this.minute + ":" + seconds);
            progressUpdateIntent.putExtra(SessionFragment.INTENT_EXTRA_TOTAL_TIME, minuteF + ":" + secondsF);
            progressUpdateIntent.putExtra(SessionFragment.INTENT_EXTRA_BUFFERING_PERCENT, bufferPercent);
            sendBroadcast(progressUpdateIntent);

            // Reschedules only while the track has time left, so the loop ends by itself at the
            // end of the track.
            if (mp.getCurrentPosition() < mp.getDuration()) {
                startUpdatePosition();
            }
        }
    }

    /**
     * Clears the flag and stops ticks even when the player was not running, so a pause always
     * silences progress updates.
     */
    private void pause() throws Exception {
        isPlaying = false;
        stopUpdatePosition();
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
            }
        }
    }

    /**
     * Takes a percentage rather than milliseconds. Example: 25 on a 200000 ms track seeks to 50000
     * ms. It acts only while audio is playing. The player is paused first, and onSeekComplete
     * restarts it because isPlaying is still true. calculateServiceData sends an immediate update
     * and restarts the tick chain.
     */
    private void seekTo(int progressPercent) throws Exception {
        if (mp != null) {
            if (mp.isPlaying()) {
                stopUpdatePosition();

                int currentPosition = progressToTimer(progressPercent, mp.getDuration());
                mp.pause();
                mp.seekTo(currentPosition);
                calculateServiceData();
            }
        }
    }

    /**
     * Sets the flag and schedules a tick before starting the player, so the first update comes
     * about one second after resuming.
     */
    private void resume() throws Exception {
        isPlaying = true;
        startUpdatePosition();
        if (mp != null) {
            if (!mp.isPlaying()) {
                mp.start();
            }
        }
    }

    /**
     * Order matters: clear the cached values, stop and reset the player, attach the listeners, set
     * the source, then prepare. Any failure along the way is logged, and nothing further starts.
     */
    private void play(Context context, String path) {
        Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " === >>> play = " + path);
        try {

            clearData();

            stopMediaPlayer();
            // The completion listener is removed here and attached again only in onPrepared, so
            // completion is reported only for a track that actually started.
            mp.setOnCompletionListener(null);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mPlayer) {
                    try {
                        Log.v(PlayingService.this.getClass().getSimpleName(), PlayingService.this.getClass().getSimpleName() + " === >>> onPrepared  path = " + path);
                        if (mPlayer != null) {
                            Log.v(getClass().getSimpleName(), getClass().getSimpleName() + " === >>> onPrepared  not equal null ");

                            // The fragment hears PREPARED before playback starts. Then the flag,
                            // player, tick loop and notification are switched on together.
                            Intent preparedIntent = new Intent(SessionFragment.INTENT_FILTER_PREPARED);
                            context.sendBroadcast(preparedIntent);
                            isPlaying = true;
                            mPlayer.start();
                            startUpdatePosition();
                            updateNotification();
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    try {
                                        onMediaPlayerCompleted();
                                    } catch (Exception e) {
                                        AppUtils.logHandledException(e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });
            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mPlayer) {
                    try {
                        // Seeking to the very end, as Next does near the end of the track, counts
                        // as completion. Any other finished seek restarts playback, which seekTo
                        // paused, unless the user had paused it.
                        if (mPlayer.getCurrentPosition() >= mPlayer.getDuration()) {
                            onMediaPlayerCompleted();
                        } else if (isPlaying) {
                            mPlayer.start();
                        }
                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                }
            });

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mPlayer, int what, int extra) {
                    try {
                        Log.v(PlayingService.this.getClass().getSimpleName(), PlayingService.this.getClass().getSimpleName() + " === >>> onError ");

                        // Returning true marks the error handled, so the completion listener is
                        // not called.
                        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                            // The raw error codes travel as the "what" and "extra" extras. Error
                            // codes other than these two are not reset or reported.
                            Intent errorIntent = new Intent(SessionFragment.INTENT_FILTER_ERROR);
                            errorIntent.putExtra("what", what);
                            errorIntent.putExtra("extra", extra);
                            context.sendBroadcast(errorIntent);

                            isPlaying = false;

                            if (mPlayer != null) {
                                mPlayer.reset();
                            }
                        }

                    } catch (Exception e) {
                        AppUtils.logHandledException(e);
                    }
                    return true;
                }
            });

            mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Only stored here; the next progress tick delivers it.
                    bufferPercent = percent;
                }
            });

            mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
                    Log.d(PlayingService.this.getClass().getSimpleName(), PlayingService.this.getClass().getSimpleName() + " ---->>>> onInfo:arg1 = " + arg1 + ", arg2 = " + arg2);
                    Log.d(PlayingService.this.getClass().getSimpleName(), PlayingService.this.getClass().getSimpleName() + " ---->>>> onInfo:Current Position = " + mp.getCurrentPosition() + ", Duration = " + mp.getDuration());
                    // Returning false marks the info event as not handled; this listener only
                    // logs.
                    return false;
                }

            });

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mp.setDataSource(context, Uri.parse(path));

            // Paths starting with "http" prepare asynchronously, so network loading does not block
            // this thread. Other paths prepare synchronously. Neither branch starts playback here;
            // start is called from onPrepared.
            if (path.startsWith("http")) {
                mp.prepareAsync();
            } else {
                mp.prepare();
            }
        } catch (Exception e) {
            AppUtils.logHandledException(e);
        }
    }

    /**
     * Sends the full duration with the completion broadcast, then stopSelf leads to onDestroy,
     * which releases the player and the notification.
     */
    private void onMediaPlayerCompleted() throws Exception {
        Intent completionIntent = new Intent(SessionFragment.INTENT_FILTER_COMPLETION);
        if (mp != null) {
            completionIntent.putExtra(SessionFragment.INTENT_EXTRA_DURATION, mp.getDuration());
        }
        sendBroadcast(completionIntent);
        stopSelf();
    }

    /**
     * Example: at 30000 ms of 120000 the seek goes to 40000. At 115000 ms the sum 125000 is past
     * the end, so it seeks to 120000 exactly, and onSeekComplete then treats the track as
     * completed.
     */
    private void handleNextAction() throws Exception {
        if (mp != null) {
            int duration = mp.getDuration();
            int currentPosition = mp.getCurrentPosition();
            currentPosition = currentPosition + TIME_STEP;
            Log.d(getClass().getSimpleName(),getClass().getSimpleName()+": Current Position = "+mp.getCurrentPosition());
            Log.d(getClass().getSimpleName(),getClass().getSimpleName()+": newPosition = "+currentPosition);
            Log.d(getClass().getSimpleName(),getClass().getSimpleName()+": duration = "+duration);
            if (currentPosition < (duration)) {
                if (mp != null) {
                    mp.seekTo(currentPosition);
                }
            } else {
                if (mp != null) {
                    mp.seekTo(duration);
                }
            }
            // Sends an update at once instead of waiting up to a second for the next tick.
            calculateServiceData();
        }
    }

    /**
     * Example: from 25000 ms it seeks to 15000. From 8000 or exactly 10000 ms the difference is
     * not above zero, so it seeks to 0.
     */
    private void handlePreviousAction() throws Exception {
        int currentPosition = mp.getCurrentPosition();
        if (currentPosition - TIME_STEP > 0) {
            if (mp != null) {
                mp.seekTo(currentPosition - TIME_STEP);
            }
        } else {
            if (mp != null) {
                mp.seekTo(0);
            }
        }
        calculateServiceData();
    }

    /**
     * Matches running services by class name. From Android O, getRunningServices lists only the
     * caller's own services, which still covers this one.
     */
    public static boolean isServiceRunning(Context context) throws Exception {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The notification reflects isPlaying, so callers change the flag before calling this.
     */
    private void updateNotification() throws Exception {
        PlayServiceNotificationManager.getInstance(this).createMediaNotification(isPlaying);
    }

    private void stopNotification() throws Exception {
        PlayServiceNotificationManager.getInstance(this).cancelMediaNotification();
    }

    /**
     * Maps 0 to 100 percent onto milliseconds. Example: 25 of 200000 gives 0.25 * 200000 = 50000,
     * and 100 gives the full duration.
     */
    private int progressToTimer(int progress, int totalDuration) throws Exception {
        return (int) ((progress / 100.0F) * totalDuration);
    }
}
