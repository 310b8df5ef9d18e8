/*
 * Keeps an ordered list of MediaStore audio ids, plus a separate play order over it, and drives
 * one MediaPlayer through them. Commands arrive either as start intents, which onStartCommand
 * routes through handleCommand, or as direct calls through ServiceStub. The entry points are
 * synchronized on the service, so both paths share queue, playOrder, playPos and the track fields
 * under one lock. Every track change goes through changeTrack, which resets the player, reads the
 * row with loadTrack, prepares it and broadcasts. setPlaying is the only place the play flag
 * changes, and it ties the foreground notification and the play-state broadcast to that flag.
 */
package com.valvotia.android.apps.music.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.welmerex.ValvoTia.R;
import logging.Logger;

/**
 * Plays a queue of MediaStore audio ids through MediaPlayer. It is started by the commands of the
 * player widgets, the player screen and the home-screen widget, and bound by MediaServiceBinder,
 * whose PlaybackStatus calls the binder below. Every change is broadcast: metachanged and
 * playstatechanged both carry the track and the play state, because the home-screen widget reads
 * both from either; the mode changes carry the new mode.
 */
public class MediaPlaybackService extends Service {

    /**
     * The actions handleCommand accepts on start intents; any other action is only logged at debug
     * level and does nothing.
     */
    private static final String ACTION_TOGGLE_PAUSE = "com.valvotia.android.apps.music.musicservicecommand.togglepause";
    private static final String ACTION_NEXT = "com.valvotia.android.apps.music.musicservicecommand.next";
    private static final String ACTION_PREVIOUS = "com.valvotia.android.apps.music.musicservicecommand.previous";
    private static final String ACTION_OPEN = "com.valvotia.android.apps.music.service.action.ACTION_OPEN";
    private static final String ACTION_SHUFFLE_AUTO = "com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_AUTO";
    private static final String ACTION_TOGGLE_REPEAT_MODE = "com.valvotia.android.apps.music.service.action.ACTION_TOGGLE_REPEAT_MODE";
    private static final String ACTION_TOGGLE_SHUFFLE_MODE = "com.valvotia.android.apps.music.service.action.ACTION_TOGGLE_SHUFFLE_MODE";
    private static final String ACTION_DUMP_QUEUE = "com.valvotia.android.apps.music.service.action.ACTION_DUMP_QUEUE";
    private static final String ACTION_DUMP_HISTORY = "com.valvotia.android.apps.music.service.action.ACTION_DUMP_HISTORY";
    private static final String ACTION_NOTIFY = "com.valvotia.android.apps.music.service.action.ACTION_NOTIFY";
    /**
     * Boolean extra of ACTION_OPEN; when it is absent or false, the track is only loaded and not
     * started.
     */
    private static final String EXTRA_PLAY_IMMEDIATELY = "com.valvotia.android.apps.music.service.extra.EXTRA_PLAY_IMMEDIATELY";

    /**
     * notifyChange sends these two with all the track extras; the two mode broadcasts below carry
     * only their mode extra, and setPackage limits every broadcast to this app's package.
     */
    private static final String META_CHANGED = "com.valvotia.android.apps.music.metachanged";
    private static final String PLAYSTATE_CHANGED = "com.valvotia.android.apps.music.playstatechanged";
    private static final String ACTION_SHUFFLE_MODE_CHANGED = "com.valvotia.android.apps.music.service.action.ACTION_SHUFFLE_MODE_CHANGED";
    private static final String ACTION_REPEAT_MODE_CHANGED = "com.valvotia.android.apps.music.service.action.ACTION_REPEAT_MODE_CHANGED";
    private static final String EXTRA_TRACK_ALBUM_ID = "com.valvotia.android.apps.music.service.extra.EXTRA_TRACK_ALBUM_ID";
    /**
     * Duration in ms, or 0 when no track is prepared.
     */
    private static final String EXTRA_TRACK_DURATION = "com.valvotia.android.apps.music.service.extra.EXTRA_TRACK_DURATION";
    private static final String EXTRA_SHUFFLE_MODE = "com.valvotia.android.apps.music.service.extra.EXTRA_SHUFFLE_MODE";
    private static final String EXTRA_REPEAT_MODE = "com.valvotia.android.apps.music.service.extra.EXTRA_REPEAT_MODE";

