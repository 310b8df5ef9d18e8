/*
 * Drives lyric sync on the main thread from Android's Choreographer. It reads the player's
 * position plus a user offset and publishes two streams: the current line index about every 100
 * ms, and a per-frame LineState. Callbacks are scheduled only while the controller is started, a
 * player is set, both the loaded lyrics and the sync type are timed, and a stream has observers.
 * Changes to any of these call refresh, which starts each loop again. Setters called off the main
 * thread are posted to it.
 */
package com.valvotia.android.sdk;

import android.os.SystemClock;
import android.view.Choreographer;
import android.widget.MediaController;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

final class SyncedLyricsController implements LyricsController {
	@Override public LyricsContent.SyncType getOriginalSyncType() {
		return sync.getOriginalSyncType();
	}

	int getPosition() {
		return sync.getPosition();
	}

	@Override public LyricsContent.SyncType getSyncType(LyricsContent.LyricsType lyricsType) {
		return sync.getSyncType(lyricsType);
	}

	@Override public void setOffsetOnMainThread(int offset) {
		sync.setOffsetOnMainThread(offset);
	}

	@Override public void setPlayerOnMainThread(MediaController.MediaPlayerControl playerOnMainThread) {
		sync.setPlayerOnMainThread(playerOnMainThread);
	}

	@Override public MediaController.MediaPlayerControl getPlayer() {
		return sync.getPlayer();
	}

	@Override public int getOffset() {
		return sync.getOffset();
	}

	@Override public void setOriginalSyncType(LyricsContent.SyncType originalSyncType) {
		sync.setOriginalSyncType(originalSyncType);
	}

	LyricsSdk.SdkListener getFrameObservable() {
		return sync.getFrameObservable();
	}

	@Override public LyricsSdk.SdkListener getLineIndexObservable() {
		return sync.getLineIndexObservable();
	}

	@Override
	public void start() {
		sync.start();
	}

	@Override
	public void stop() {
		sync.stop();
	}

	/**
	 * Every public method delegates to this one ChoreographerSync instance.
	 */
	private final SyncController sync = new ChoreographerSync();

	SyncedLyricsController(LyricsSdk dispatcher) {
		sync.attach(dispatcher);
	}

	private interface SyncController extends LyricsController {
		void attach(LyricsSdk dispatcher);
		int getPosition();
		void refresh();
		LyricsSdk.SdkListener getFrameObservable();
	}

	/**
	 * All mutable state here is read and written on the main thread. The setters either run inline
	 * there or post themselves to it.
	 */
	private static abstract class BaseSyncController implements SyncController {
		/**
		 * The line index starts at -1 and replays it to new observers, so they see "no line" at
		 * once. The frame stream has no initial value, so new observers wait for the next frame.
		 */
		final ObservableValue lineIndexObservable = new ObservableValue(-1);
		final ObservableValue frameObservable = new ObservableValue();
		boolean stopped = false;
		MediaController.MediaPlayerControl player = null;
		LyricsContent lyrics = null;
		int offset = 0;
		private boolean roundDown = true;
		private final LineState syncState = new LineState();
		LyricsContent.SyncType syncType = LyricsContent.SyncType.WORD;

		BaseSyncController() {}

		/**
		 * refresh is needed because both schedulers return early without a player, so setting one
		 * starts the loops.
		 */
		private void setPlayer(MediaController.MediaPlayerControl player) {
			this.player = player;
			refresh();
		}

		/**
		 * The lyrics observer holds this controller weakly, so the SDK's observable does not keep
		 * it alive. Observer-count changes call refresh, so the first observer on either stream
		 * starts its loop.
		 */
		@Override
		public void attach(LyricsSdk dispatcher) {
			dispatcher.getLyricsObservable().addObserver(new LyricsObserver(this));

			lineIndexObservable.setSizeListener(new ObservableValue.ObserverCountListener() {
				@Override
				public void onObserverCountChanged(int newCount) {
					Logger.info("AL observers: %d", Logger.packArgs(newCount));
					refresh();
				}
			});
			frameObservable.setSizeListener(new ObservableValue.ObserverCountListener() {
				@Override
				public void onObserverCountChanged(int newCount) {
					Logger.info("RF observers: %d", Logger.packArgs(newCount));
					refresh();
				}
			});
		}

		@Override
		public int getPosition() {
			// The offset shifts the player position, so 5000 ms with an offset of 200 gives 5200.
			// The result is then bounded by LyricsUtils.clamp between -1 and the duration, and
			// with no player both bounds are -1.
			int pos = (player == null ? 0 : player.getCurrentPosition()) + offset;
			return LyricsUtils.clamp(pos, -1, player == null ? -1 : player.getDuration());
		}

		private final Runnable startRunnable = new Runnable() {
			@Override
			public void run() {
				stopped = false;
				refresh();
			}
		};
		/**
		 * After stop, a callback already posted still runs once, because its scheduled flag is
		 * still set. Its scheduleFrame or scheduleDelayedFrame call then returns early, which ends
		 * the loop.
		 */
		private final Runnable stopRunnable = new Runnable() {
			@Override
			public void run() {
				stopped = true;
				refresh();
			}
		};

