/*
 * Builds the song-text request for this provider and turns its parsed reply into an album result.
 * When the query has a lyricsType param, the shared lyrics observable is cleared before the
 * request. After the reply, it gets the lyrics built from the first song, and that song keeps only
 * its other fields.
 */
package com.valvotia.android.sdk;

import android.widget.MediaController;

import request.BaseRequest;

import java.util.Map;

public final class ValvoTiaProvider extends BaseLyricsProvider {

	public static final class ValvoTiaBuilder extends BaseLyricsProvider.BaseLyricsBuilder {

		public ValvoTiaBuilder(LyricsSdk sdk) {
			super(sdk);
		}

		public ValvoTiaProvider build() {
			return new ValvoTiaProvider(this);
		}

		public ValvoTiaBuilder attachTo(LyricsView view) {
			return attachWithControl(view, null);
		}

		/**
		 * attachTo passes a null player here. The player change may be applied later if this is
		 * called off the main thread.
		 */
		public ValvoTiaBuilder attachWithControl(LyricsView view, MediaController.MediaPlayerControl player) {
			sdk.getLyricsController().setPlayerOnMainThread(player);
			view.setValvotia(sdk);
			return self();
		}

		@Override
		protected ValvoTiaBuilder self() {
			return this;
		}
	}

	/**
	 * The key must be present with a non-null value; a key mapped to null counts as absent.
	 */
	private static boolean hasLyricsTypeParam(Map params) {
		return params.containsKey("lyricsType") && params.get("lyricsType") != null;
	}

	@Override
	BaseRequest createRequest() {
		String clientAppId = sdk.license;
		String uuid = sdk.uuid;
		final String deviceInfo = sdk.deviceInfo;

		BaseRequest request = new BaseApiRequest(clientAppId, uuid) {
			@Override
			public String getPath() {
				return "/api/GetSongTextData.php";
			}

			@Override
			public String getBody() {
				return null;
			}

			@Override
			protected StatusParser createParser() {
				return new SongSearchHandler(deviceInfo);
			}
		};
		request.setParams(params);
		// The lyrics are cleared to null so sync observers drop the old lyrics while the new
		// request runs.
		if (hasLyricsTypeParam(params)) {
			sdk.getLyricsObservable().setValue(null);
		}
		return request;
	}

	/**
	 * A null payload yields an empty result instead of a failed cast.
	 */
	@Override
	AlbumSearchResult parseResponse(ParsedResponse response) {
		if (response.content == null) {
			Logger.warn("no songs found in the response");
			return AlbumSearchResult.empty();
		}

		AlbumSearchResult result = (AlbumSearchResult)response.content;
		// Only the first song is used, and only when lyricsType was requested. If
		// LyricsContent.create returns null, the song is left unchanged and nothing is published.
		if (hasLyricsTypeParam(params) && result.size() > 0) {
			TrackDetails song = (TrackDetails) result.get(0);
			if (song != null) {
				LyricsContent content = LyricsContent.create(song);
				if (content != null) {
					// The song is rebuilt without its timed lyrics, translation and romanization,
					// since that data is now published as content through the lyrics observable.
					song = new TrackDetails.TrackDetailsBuilder(song)
							.setTimedLyrics(null)
							.setTranslation(null)
							.setRomanization(null)
							.build();
					result.set(0, song);
					sdk.getLyricsObservable().setValue(content);
				}
			}
		}
		return result;
	}

	private ValvoTiaProvider(ValvoTiaBuilder builder) {
		super(builder);
	}
}
