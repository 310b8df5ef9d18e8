/*
 * Base for XML API requests: it adds the client id, user id and terminal type to every query, and
 * it parses replies through a subclass-supplied StatusParser. The parser runs only if the content
 * type is XML-compatible. Its status and payload are wrapped in a ParsedResponse, which callers
 * check with checkStatus.
 */
package com.valvotia.android.sdk;

import http.MediaType;
import parser.ResponseParser;
import request.BaseRequest;
import io.StreamUtils;
import java.nio.charset.StandardCharsets;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

abstract class BaseApiRequest extends BaseRequest {
	BaseApiRequest(String clientId, String uuid) {
		this.clientAppId = clientId;
		this.userId = uuid;
	}

	/**
	 * The three fixed params are added before super.buildQuery runs, so they appear in the built
	 * query. The client id is sent decoded, while the stored field keeps the raw value.
	 */
	@Override
	protected String buildQuery() {
		addParam("clientAppId", LyricsUtils.decodeKey(clientAppId));
		addParam("userId", userId);
		addParam("terminalType", "10");
		return super.buildQuery();
	}

	@Override
	public MediaType getContentType() {
		return xmlContentType;
	}

	@Override
	public ResponseParser getResponseParser() {
		return responseParser;
	}

	protected abstract StatusParser createParser();

	private static final MediaType xmlContentType = MediaType.create("*", "xml");

	private final String clientAppId;
	private final String userId;

	private final ResponseParser responseParser = new ResponseParser() {
		// A missing or non-XML content type fails with IOException before any parsing. Without a
		// charset UTF-8 is used. Each call gets a fresh parser from createParser, so responses
		// share no parser state. XML errors are rethrown as IOException, and the stream is closed
		// on both success and failure.
		@Override
		public ParsedResponse parse(InputStream stream, MediaType contentType, int size) throws IOException, JSONException {
			if (contentType == null) {
				throw new IOException("empty content-type");
			} else if (!contentType.isCompatible(xmlContentType)) {
				throw new IOException("unsupported content-type: " + contentType);
			}
			String charset = contentType.getCharset();
			if (charset == null || charset.length() == 0) {
				charset = StandardCharsets.UTF_8.name();
			}
			StatusParser statusParser = createParser();
			try {
				statusParser.parseStream(stream, charset);
				return new ParsedResponse(statusParser);
			} catch(XmlPullParserException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				StreamUtils.closeQuietly(stream);
			}
		}
	};
}
