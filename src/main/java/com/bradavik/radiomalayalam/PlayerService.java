/*
 * Runs as a foreground service that streams one radio link through an ExoPlayer instance and holds
 * audio focus while playing. Each onStartCommand posts a low-importance notification that opens
 * MainActivity. It then either shuts down, when a stop_flag extra is present, or reads the
 * station's link, name, description and image from the extras and builds a new player. Focus
 * changes mute or restore the volume instead of pausing. releasePlayer stops and frees the player,
 * gives up focus and stops the service; it runs on destroy and on task removal. Bound clients
 * reach the service through LocalBinder.
 */
package com.bradavik.radiomalayalam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Null until startPlayer runs and again after releasePlayer. The focus handler catches the
     * exception a null player throws.
     */
    private SimpleExoPlayer player;

    private PlayerNotificationManager playerNotificationManager;

    private final IBinder mBinder = new LocalBinder();
    private String radio_link;
    private String radio_name;
    private String radio_description;
    private String radio_image;
    /**
     * Volume read just after the player is built. It is written back when focus returns.
     */
    float curVolume = 0;
    Boolean stop_service = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system may restart the service with a null intent, which carries
        // no extras.
        String input = intent != null ? intent.getStringExtra("inputExtra") : null;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, "com.bradavik.radiomalayalam")
                .setContentTitle(getString(R.string.playing)+" "+getString(R.string.app_name))
                .setContentText(getString(R.string.notification_play_desc)+" "+getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .build();
        // The service goes to the foreground with notification id 1 before either branch below, so
        // even the stop path posts the notification first.
        startForeground(1, notification);

        Bundle extras = intent != null ? intent.getExtras() : null;

        LocalStore localStore = new LocalStore(getApplicationContext());
        stop_service = !(localStore.getPlayBackground());

        // A stop_flag extra with any non-null value ends the service. onTaskRemoved calls
        // releasePlayer, which frees the player and gives up focus.
        if(extras != null && extras.get("stop_flag") != null){
            stopSelf();
            stopService(intent);
            onTaskRemoved(intent);
        }
        else if (extras != null) {
            // Extras are cast to String. A missing radio_link passes null to Uri.parse in
            // startPlayer.
            radio_link = (String) extras.get("radio_link");
            radio_name = (String) extras.get("radio_name");
            radio_description = (String) extras.get("radio_description");
            radio_image = (String) extras.get("radio_image");

            // Each start with extras builds a new player; startPlayer releases any earlier one.
            startPlayer();
        }
        // After a sticky restart with a null intent, neither branch runs, so no player exists
        // until a start that carries extras.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        releasePlayer();
    }

    /**
     * A second call finds player null and only calls stopSelf again.
     */
    private void releasePlayer () {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            // gives back the focus that startPlayer asked for
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }
        stopSelf();
    }

    private void startPlayer(){

        Uri uri = Uri.parse(radio_link);

        // release the earlier player, which would otherwise keep playing beside the new one
        if (player != null) {
            player.release();
        }
        //create player
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        // The user agent for stream requests is built from the app name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        // Playback begins as soon as the prepared source has buffered enough.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        curVolume = player.getVolume();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch(focusChange)
        {
            // Both gaining focus and a loss that allows ducking restore the full saved volume, so
            // during ducking the stream keeps playing at that volume.
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // restore the volume
                try {
                    player.setVolume(curVolume);
                } catch (Exception e) {
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // mute while focus is lost, keep playing
                try {
                    player.setVolume(0);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /** method for clients */
    public SimpleExoPlayer getplayerInstance() {
        if(player == null)
            startPlayer();
        return player;
    }

    /**
     * Hands bound clients in the same process the running service object itself.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Channels exist only from Android O on. The id here must match the one passed to the
     * notification builder in onStartCommand.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "com.bradavik.radiomalayalam",
                    getString(R.string.playing)+" "+getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
