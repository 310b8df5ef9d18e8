/*
 * Keeps a parser's payload and status; checkStatus lets ApiStatusException.throwIfError judge the
 * status.
 */
package com.valvotia.android.sdk;

final class ParsedResponse {
	final Object content;
	private final String errorMessage;

	ParsedResponse(StatusParser parser) {
		this.errorMessage = parser.status;
		this.content = parser.payload;
	}

	void checkStatus() throws ApiStatusException {
		ApiStatusException.throwIfError(errorMessage);
	}
}
