package com.mivorio.tiyarty09.dev786971.app893457;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets (under the playlist's folder),
 * local files, and remote URLs as streams. Bound with the START action for its state, started with
 * PLAY, PAUSE, STOP, PREV and NEXT. Every change is told by local broadcast; while a track plays
 * the service is in the foreground with a notification.
 */
public class AudioService extends Service {

    public enum PlaybackState {Playing, Preparing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.tiyarty09.dev786971.app893457.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = R.id.audio_service_notification;

    /** The running service, for the playlist manager's notifications (made on its worker thread). **/
    private static volatile AudioService instance;

    /** Position (ms) the next prepared track starts at; used once. **/
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds; null when none is loaded. **/
    private AudioItem currentItem;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    private int playerType;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null)
                playTrack(playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null)
                playTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the next PLAY, PREV and NEXT work on; a track already loaded plays on. **/
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    /** Whether a seek while paused or stopped also starts playback. **/
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Moves the loaded track to ms (POSITION_CHANGED follows when the seek is done). Without a
     * prepared track, ms becomes the start position of the next one.
     */
    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            if (state == PlaybackState.Paused && autoStart)
                resume();
            return;
        }
        startPosition = ms;
        broadcastPosition(ms);
        if (player == null && autoStart)
            play(-1);
    }

    /** Position of the loaded track in ms, -1 when none is prepared. **/
    public int getPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /** Duration of the loaded track in ms, -1 when none is prepared. **/
    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    /** Playing or about to (preparing). **/
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Whether the service takes a new track at once: it holds no paused one. **/
    public boolean isActive() {
        return state != PlaybackState.Paused;
    }

    /** Whether the loaded track is played from a remote URL. **/
    public boolean isStreaming() {
        return player != null && currentItem != null && currentItem.isRemote();
    }

    public boolean isPlaylistLoaded() {
        return playlist != null && playlist.size() > 0;
    }

    /** Title of the current track (its file name when it has none), "" without one. **/
    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null)
            return "";
        if (!TextUtils.isEmpty(item.title))
            return item.title;
        String uri = item.uri != null ? item.uri : "";
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** The track the player holds, else the playlist's current track (null without one). **/
    public AudioItem getCurrentItem() {
        if (currentItem != null)
            return currentItem;
        return playlist != null ? playlist.currentTrack() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The playlist manager loaded playlist; a service playing the same playlist moves onto it. **/
    public static void notifyPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.follow(playlist);
            }
        });
    }

    /** As notifyPlaylistLoaded, for the playlist that the manager expanded. **/
    public static void notifyPlaylistExpanded(final Playlist playlist) {
        notifyPlaylistLoaded(playlist);
    }

    /** Moves a playing or paused service onto p, a newer copy of its playlist (same id). **/
    private void follow(Playlist p) {
        if (p == null || playlist == null || p == playlist || state == PlaybackState.Stopped
                || !TextUtils.equals(p.playlistId, playlist.playlistId))
            return;
        AudioItem current = getCurrentItem();
        for (int i = 0; i < p.size(); ++i) {
            if (AudioItem.sameTrack(p.trackAt(i), current)) {
                p.setIndex(i);
                break;
            }
        }
        p.playMode = playlist.playMode;
        p.repeatMode = playlist.repeatMode;
        setPlaylist(p);
    }

    /**
     * PLAY: resumes the paused track when index names it (or is -1), keeps a track that is
     * already playing, and otherwise plays index (-1: the current or first track).
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (index == -1)
            index = playlist.currentIndex();
        if (index == -1)
            index = playlist.isValidIndex(playlist.startIndex) ? playlist.startIndex : 0;
        if (player != null && AudioItem.sameTrack(currentItem, playlist.trackAt(index))) {
            playlist.setIndex(index);
            if (state == PlaybackState.Paused)
                resume();
            return;
        }
        playTrack(index);
    }

    /** Loads track index of the playlist into a new player and prepares it; -1 stops. **/
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.trackAt(index) : null;
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        playlist.setIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnSeekCompleteListener(seekCompleteListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isRemote()) {
                player.setDataSource(item.uri);
            } else if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(AudioItem.normalizeUri(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        setState(PlaybackState.Preparing);
        Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcaster.sendBroadcast(intent);
        intent = broadcastIntent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing)
            player.pause();
        else if (state != PlaybackState.Preparing)
            return;
        // A track still preparing stays paused once prepared.
        setState(PlaybackState.Paused);
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops on a track that can't be played, then tells why (after Stopped, which blanks the title). **/
    private void fail(AudioItem item) {
        String title = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        stop();
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, title));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        if (newState == PlaybackState.Stopped)
            stopForeground(true);
        else if (newState == PlaybackState.Paused)
            stopForeground(false);
        else
            startForeground(NOTIFICATION_ID, buildNotification());
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition(int ms) {
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The ongoing notification of the current track; a tap opens the app's launcher screen. **/
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player)
                return;
            prepared = true;
            if (startPosition > 0)
                mp.seekTo(startPosition);
            startPosition = 0;
            // PAUSE while preparing keeps the track paused.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    /** Moves on by the repeat and play modes: the same track, the next (wrapping) or stop. **/
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player)
                return;
            int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
            playTrack(next);
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp == player)
                broadcastPosition(mp.getCurrentPosition());
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player && currentItem != null)
                fail(currentItem);
            return true;
        }
    };
}