    // The values the shuffle and repeat buttons and the player screen read from the broadcasts.
    private static final int SHUFFLE_NONE = 0;
    private static final int SHUFFLE_NORMAL = 1;
    /**
     * Set only by ACTION_SHUFFLE_AUTO; the shuffle toggle turns it back to SHUFFLE_NONE, just as
     * it does SHUFFLE_NORMAL.
     */
    private static final int SHUFFLE_AUTO = 2;
    private static final int REPEAT_NONE = 0;
    private static final int REPEAT_CURRENT = 1;
    /**
     * With REPEAT_ALL, skipping past either end of the play order wraps to the other end.
     */
    private static final int REPEAT_ALL = 2;

    /**
     * The previous command restarts the track once this much of it has played, and goes to the
     * previous track before that.
     */
    private static final long PREVIOUS_RESTART_MS = 2000;

    /**
     * A single id, so every startForeground call replaces the same notification instead of adding
     * one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * loadTrack reads these by index 0 to 5, so any reordering here needs the same change there.
     */
    private static final String[] TRACK_COLUMNS = {
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA};

    private final IMediaPlaybackService.MediaPlaybackStub binder = new ServiceStub();
    /**
     * Shared by arrangePlayOrder's shuffle and by shuffleAll's pick of a starting track.
     */
    private final Random random = new Random();

    private MediaPlayer player;
    /**
     * True only after prepare succeeds in changeTrack; play, seekTo and the position getters do
     * nothing or return 0 while it is false, because MediaPlayer accepts start and getDuration
     * only once prepared.
     */
    private boolean prepared;
    /**
     * The service's own flag, not the player's state; isPlaying reports it and only setPlaying
     * changes it.
     */
    private boolean playing;

    /** The ids as opened or enqueued. */
    private final List<Long> queue = new ArrayList<>();
    /** The ids in the order they play: the queue, or a shuffled copy of it. */
    private List<Long> playOrder = new ArrayList<>();
    /**
     * An index into playOrder, not into queue; it is -1 when nothing is loaded.
     */
    private int playPos = -1;
    /** The ids opened so far, for ACTION_DUMP_HISTORY. */
    private final List<Long> history = new ArrayList<>();

    private int shuffleMode = SHUFFLE_NONE;
    private int repeatMode = REPEAT_NONE;

    /**
     * loadTrack resets all of these before each read, so after a failed load the ids are -1 and
     * the strings null.
     */
    private long trackId = -1;
    private String trackTitle;
    private String artistName;
    private String albumName;
    private long albumId = -1;
    private long artistId = -1;
    private String dataPath;

