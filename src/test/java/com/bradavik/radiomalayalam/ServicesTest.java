package com.bradavik.radiomalayalam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServicesTest extends AppHarness {

    @Test
    public void playerServicePlaysTheStreamInTheForegroundAndStopsOnTheStopFlag() {
        Intent play = new Intent(app, PlayerService.class).putExtra("radio_link", server.url() + "stream/1");
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        PlayerService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Playing Radio Malayalam", notification.extras.getString(Notification.EXTRA_TITLE));

        SimpleExoPlayer player = service.getplayerInstance();
        waitUntil(() -> player.getBufferedPosition() > 0);
        assertTrue(player.getPlayWhenReady());
        // The tone is two seconds long, so by now it may be buffering, playing or played through.
        assertNull(player.getPlayerError());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(0f, player.getVolume(), 0f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0f);

        // A second station replaces the first player instead of playing beside it.
        controller.withIntent(new Intent(app, PlayerService.class).putExtra("radio_link", server.url() + "stream/2")).startCommand(0, 2);
        SimpleExoPlayer second = service.getplayerInstance();
        assertNotSame(player, second);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());

        controller.withIntent(new Intent(app, PlayerService.class).putExtra("stop_flag", 1)).startCommand(0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Player.STATE_IDLE, second.getPlaybackState());

        // A sticky restart by the system brings no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 4));
    }

    @Test
    public void pushTokenIsStoredAndAMessageBecomesANotificationOpeningTheApp() {
        FirebaseMService service = Robolectric.buildService(FirebaseMService.class).create().get();
        service.onNewToken("push-token-1");
        assertEquals("push-token-1", store.getFCMToken());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle dataOnly = new Bundle();
        dataOnly.putString("station", "5");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertNull(shadowOf(manager).getNotification(0));

        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New stations");
        data.putString("gcm.n.body", "Three Tamil stations were added");
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(getMainLooper()).idle();
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New stations", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three Tamil stations were added", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