		/**
		 * Runs inline on the main thread or posts there, so the offset is written only on that
		 * thread, like the rest of the state.
		 */
		@Override
		public final void setOffsetOnMainThread(final int offset) {
			if (LyricsUtils.isMainThread()) {
				setOffset(offset);
			} else {
				LyricsUtils.postToMainThread(new Runnable() {
					@Override
					public void run() {
						setOffset(offset);
					}
				});
			}
		}

		@Override
		public final void setPlayerOnMainThread(final MediaController.MediaPlayerControl player) {
			if (LyricsUtils.isMainThread()) {
				setPlayer(player);
			} else {
				LyricsUtils.postToMainThread(new Runnable() {
					@Override
					public void run() {
						setPlayer(player);
					}
				});
			}
		}

		/**
		 * Without observers no search is done. When the lyrics are missing or untimed, or there is
		 * no ORIGINAL track, the index is -1.
		 */
		final void updateLineIndex() {
			if (!lineIndexObservable.hasObservers()) {
				return;
			}
			int newIndex = -1;
			if (lyrics != null && lyrics.getSyncType().timed) {
				LyricsContent.LyricsTrack lyricsTrack = lyrics.getTrack(LyricsContent.LyricsType.ORIGINAL);
				if (lyricsTrack != null) {
					int pos = getPosition();
					// For untimed tracks only the first lyricsTrack.offset entries of lines are
					// searched. Otherwise the whole array is searched.
					int length = lyricsTrack.untimed ? lyricsTrack.offset : lyricsTrack.lines.length;
					int index = LyricsUtils.binarySearchLineArray(lyricsTrack.lines, length, pos);
					newIndex = Math.max(0, index < 0 ? (-index - 1) - (roundDown ? 1 : 0) : index);
				}
			}
			// The index is boxed for setValue's reference check. Values from -128 to 127 always
			// share a box, so an unchanged index in that range sends nothing, but an unchanged
			// larger index may notify again.
			lineIndexObservable.setValue(newIndex);
		}

		final void updateFrame(long frameTime) {
			if (!frameObservable.hasObservers()) {
				return;
			}
			// Frame time is in nanoseconds on the uptimeMillis clock. The position is shifted by
			// (frame ms - now ms) to match the frame being drawn.
			syncState.timestamp = frameTime;
			// Example: a frame time of 10_016_000_000 ns is 10016 ms; with uptime at 10000 ms the
			// position moves 16 ms ahead. When paused or with a negative frame time, the plain
			// position is used.
			if (frameTime >= 0 && isPlaying()) {
				syncState.positionMillis = getPosition() + (int)(frameTime/1000_000L - SystemClock.uptimeMillis());
			} else {
				syncState.positionMillis = getPosition();
			}
			syncState.syncType = syncType;
			// syncState is the same object on every frame, so the identity check in setValue would
			// drop it without markDirty.
			frameObservable.markDirty();
			frameObservable.setValue(syncState);
		}

		/**
		 * The sync type goes into syncState.typeMap. That map is part of the LineState each frame
		 * observer receives, and getSyncType also reads it.
		 */
		public void setLyricsType(final LyricsContent.LyricsType type, final LyricsContent.SyncType syncType) {
			if (LyricsUtils.isMainThread()) {
				putLyricsType(type, syncType);
			} else {
				LyricsUtils.postToMainThread(new Runnable() {
					@Override
					public void run() {
						putLyricsType(type, syncType);
					}
				});
			}
		}

		private void putLyricsType(LyricsContent.LyricsType type, LyricsContent.SyncType syncType) {
			syncState.typeMap.put(type, syncType);
		}

		private void setOffset(int offset) {
			this.offset = offset;
		}

		@Override
		public final void start() {
			if (LyricsUtils.isMainThread()) {
				startRunnable.run();
			} else {
				LyricsUtils.postToMainThread(startRunnable);
			}
		}

		@Override
		public final void stop() {
			if (LyricsUtils.isMainThread()) {
				stopRunnable.run();
			} else {
				LyricsUtils.postToMainThread(stopRunnable);
			}
		}

		@Override
		public final LyricsContent.SyncType getOriginalSyncType() {
			return getSyncType(LyricsContent.LyricsType.ORIGINAL);
		}

		/**
		 * Returns WORD for every type until set, because LineState fills the map with WORD when it
		 * is built.
		 */
		@Override
		public LyricsContent.SyncType getSyncType(LyricsContent.LyricsType type) {
			return syncState.typeMap.get(type);
		}

		@Override
		public final MediaController.MediaPlayerControl getPlayer() {
			return player;
		}

		@Override
		public final int getOffset() {
			return offset;
		}

