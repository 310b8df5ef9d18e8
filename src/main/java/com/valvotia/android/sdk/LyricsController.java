package com.valvotia.android.sdk;

import android.widget.MediaController;

/**
 * Keeps lyrics in step with a player: the sync type wanted per script, the player and an offset
 * added to its position, and the stream of active line indices. start and stop resume and pause
 * the updates.
 */
public interface LyricsController {
    LyricsContent.SyncType getOriginalSyncType();

    LyricsContent.SyncType getSyncType(LyricsContent.LyricsType lyricsType);

    void setOriginalSyncType(LyricsContent.SyncType syncType);

    void setOffsetOnMainThread(int offset);

    int getOffset();

    void setPlayerOnMainThread(MediaController.MediaPlayerControl player);

    MediaController.MediaPlayerControl getPlayer();

    LyricsSdk.SdkListener getLineIndexObservable();

    void start();

    void stop();
}
