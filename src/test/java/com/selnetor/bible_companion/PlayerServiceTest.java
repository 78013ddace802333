/*
 * Drives PlayerService through the path the app uses. Setup creates the service, registers its
 * binder to answer MainActivity's bindService, launches MainActivity and feeds the Intent it
 * started into onStartCommand. Each test then plays a registered source by broadcast and acts on
 * the service from one side: broadcasts, notification actions, phone state, audio focus or the
 * bound binder. Results are read from the shadow media player, the notification with id 1 and the
 * lines logged under the PlaybackListener tag. Every step goes through helpers that idle the main
 * looper before asserting.
 */
package com.selnetor.bible_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the player, from MainActivity's start; the test does the OS's part that Robolectric leaves out. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * There are two sources, a remote one and a local path. Setup gives them durations of 60,000
     * and 90,000 ms, which the listener hears as playerDuration 60000 or 90000.
     */
    private static final String GENESIS = "https://audio.example/genese-1.mp3";
    private static final String PSALMS = "/sdcard/bible/psaume-23.mp3";

    private Application app;
    private ServiceController<PlayerService> serviceController;
    private PlayerService service;
    private IBinder binder;
    private Intent startedIntent;
    private ActivityController<MainActivity> activity;

    @Before
    public void launchMainActivity() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GENESIS), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PSALMS), new ShadowMediaPlayer.MediaInfo(90_000, 0));

        // The service is built and its binder taken before MainActivity exists, so the bindService
        // in onCreate is answered with this same instance's binder.
        serviceController = Robolectric.buildService(PlayerService.class).create();
        service = serviceController.get();
        binder = service.onBind(new Intent(app, PlayerService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);

        // setup() runs onCreate, whose startService is only recorded by the shadow app. The
        // recorded Intent is taken and delivered to the controlled service by hand.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        startedIntent = shadowOf(app).getNextStartedService();
        startCommand(startedIntent);
    }

    @Test
    public void launchStartsAndBindsServiceWhoseNotificationOpensMainActivity() {
        assertEquals(PlayerService.class.getName(), startedIntent.getComponent().getClassName());
        // One connection shows MainActivity bound exactly once, and the onPlay line after play
        // proves that the listener it handed over reached the service.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        play(GENESIS, "Genèse", "Chapitre 1");

        assertTrue(told().contains("audio.onPlay true"));
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(shadowOf(notification().contentIntent).isImmutable());
    }

    @Test
    public void playBroadcastPlaysSourceInForeground() {
        play(GENESIS, "Genèse", "Chapitre 1");

        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(GENESIS), shadowOf(player()).getDataSource());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Genèse", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Chapitre 1", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", foreground.actions[0].title);
        assertEquals(fr.selnetor.bc.R.drawable.ic_bible, foreground.getSmallIcon().getResId());
        assertNotNull(foreground.getLargeIcon());
        // The exact list shows the duration is told before onPlay and that nothing else is told on
        // a first play.
        assertEquals(Arrays.asList("playerDuration 60000", "audio.onPlay true"), told());
    }

    @Test
    public void secondPlayReplacesTheFirstSource() {
        play(GENESIS, "Genèse", "Chapitre 1");
        play(PSALMS, "Psaumes", "Psaume 23");

        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(PSALMS), shadowOf(player()).getDataSource());
        assertEquals("Psaumes", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The index is 2 because the first play told two lines (0 and 1), so the second play's
        // duration comes next.
        assertEquals("playerDuration 90000", told().get(2));
    }

    @Test
    public void unreadableSourceStopsTheService() {
        String missing = "/sdcard/bible/absent.mp3";
        // The shadow player throws this IOException when the missing source is set, so the service
        // never prepares it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("cannot read"));

        play(missing, "Exode", "Chapitre 3");

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(player().isPlaying());
        // Neither a duration nor onPlay is told for a source that failed.
        assertTrue(told().isEmpty());
    }

    @Test
    public void pauseBroadcastPausesAndOffersPlay() {
        play(GENESIS, "Genèse", "Chapitre 1");

        send(new Intent("fr.selnetor.bc.pause"));

        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        assertEquals("Play", notification().actions[0].title);
        assertEquals("audio.onPause true", last(told()));
    }

    @Test
    public void pauseBroadcastBeforeAnythingPlaysDoesNothing() {
        send(new Intent("fr.selnetor.bc.pause"));

        // No player exists before the first play, so the pause has nothing to act on and no
        // notification is posted.
        assertNull(service.mediaPlayer);
        assertNull(notification());
        assertTrue(told().isEmpty());
    }

    @Test
    public void stopBroadcastStopsPlaybackAndForeground() {
        play(GENESIS, "Genèse", "Chapitre 1");

        send(new Intent("fr.selnetor.bc.stop"));

        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The foreground notification is also removed, not only detached from the service.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void notificationActionsGoThroughTheMediaSession() {
        play(GENESIS, "Genèse", "Chapitre 1");
        MediaSession.Callback callback = sessionCallback();

        // Each step delivers the action's Intent to onStartCommand and then calls the session
        // callback, in the order a tap on the notification button and the session's transport
        // controls would cause.
        startCommand(actionIntent(notification().actions[0].actionIntent, "fr.selnetor.bc.audioplayer.ACTION_PAUSE"));
        callback.onPause();
        assertFalse(player().isPlaying());
        assertEquals("Play", notification().actions[0].title);

        startCommand(actionIntent(notification().actions[0].actionIntent, "fr.selnetor.bc.audioplayer.ACTION_PLAY"));
        callback.onPlay();
        assertTrue(player().isPlaying());
        assertEquals("Pause", notification().actions[0].title);
        assertEquals("audio.onResume true", last(told()));

        startCommand(new Intent(app, PlayerService.class).setAction("fr.selnetor.bc.audioplayer.ACTION_STOP"));
        callback.onStop();
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endOfTrackRewindsAndTellsTheApp() {
        play(GENESIS, "Genèse", "Chapitre 1");

        // The shadow player finishes a 60,000 ms track once that much main-looper time passes
        // while playing, so 61 s reaches completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals("audio.onComplete true", last(told()));
        assertEquals("Play", notification().actions[0].title);
        assertEquals(0, player().getCurrentPosition());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "ru.selnetor.bc.complete".equals(intent.getAction())));
    }

    @Test
    public void phoneCallPausesAndIdleResumes() {
        play(GENESIS, "Genèse", "Chapitre 1");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

        // Setting the call state notifies the service's registered PhoneStateListener. Ringing
        // pauses, idle resumes the paused playback, and off-hook pauses again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player().isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().isPlaying());
        assertEquals("audio.onResume true", last(told()));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(player().isPlaying());
    }

    @Test
    public void audioFocusChangesPauseDuckAndResume() {
        play(GENESIS, "Genèse", "Chapitre 1");
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // Ducking lowers the left volume to 0.1, and a later gain puts it back to 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("ducking ends", 1.0f, shadowOf(player()).getLeftVolume(), 0f);
        // A transient loss pauses and a gain resumes at full volume. A permanent loss pauses and
        // tells onPause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("audio.onPause true", last(told()));

        // After a user pause, a gain must not restart playback, so resuming on gain depends on
        // playback having been wanted.
        send(new Intent("fr.selnetor.bc.pause"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("playback was not wanted", player().isPlaying());
    }

    @Test
    public void unpluggedHeadphonesPause() {
        play(GENESIS, "Genèse", "Chapitre 1");

        // Android sends this broadcast when audio is about to move to the speaker, as when
        // headphones are unplugged.
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        assertFalse(player().isPlaying());
    }

    @Test
    public void boundClientPausesAndResumes() {
        play(GENESIS, "Genèse", "Chapitre 1");
        PlayerService bound = ((PlayerService.LocalBinder) binder).getService();

        bound.pause();
        assertFalse(player().isPlaying());
        bound.resume();
        assertTrue(player().isPlaying());
        // subList(2, 4) skips the duration and onPlay lines from play.
        assertEquals(Arrays.asList("audio.onPause true", "audio.onResume true"), told().subList(2, 4));
    }

    @Test
    public void unbindAndDestroyReleaseEverything() {
        play(GENESIS, "Genèse", "Chapitre 1");
        // The session is kept before unbinding so it can still be inspected after the service lets
        // go of it. A null mCallback is read as released.
        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        AudioManager audio = app.getSystemService(AudioManager.class);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

        activity.destroy();
        // The shadow app only records the unbind from MainActivity.onDestroy, so
        // serviceController.unbind() delivers onUnbind to the service itself.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        serviceController.unbind();
        assertNull("session released", ReflectionHelpers.getField(session, "mCallback"));
        assertNull(notification());

        // A new activity starts the same service instance again, and its start command must build
        // a fresh session.
        Robolectric.buildActivity(MainActivity.class).setup();
        startCommand(shadowOf(app).getNextStartedService());
        assertNotNull("a new session", ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "mediaSession"), "mCallback"));

        // The player is kept in a local so the released player can still be checked after destroy.
        MediaPlayer player = player();
        serviceController.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The service itself is the focus listener, and destroy abandons focus with it.
        assertSame(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
        // LISTEN_NONE means the phone listener was unregistered, and the empty receiver list means
        // every broadcast receiver was unregistered too.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    private void startCommand(Intent intent) {
        // The flags are 0 and the start id is 1. Idling the main looper then runs any work the
        // command posted before the test asserts.
        serviceController.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent broadcast) {
        // Receivers run from the main looper, so idling it delivers the broadcast before the
        // caller asserts.
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String source, String title, String subtitle) {
        // Play is requested by broadcast with the source, title and subtitle as string extras. The
        // title and subtitle show as the notification's title and text.
        send(new Intent("fr.selnetor.bc.play")
                .putExtra("source", source).putExtra("title", title).putExtra("subtitle", subtitle));
    }

    private MediaPlayer player() {
        return service.mediaPlayer;
    }

    private Notification notification() {
        // The service's notification is read by id 1, and null means it is not posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private Intent actionIntent(PendingIntent pending, String action) {
        Intent intent = shadowOf(pending).getSavedIntent();
        // Each notification action must be an immutable PendingIntent aimed at a service and
        // carrying the expected action.
        assertTrue(shadowOf(pending).isServiceIntent());
        assertTrue(shadowOf(pending).isImmutable());
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** The callback that the OS's media session service would call for the transport controls. */
    private MediaSession.Callback sessionCallback() {
        MediaSession session = ReflectionHelpers.getField(service, "mediaSession");
        // The session's mCallback holds a wrapper whose own mCallback is the Callback the service
        // set.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }

    /** What the listener that MainActivity handed the service was told, as its stand-in logs it. */
    private static List<String> told() {
        // Robolectric resets ShadowLog between tests, so each test starts with an empty list.
        // Lines come in the order they were logged.
        return ShadowLog.getLogsForTag("PlaybackListener").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String last(List<String> calls) {
        // This throws on an empty list, so callers use it only after something was told.
        return calls.get(calls.size() - 1);
    }
}
