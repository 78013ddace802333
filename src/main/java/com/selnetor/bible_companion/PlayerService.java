/*
 * Runs audio playback as a bound and started Android service that keeps one MediaPlayer, one
 * MediaSession and one notification (id 1) in step. Requests arrive as app-local broadcasts (play
 * with source, title and subtitle, pause, stop) or as notification buttons, whose pending intents
 * restart the service and pass through onStartCommand, handleIntent and the session's transport
 * controls into its callback. A play request sets playWhenReady and prepares the source
 * asynchronously, and onPrepared then calls play, which starts audio only if playWhenReady still
 * holds. pause and resume swap the notification's button and move the service out of and into the
 * foreground, and phone calls, unplugged headphones and audio focus changes use the same paths.
 * Playback events go to the listener given to setPlaybackListener.
 */
package com.selnetor.bible_companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import d.a.c.a.k;

import fr.selnetor.bc.R;

import java.io.IOException;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Created lazily by prepareSource and reused for every later source, so it stays null until
     * the first play broadcast; every method checks it before use.
     */
    public MediaPlayer mediaPlayer;
    /**
     * May stay null, so every call through it is guarded.
     */
    private k playbackListener;
    /**
     * Whether the user wants audio: the play broadcast and session onPlay set it, and the pause
     * and stop broadcasts and onPause clear it. play() and a regained audio focus start audio only
     * while it holds, so a pause that arrives during asynchronous preparation stops onPrepared
     * from starting playback.
     */
    private boolean playWhenReady = false;
    /**
     * Marks a pause caused by a ringing or off-hook call, so that when the call goes idle only
     * that pause is undone.
     */
    private boolean pausedByCall = false;
    private final IBinder binder = new LocalBinder();
    private AudioManager audioManager;
    private MediaSessionManager sessionManager;
    private MediaSession mediaSession;
    private MediaController.TransportControls transportControls;
    /**
     * Notification text shown until a play broadcast supplies its own.
     */
    private String title = "Guide Biblique";
    private String subtitle = "";

    /**
     * False from the start of prepareSource until onPrepared; resume() refuses to start a player
     * that is not yet prepared.
     */
    private boolean prepared = false;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;


    /**
     * Builds the notification but does not post it; callers post it with notify(1) or
     * startForeground(1). PLAYING adds a pause button and PAUSED adds a play button. It needs
     * mediaSession to be set by initMediaSession for the style's session token.
     */
    private Notification buildNotification(PlaybackState playbackStatus) {
        Notification.Builder builder;
        Notification notification;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once and is found by its id on later calls. Sound is
            // off, so the frequent updates on each state change stay silent.
            NotificationChannel androidChannel = manager.getNotificationChannel("bc_channel_ru");
            if(androidChannel == null) {
                androidChannel = new NotificationChannel("bc_channel_ru",
                    "BC channel manager", NotificationManager.IMPORTANCE_DEFAULT);
                androidChannel.setSound(null, null);
                androidChannel.setShowBadge(false);
                manager.createNotificationChannel(androidChannel);
            }


            builder = new Notification.Builder(this, "bc_channel_ru");
        } else {
            builder = new Notification.Builder(this);
        }

        // Tapping the notification body opens MainActivity; newer Android versions require an
        // explicit mutability flag on every PendingIntent.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setSmallIcon(R.drawable.ic_bible)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.mipmap.ic_launcher))
                .setContentIntent(contentIntent);

        Notification.Action notificationAction = null;

        if (playbackStatus == PlaybackState.PLAYING) {
            notificationAction = new Notification.Action(android.R.drawable.ic_media_pause, "Pause",
                    createActionIntent(1));
        } else if (playbackStatus == PlaybackState.PAUSED) {
            notificationAction = new Notification.Action(android.R.drawable.ic_media_play, "Play",
                    createActionIntent(0));
        }

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();

        // Only one action is ever added, so compact-view index 0 is always that play or pause
        // button.
        builder.addAction(notificationAction)
                .setStyle(mediaStyle.setMediaSession(mediaSession.getSessionToken()).
                        setShowActionsInCompactView(0));

        notification = builder.build();
        notification.flags |= 0x24000010;

        return notification;
    }


    /**
     * Maps 0 to 3 to this service's play, pause, next and previous actions, and any other value
     * returns null. The request code is the action number, so each button gets its own
     * PendingIntent instead of replacing another.
     */
    private PendingIntent createActionIntent(int action) {
        Intent intent = new Intent(this, PlayerService.class);
        switch (action) {
            case 0:
                // Play
                intent.setAction("fr.selnetor.bc.audioplayer.ACTION_PLAY");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);
            case 1:
                // Pause
                intent.setAction("fr.selnetor.bc.audioplayer.ACTION_PAUSE");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);
            case 2:
                // Next track
                intent.setAction("fr.selnetor.bc.audioplayer.ACTION_NEXT");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);
            case 3:
                // Previous track
                intent.setAction("fr.selnetor.bc.audioplayer.ACTION_PREVIOUS");
                return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_IMMUTABLE);
            default:
                break;
        }
        return null;
    }

    /**
     * A start without an action is ignored. Otherwise the action is matched without regard to case
     * and routed through the session's own transport controls, so it ends up in the callback set
     * in initMediaSession.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();

        if (action.equalsIgnoreCase("fr.selnetor.bc.audioplayer.ACTION_PLAY")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("fr.selnetor.bc.audioplayer.ACTION_PAUSE")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("fr.selnetor.bc.audioplayer.ACTION_NEXT")) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase("fr.selnetor.bc.audioplayer.ACTION_PREVIOUS")) {
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase("fr.selnetor.bc.audioplayer.ACTION_STOP")) {
            transportControls.stop();
        }
    }

    /**
     * Gets a source ready for playback; the result arrives later in onPrepared or onError.
     * prepared is cleared first so that resume cannot start a player in the middle of preparation.
     */
    private void prepareSource(String source) {
        prepared = false;
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        //Set up MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        //Reset so that the MediaPlayer is not pointing to another data source
        mediaPlayer.reset();
        // MediaPlayer keeps a partial wake lock while it plays, so audio continues with the screen
        // off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // From Android P the player gets media attributes; older versions fall back to the legacy
        // music stream.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            //build the audio attributes
            AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();

            mediaPlayer.setAudioAttributes(mPlaybackAttributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // If the source cannot be set, the service stops itself and skips prepareAsync, so
        // prepared stays false.
        try {
            mediaPlayer.setDataSource(source);
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
            return;
        }

        mediaPlayer.prepareAsync();
    }

    private void logMessage(String message) {
        Log.d("PlayerService", message);
    }

    /**
     * Example: playback is running and a call rings, so it pauses and sets pausedByCall. Going
     * off-hook finds nothing playing and does nothing. When the call goes idle, playback resumes.
     * If the user had paused before the call, the flag stays false and nothing resumes.
     */
    private void registerPhoneStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener =
                new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        switch (state) {
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                            case TelephonyManager.CALL_STATE_RINGING:
                                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                                    pause();
                                    pausedByCall = true;
                                }
                                break;
                            case TelephonyManager.CALL_STATE_IDLE:
                                if (null != mediaPlayer && pausedByCall) {
                                    pausedByCall = false;
                                    resume();
                                }
                                break;

                            default:
                        }
                    }
                };
        // onDestroy removes this listener again with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * A non-null sessionManager means a session already exists. onUnbind clears it, so the next
     * onStartCommand builds a fresh session. transportControls come from the session's own
     * controller, so calls made from handleIntent loop back into the callback below.
     */
    private void initMediaSession() throws RemoteException {
        if (null != sessionManager)
            return;

        sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

        mediaSession = new MediaSession(getApplicationContext(), "AudioPlayer");
        transportControls = mediaSession.getController().getTransportControls();

        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                super.onPause();

                // playWhenReady is cleared first, so a later regain of audio focus does not
                // restart playback.
                playWhenReady = false;
                pause();
            }

            @Override
            public void onPlay() {
                super.onPlay();

                // resume() does nothing unless the player is prepared, but the playing
                // notification is posted and the service enters the foreground either way.
                playWhenReady = true;
                resume();

                Notification notification = buildNotification(PlaybackState.PLAYING);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, notification);
                startForeground(1, notification);
            }

            @Override
            public void onStop() {
                // The player is released later, in onDestroy.
                super.onStop();

                cancelNotification();
                stopSelf();
            }
        });
    }

    /**
     * Fires when audio output becomes noisy, for example when headphones are unplugged; pause()
     * posts the paused notification itself.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
            buildNotification(PlaybackState.PAUSED);
        }
    };

    private void registerNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    /**
     * Expects the extras source, title and subtitle. Preparation runs asynchronously, so the new
     * title and subtitle are already set when the notification is built right away, and that
     * notification shows PLAYING before any audio starts.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playWhenReady = true;
            prepareSource(intent.getStringExtra("source"));
            title = intent.getStringExtra("title");
            subtitle = intent.getStringExtra("subtitle");
            startForeground(1, buildNotification(PlaybackState.PLAYING));
        }
    };

    /**
     * From Android 13 an app receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
     * limits it to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    private void registerPlayReceiver() {
        IntentFilter intentFilter = new IntentFilter("fr.selnetor.bc.play");
        registerAppReceiver(playReceiver, intentFilter);
    }

    /**
     * Clearing playWhenReady also stops a preparation that is still in progress from starting
     * playback in onPrepared.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playWhenReady = false;
            logMessage("Pause received");
            logMessage(intent.getAction());
            pause();
        }
    };

    private void registerPauseReceiver() {
        IntentFilter intentFilter = new IntentFilter("fr.selnetor.bc.pause");
        registerAppReceiver(pauseReceiver, intentFilter);
    }

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playWhenReady = false;
            logMessage("Stop received");
            logMessage(intent.getAction());
            stopPlayback();
        }
    };

    private void registerStopReceiver() {
        IntentFilter intentFilter = new IntentFilter("fr.selnetor.bc.stop");
        registerAppReceiver(stopReceiver, intentFilter);
    }

    /**
     * Returns false when focus was never requested, because audioManager is then still null.
     */
    private boolean abandonAudioFocus() {
        return null != audioManager && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Uses the stream-based focus API and asks for long-term focus. Later focus changes arrive in
     * onAudioFocusChange.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The player is stopped but kept, and the next play broadcast resets it through prepareSource.
     * stopForeground(true) also removes the notification.
     */
    private void stopPlayback() {
        if (null == mediaPlayer)
            return;

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();

        stopForeground(true);
    }
    
    /**
     * Does nothing unless audio is playing. stopForeground(false) leaves the service's foreground
     * state but keeps the paused notification, so the user can resume from it.
     */
    public void pause() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            Notification notification = buildNotification(PlaybackState.PAUSED);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
            stopForeground(false);
            if (null != playbackListener) {
                playbackListener.a("audio.onPause", true);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("MediaPlayer Info", "Audio complete");
        if(null != playbackListener) {
            playbackListener.a("audio.onComplete", true);
        }
        Notification notification = buildNotification(PlaybackState.PAUSED);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        if (mediaPlayer.getCurrentPosition() != 0) {
            mediaPlayer.seekTo(0);
        }
        Intent intent = new Intent();
        intent.setAction("ru.selnetor.bc.complete");
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerPhoneStateListener();
        registerNoisyReceiver();
        registerPlayReceiver();
        registerPauseReceiver();
        registerStopReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mediaPlayer) {
            stopPlayback();
            mediaPlayer.release();
        }
        abandonAudioFocus();
        if (null != phoneStateListener)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        cancelNotification();
        //Disable the Broadcast Receivers
        unregisterReceiver(becomingNoisyReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(stopReceiver);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        play();
    }

    /**
     * Starts audio only when nothing is playing and playWhenReady is set. It reports the duration
     * in milliseconds under "playerDuration", enters the foreground with a pause button, then
     * reports "audio.onPlay".
     */
    public void play() {
        if (null == mediaPlayer || mediaPlayer.isPlaying()
                || !playWhenReady) {
            return;
        }


        mediaPlayer.start();
        logMessage(Integer.toString(mediaPlayer.getDuration()));
        if(null != playbackListener) {
            playbackListener.a("playerDuration", mediaPlayer.getDuration());
        }

        startForeground(1, buildNotification(PlaybackState.PLAYING));
        if(null != playbackListener) {
            playbackListener.a("audio.onPlay", true);
        }
    }

    /**
     * Called by a bound client through LocalBinder; passing null stops the reports.
     */
    public void setPlaybackListener(k listener) {
        playbackListener = listener;
    }

    /**
     * Unlike play(), this checks prepared rather than playWhenReady. Session onPlay and the end of
     * a call use it, and it reports "audio.onResume".
     */
    public void resume() {
        if (null == mediaPlayer || !prepared
                || mediaPlayer.isPlaying()) {
            return;
        }

        mediaPlayer.start();
        if(null != playbackListener) {
            playbackListener.a("audio.onResume", true);
        }
        startForeground(1, buildNotification(PlaybackState.PLAYING));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback

                if (mediaPlayer == null)
                    return;
                // Restores full volume after ducking. Example: a duck sets 0.1 while audio plays,
                // and this gain sets it back to 1.0, then returns because audio is still playing.
                mediaPlayer.setVolume(1.0f, 1.0f);
                if (mediaPlayer.isPlaying() || !playWhenReady)
                    return;
                // Starts the player directly rather than through play() or resume(), so the
                // listener gets no report.
                mediaPlayer.start();
                Notification notification = buildNotification(PlaybackState.PLAYING);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, notification);
                startForeground(1, notification);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                    // pause() also reports "audio.onPause". playWhenReady stays set, so a later
                    // AUDIOFOCUS_GAIN restarts playback.
                    pause();
                    notification = buildNotification(PlaybackState.PAUSED);
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1, notification);
                    stopForeground(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (null == mediaPlayer)
                    return;
                if (mediaPlayer.isPlaying()) {
                    // Pauses the player directly rather than through pause(), so the listener gets
                    // no report. playWhenReady is kept, so regaining focus restarts playback.
                    mediaPlayer.pause();
                    notification = buildNotification(PlaybackState.PAUSED);
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1, notification);
                    stopForeground(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (null != mediaPlayer && mediaPlayer.isPlaying())
                    mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * Gives clients bound in the same process the service instance itself, so they can call play,
     * pause and setPlaybackListener.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Request audio focus
        if (!requestAudioFocus()) {
            //Could not gain focus
            stopSelf();
        }

        if (null == sessionManager) {
            try {
                initMediaSession();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        handleIntent(intent);
        // If the system kills the service, it recreates it and calls this again with a null
        // intent, which handleIntent ignores.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mediaSession.release();
        sessionManager = null;
        cancelNotification();
        return super.onUnbind(intent);
    }
}