    /** The home-screen widget asks for the current state when it is added or restored. */
    private final BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends all four broadcasts, so a new widget learns the track, the play state and both
            // modes at once.
            announceState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // One player for the life of the service; changeTrack reuses it through reset instead of
        // creating new ones.
        player = new MediaPlayer();
        // onTrackCompleted is synchronized, so a completion does not interleave with a binder call
        // or a command.
        player.setOnCompletionListener(mp -> onTrackCompleted());
        // Not exported, so other apps can't deliver ACTION_NOTIFY to this receiver.
        ContextCompat.registerReceiver(this, notifyReceiver, new IntentFilter(ACTION_NOTIFY),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Channels exist only from Android O on; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW makes the ongoing playback notification appear without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's registration; release frees the player, so no method may use it after
        // this.
        unregisterReceiver(notifyReceiver);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The home-screen widget sends its commands as foreground-service starts, which must reach
        // startForeground at once; the notification stays only while playing.
        startForeground(NOTIFICATION_ID, buildNotification());
        handleCommand(intent);
        // The startForeground above runs for every command, so a command that leaves playback
        // stopped drops the foreground state and its notification right away.
        if (!isPlaying()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
        // START_STICKY lets the system restart the service with a null intent, which handleCommand
        // treats as a plain announce.
        return START_STICKY;
    }

    /**
     * Dispatches one start intent by its action; being synchronized, it can't interleave with a
     * binder call.
     */
    private synchronized void handleCommand(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Logger.debug("command: %s", action);
        if (action == null) {
            // MediaServiceBinder starts the service without a command on every bind: the screen
            // that binds learns the current state from the broadcasts.
            announceState();
        } else if (ACTION_TOGGLE_PAUSE.equals(action)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (ACTION_NEXT.equals(action)) {
            skipToNext();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Example: at 3500 ms into a track the command restarts it, and at 1500 ms it moves to
            // the previous track; with nothing prepared the position is 0, so it skips back.
            if (getCurrentPosition() > PREVIOUS_RESTART_MS) {
                seekTo(0);
            } else {
                skipToPrevious();
            }
        } else if (ACTION_OPEN.equals(action)) {
            // findTrackId gives -1 for a null URI, for an unsupported scheme, or for a path with
            // no MediaStore row; in those cases the queue stays as it was.
            long id = findTrackId(intent.getData());
            if (id < 0) {
                Logger.warn("not in MediaStore: %s", intent.getData());
                return;
            }
            // Opening a single file replaces the whole queue with that one id.
            open(new long[] {id}, 0);
            if (intent.getBooleanExtra(EXTRA_PLAY_IMMEDIATELY, false)) {
                play();
            }
        } else if (ACTION_SHUFFLE_AUTO.equals(action)) {
            shuffleAll();
        } else if (ACTION_TOGGLE_REPEAT_MODE.equals(action)) {
            // off, then all, then the current track, then off again
            repeatMode = repeatMode == REPEAT_NONE ? REPEAT_ALL : repeatMode == REPEAT_ALL ? REPEAT_CURRENT : REPEAT_NONE;
            notifyRepeatMode();
        } else if (ACTION_TOGGLE_SHUFFLE_MODE.equals(action)) {
            // Every mode other than none, SHUFFLE_AUTO included, toggles to none.
            shuffleMode = shuffleMode == SHUFFLE_NONE ? SHUFFLE_NORMAL : SHUFFLE_NONE;
            // Rebuilds the order around the first queue index of the current track, leaving the
            // player alone so playback goes on; indexOf gives -1 when nothing is loaded, which
            // keeps playPos at -1 and the order unshuffled.
            arrangePlayOrder(queue.indexOf(trackId));
            notifyShuffleMode();
        } else if (ACTION_DUMP_QUEUE.equals(action)) {
            Logger.info("queue: %s, play order: %s, at %d", queue, playOrder, playPos);
        } else if (ACTION_DUMP_HISTORY.equals(action)) {
            Logger.info("history: %s", history);
        }
    }

    // ---- the queue ----

    /** Replaces the queue; the track at position is loaded, and plays on play(). */
    synchronized void open(long[] list, int position) {
        // The old queue and play order are dropped entirely.
        queue.clear();
        for (long id : list) {
            queue.add(id);
        }
        // An out-of-range position falls back to 0, and an empty list gives -1; for example,
        // open({5,6,7}, 9) starts at index 0, while open({}, 0) leaves no track loaded.
        arrangePlayOrder(list.length == 0 ? -1 : (position >= 0 && position < list.length ? position : 0));
        // Loads the track without starting it: playing becomes false, so a track that was playing
        // stops.
        changeTrack(playPos, false);
    }

    /** Adds the ids at the end of the queue (action 3, the one callers send). */
    synchronized void enqueue(long[] list, int action) {
        // The ids are appended to both lists unshuffled, so with shuffle on they play in the given
        // order after the shuffled ones.
        for (long id : list) {
            queue.add(id);
            playOrder.add(id);
        }
        // When nothing is loaded, the first entry of the order is loaded, without playing.
        if (playPos < 0 && !playOrder.isEmpty()) {
            changeTrack(0, false);
        }
    }

    /**
     * Removes every entry of the id. If the track playing is removed, the one after it takes its
     * place, in the same play state. Returns the number of entries removed.
     */
    synchronized int removeFromQueue(long id) {
        int removed = 0;
        // Walks backwards so that removing an entry doesn't shift the indexes still to be checked.
        for (int i = queue.size() - 1; i >= 0; i--) {
            // queue.get(i) is a Long compared with a long, so it is unboxed and the values are
            // compared.
            if (queue.get(i) == id) {
                queue.remove(i);
                removed++;
            }
        }
        // Taken before the walk, while trackId still names the old track; changeTrack only clears
        // it later.
        boolean current = id == trackId;
        for (int i = playOrder.size() - 1; i >= 0; i--) {
            if (playOrder.get(i) == id) {
                playOrder.remove(i);
                // Removing an entry before playPos shifts playPos down so it keeps naming the same
                // track. Example: order {4,9,4,7} with playPos 2 (id 4), removing 4: index 2 goes
                // without a shift, index 0 goes and playPos becomes 1, which is now id 7 in {9,7}.
                if (i < playPos) {
                    playPos--;
                }
            }
        }
        if (current) {
            // A position past the end wraps to the first entry, and an emptied order unloads; the
            // new track keeps the old play state.
            changeTrack(playOrder.isEmpty() ? -1 : playPos < playOrder.size() ? playPos : 0, playing);
        }
        return removed;
    }

    /**
     * The play order is the queue, or with shuffle on, the queue shuffled with the track at
     * position first.
     */
    private void arrangePlayOrder(int position) {
        // A fresh copy each time, so later edits to playOrder by enqueue or removeFromQueue never
        // reach queue.
        playOrder = new ArrayList<>(queue);
        playPos = position;
        if (shuffleMode != SHUFFLE_NONE && position >= 0) {
            // Example: queue {10,20,30,40} at position 2 becomes {30,20,10,40} after the swap;
            // only indexes 1 to 3 are then shuffled, so 30 stays first and playPos becomes 0.
            Collections.swap(playOrder, 0, position);
            Collections.shuffle(playOrder.subList(1, playOrder.size()), random);
            playPos = 0;
        }
    }

    /** ACTION_SHUFFLE_AUTO: the whole music library, shuffled, plays. */
    private void shuffleAll() {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null)) {
            // A null cursor is treated like a result with no rows.
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        // Set before open, so that arrangePlayOrder shuffles the new queue.
        shuffleMode = SHUFFLE_AUTO;
        notifyShuffleMode();
        long[] list = new long[ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ids.get(i);
        }
        // The randomly picked start goes first in the shuffled order; with no music, open unloads,
        // and play then does nothing because nothing is prepared.
        open(list, list.length == 0 ? 0 : random.nextInt(list.length));
        play();
    }

    // ---- moving in the queue ----

    synchronized void skipToNext() {
        if (playOrder.isEmpty()) {
            return;
        }
        // Keeps the current play state: when paused, the next track is loaded without starting it.
        if (playPos + 1 < playOrder.size()) {
            changeTrack(playPos + 1, playing);
        } else if (repeatMode == REPEAT_NONE) {
            // the end of the queue: playback stops on the last track
            pause();
        } else {
            // REPEAT_ALL and REPEAT_CURRENT both wrap to the start here; REPEAT_CURRENT replays a
            // track only on completion, in onTrackCompleted.
            changeTrack(0, playing);
        }
    }

    synchronized void skipToPrevious() {
        if (playOrder.isEmpty()) {
            return;
        }
        if (playPos > 0) {
            changeTrack(playPos - 1, playing);
        } else if (repeatMode == REPEAT_NONE) {
            // At the first track without repeat, the track restarts instead of moving.
            seekTo(0);
        } else {
            // With repeat on, going back from the first track wraps to the last one.
            changeTrack(playOrder.size() - 1, playing);
        }
    }

    private synchronized void onTrackCompleted() {
        if (repeatMode == REPEAT_CURRENT) {
            // Replays without a reload by seeking and starting the prepared player; the playing
            // flag is not changed, so nothing is broadcast.
            player.seekTo(0);
            player.start();
        } else {
            // At the end of the order with REPEAT_NONE this pauses, which clears the flag and
            // removes the notification.
            skipToNext();
        }
    }

    /** Loads the track at pos of the play order (none for -1) and plays it if play is set. */
    private void changeTrack(int pos, boolean play) {
        playPos = pos;
        // reset returns the player to idle so setDataSource is allowed again; prepared stays false
        // until prepare succeeds.
        player.reset();
        prepared = false;
        long id = pos < 0 ? -1 : playOrder.get(pos);
        // With no row for the id, the player is left unprepared.
        if (loadTrack(id)) {
            try {
                player.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
                // Synchronous, and every caller of changeTrack holds the service lock while it
                // runs.
                player.prepare();
                prepared = true;
                // Only tracks that prepared go into the history.
                history.add(id);
            } catch (Exception e) {
                // A failure leaves prepared false, but the broadcast below still carries the
                // fields of the row that was read.
                Logger.error(e, "can't open track %d", id);
            }
        }
        // Sent before setPlaying, so listeners see the new track first, with the playing extra
        // still holding the old state.
        notifyChange(META_CHANGED);
        if (play && prepared) {
            player.start();
        }
        // A failed load always ends stopped, whatever the play argument asked for.
        setPlaying(play && prepared);
        // setPlaying posts the notification only when the flag changes, so this updates it when
        // the track changes while already playing.
        if (playing) {
            // the notification shows the new track
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Reads the track's row into the fields; false (and the fields cleared) if there is none. */
    private boolean loadTrack(long id) {
        // Clears everything first, so every false return leaves no stale track behind.
        trackId = -1;
        trackTitle = artistName = albumName = dataPath = null;
        albumId = artistId = -1;
        if (id < 0) {
            return false;
        }
        // The try-with-resources closes the cursor on every return.
        try (Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), TRACK_COLUMNS, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                Logger.warn("no track %d", id);
                return false;
            }
            trackId = id;
            // Each index here matches the position of its column in TRACK_COLUMNS.
            trackTitle = cursor.getString(0);
            artistName = cursor.getString(1);
            albumName = cursor.getString(2);
            albumId = cursor.getLong(3);
            artistId = cursor.getLong(4);
            dataPath = cursor.getString(5);
            return true;
        }
    }

    /** The MediaStore id of a content://media/... audio URI, or of a file's path or file URI. */
    private long findTrackId(Uri uri) {
        if (uri == null) {
            return -1;
        }
        if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            // Every URI of the media authority is taken by its last path segment; parseId gives -1
            // when there is none.
            return ContentUris.parseId(uri);
        }
        // Only file URIs and bare paths with no scheme give a path to look up; other schemes run
        // no query and give -1.
        String path = "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : null;
        try (Cursor cursor = path == null ? null : getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    // ---- the player ----

    synchronized void play() {
        // Without a prepared track nothing starts, and the flag stays as it was.
        if (!prepared) {
            return;
        }
        player.start();
        setPlaying(true);
    }

    synchronized void pause() {
        // MediaPlayer accepts pause only while started or paused, hence the isPlaying check; the
        // flag is cleared either way.
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        setPlaying(false);
    }

    synchronized long seekTo(long pos) {
        if (!prepared) {
            return 0;
        }
        // Clamps to the track and returns the clamped value. Example: seekTo(-300) goes to 0, and
        // seekTo(999999) on a 180000 ms track goes to 180000; because target is at most an int
        // duration, the cast keeps its value.
        long target = Math.max(0, Math.min(pos, player.getDuration()));
        player.seekTo((int) target);
        return target;
    }

    synchronized long getCurrentPosition() {
        // 0 when nothing is prepared, which is also the value handleCommand's previous command
        // compares against.
        return prepared ? player.getCurrentPosition() : 0;
    }

    synchronized long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    synchronized boolean isPlaying() {
        return playing;
    }

    private void setPlaying(boolean value) {
        // Does nothing when the value is unchanged, so repeated pauses send no broadcast and leave
        // the notification alone.
        if (playing == value) {
            return;
        }
        playing = value;
        if (value) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // STOP_FOREGROUND_REMOVE also takes the notification away.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    private Notification buildNotification() {
        // Uses the app name when no track is loaded; a null artist gives no second line.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle != null ? trackTitle : getString(R.string.app_name))
                .setContentText(artistName)
                .setOngoing(true)
                .build();
    }

    // ---- broadcasts ----

    private void notifyChange(String what) {
        // id is -1 and the strings are null when nothing is loaded; the keys id, track, artist,
        // album and playing are bare strings, unlike the two prefixed extras.
        sendBroadcast(new Intent(what)
                .setPackage(getPackageName())
                .putExtra("id", trackId)
                .putExtra("track", trackTitle)
                .putExtra("artist", artistName)
                .putExtra("album", albumName)
                .putExtra(EXTRA_TRACK_ALBUM_ID, albumId)
                .putExtra(EXTRA_TRACK_DURATION, getDuration())
                .putExtra("playing", playing));
    }

    private void notifyShuffleMode() {
        sendBroadcast(new Intent(ACTION_SHUFFLE_MODE_CHANGED).setPackage(getPackageName())
                .putExtra(EXTRA_SHUFFLE_MODE, shuffleMode));
    }

    private void notifyRepeatMode() {
        sendBroadcast(new Intent(ACTION_REPEAT_MODE_CHANGED).setPackage(getPackageName())
                .putExtra(EXTRA_REPEAT_MODE, repeatMode));
    }

    private synchronized void announceState() {
        notifyChange(META_CHANGED);
        notifyChange(PLAYSTATE_CHANGED);
        notifyShuffleMode();
        notifyRepeatMode();
    }

    /** What MediaServiceBinder's clients call; in-process, so each call runs here directly. */
    private final class ServiceStub extends IMediaPlaybackService.MediaPlaybackStub {
        /**
         * Each delegate gets the service lock from the synchronized method it calls; the field
         * getters below lock explicitly, so they never read a track half-changed by changeTrack.
         */
        @Override public int removeFromQueue(long id) { return MediaPlaybackService.this.removeFromQueue(id); }
        @Override public void pause() { MediaPlaybackService.this.pause(); }
        @Override public void play() { MediaPlaybackService.this.play(); }
        @Override public void skipToNext() { MediaPlaybackService.this.skipToNext(); }
        @Override public void skipToPrevious() { MediaPlaybackService.this.skipToPrevious(); }
        @Override public void open(long[] list, int position) { MediaPlaybackService.this.open(list, position); }
        @Override public void enqueue(long[] list, int action) { MediaPlaybackService.this.enqueue(list, action); }
        @Override public long getCurrentPosition() { return MediaPlaybackService.this.getCurrentPosition(); }
        @Override public long seekTo(long pos) { return MediaPlaybackService.this.seekTo(pos); }
        @Override public long getDuration() { return MediaPlaybackService.this.getDuration(); }
        @Override public boolean isPlaying() { return MediaPlaybackService.this.isPlaying(); }
        @Override public int getAudioSessionId() { synchronized (MediaPlaybackService.this) { return player.getAudioSessionId(); } }
        @Override public String getTrackTitle() { synchronized (MediaPlaybackService.this) { return trackTitle; } }
        @Override public String getAlbumName() { synchronized (MediaPlaybackService.this) { return albumName; } }
        @Override public long getNowPlayingAlbumId() { synchronized (MediaPlaybackService.this) { return albumId; } }
        @Override public String getArtistName() { synchronized (MediaPlaybackService.this) { return artistName; } }
        @Override public long getNowPlayingArtistId() { synchronized (MediaPlaybackService.this) { return artistId; } }
        /**
         * -1 when no track is loaded.
         */
        @Override public long currentItemId() { synchronized (MediaPlaybackService.this) { return trackId; } }
        /** Local files are seekable and buffered to the end. */
        @Override public long getSeekablePosition() { return getDuration(); }
        /**
         * Like the seekable position, this is the whole duration, or 0 with nothing prepared.
         */
        @Override public long getBufferedPosition() { return getDuration(); }
        @Override public String getDataPath() { synchronized (MediaPlaybackService.this) { return dataPath; } }
    }
}
