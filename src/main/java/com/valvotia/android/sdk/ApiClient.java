/*
 * Declares a cancellable request contract whose execute reports through separate success, error
 * and completion callbacks, with errors delivered as IOException. ApiError turns such an exception
 * into a coarse kind, and only API errors also carry a message, which is the status.
 */
package com.valvotia.android.sdk;

import com.valvotia.internal.api.client.HttpEntityException;
import com.valvotia.internal.api.client.HttpStatusException;
import com.valvotia.internal.api.client.NetworkException;

import java.io.IOException;

public interface ApiClient {
	void execute(SuccessListener onSuccess, ErrorListener onError, CompletionListener onComplete);

	void cancel();

	interface CompletionListener {
		void onComplete();
	}

	interface ErrorListener {
		void onError(IOException e);
	}

	interface SuccessListener {
		void onSuccess(Object response);
	}

	class ApiError {
		public enum ErrorKind {UNKNOWN, NETWORK, HTTP, CONTENT, API}

		public final ErrorKind kind;
		public final String message;

		private ApiError(ErrorKind kind, String message) {
			this.kind = kind;
			this.message = message;
		}

		/**
		 * Checks run in order and the first match wins, so ApiStatusException is tested before the
		 * transport kinds. Anything unmatched becomes UNKNOWN, and every kind except API has a
		 * null message.
		 */
		public static ApiError fromException(IOException error) {
			if (error instanceof ApiStatusException) {
				ApiStatusException e = (ApiStatusException) error;
				return new ApiError(ErrorKind.API, e.getStatus());
			} else if (error instanceof HttpEntityException) {
				return new ApiError(ErrorKind.CONTENT, null);
			} else if (error instanceof HttpStatusException) {
				return new ApiError(ErrorKind.HTTP, null);
			} else if (error instanceof NetworkException) {
				return new ApiError(ErrorKind.NETWORK, null);
			} else {
				return new ApiError(ErrorKind.UNKNOWN, null);
			}
		}
	}
}