		@Override
		public final void setOriginalSyncType(LyricsContent.SyncType originalSyncType) {
			setLyricsType(LyricsContent.LyricsType.ORIGINAL, originalSyncType);
		}

		@Override
		public final LyricsSdk.SdkListener getFrameObservable() {
			return frameObservable;
		}

		@Override
		public final LyricsSdk.SdkListener getLineIndexObservable() {
			return lineIndexObservable;
		}

		boolean isPlaying() {
			return player != null && player.isPlaying();
		}

		/**
		 * If the controller has been collected, lyric events are silently ignored.
		 */
		private static final class LyricsObserver implements LyricsSdk.Callback {
			LyricsObserver(BaseSyncController controller) {
				this.controllerRef = new WeakReference<>(controller);
			}

			public void onLyricsLoaded(LyricsContent lyricsContent) {
				BaseSyncController controller = (BaseSyncController) controllerRef.get();
				if (controller != null) {
					// The index is reset to -1 before the new lyrics are stored. If it was already
					// -1, the shared box means no notification is sent.
					controller.lineIndexObservable.setValue(-1);
					controller.lyrics = lyricsContent;
					controller.refresh();
				}
			}

			private final WeakReference controllerRef;

			@Override
			public void onChanged(Object o) {
				onLyricsLoaded((LyricsContent) o);
			}
		}
	}

	/**
	 * Runs two Choreographer loops. One feeds the frame stream at a rate that depends on the
	 * lyrics' step. The other updates the line index every 100 ms. Each loop reposts itself from
	 * its own callback.
	 */
	private static class ChoreographerSync extends BaseSyncController {
		private final Choreographer.FrameCallback syncFrameCallback = new Choreographer.FrameCallback() {
			@Override
			public void doFrame(long frameTimeNanos) {
				// The flag is cleared before the update so that scheduleFrame can post the next
				// callback.
				if (frameScheduled) {
					frameScheduled = false;
					updateFrame(frameTimeNanos);
					scheduleFrame();
				}
			}
		};
		private final Choreographer.FrameCallback delayedFrameCallback = new Choreographer.FrameCallback() {
			@Override
			public void doFrame(long frameTimeNanos) {
				if (delayedFrameScheduled) {
					delayedFrameScheduled = false;
					updateLineIndex();
					scheduleDelayedFrame();
				}
			}
		};
		private final Choreographer choreographer;
		private boolean frameScheduled;
		private boolean delayedFrameScheduled;

		ChoreographerSync() {
			this.choreographer = Choreographer.getInstance();
		}

		/**
		 * Posts only while started, with a player and timed lyrics and sync type, with at least
		 * one line-index observer, and when no callback is pending, so one callback at most is in
		 * flight.
		 */
		private void scheduleDelayedFrame() {
			if (stopped || player == null) {
				return;
			}
			if (lyrics == null || !lyrics.getSyncType().timed || !syncType.timed) {
				return;
			}
			if (!delayedFrameScheduled && lineIndexObservable.hasObservers()) {
				delayedFrameScheduled = true;
				choreographer.postFrameCallbackDelayed(delayedFrameCallback, 100L);
			}
		}

		/**
		 * Same gates as the delayed loop, but applied to frame observers, with its own pending
		 * flag.
		 */
		private void scheduleFrame() {
			if (stopped || player == null) {
				return;
			}
			if (lyrics == null || !lyrics.getSyncType().timed || !syncType.timed) {
				return;
			}
			if (!frameScheduled && frameObservable.hasObservers()) {
				frameScheduled = true;
				// For example, a step of 10 ms while playing posts for the very next frame. The
				// same step while paused waits 100 ms, and a step of 500 ms waits 500 ms.
				long stepMillis = lyrics.getSyncType().stepMillis;
				// fine-grained lyrics are refreshed every frame while playing
				if (stepMillis <= 20L && isPlaying()) {
					choreographer.postFrameCallback(syncFrameCallback);
				} else {
					choreographer.postFrameCallbackDelayed(syncFrameCallback,
							Math.max(stepMillis, 100L));
				}
			}
		}

		/**
		 * Called after every state change. Each scheduler decides for itself whether its loop
		 * should run.
		 */
		@Override
		public void refresh() {
			scheduleFrame();
			scheduleDelayedFrame();
		}
	}

	/**
	 * One instance per controller is reused and handed to frame observers each frame, so its
	 * fields are overwritten on the next frame.
	 */
	static final class LineState {
		LyricsContent.SyncType syncType = LyricsContent.SyncType.UNSPECIFIED;
		long timestamp;
		int positionMillis = -1;
		final Map<LyricsContent.LyricsType, LyricsContent.SyncType> typeMap = new EnumMap<>(LyricsContent.LyricsType.class);

		LineState() {
			LyricsContent.LyricsType[] values = LyricsContent.LyricsType.values();
			for (int i = 0, z = values.length; i < z; ++i) {
				typeMap.put(values[i], LyricsContent.SyncType.WORD);
			}
		}
	}
}
