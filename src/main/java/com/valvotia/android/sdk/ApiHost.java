/*
 * Fixes the endpoint's scheme and host once, at construction. The scheme is kept only if it is
 * http or https, otherwise https.
 */
package com.valvotia.android.sdk;

import api.Endpoint;

class ApiHost implements Endpoint {
	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	ApiHost(String scheme, String apiKey, String tld) {
		if ("http".equals(scheme) || "https".equals(scheme)) {
			this.scheme = scheme;
		} else {
			this.scheme = "https";
		}

		// The host prefix is the decoded key's first two chars, trimmed, so decoded "ab9" with tld
		// "de" gives "ab.de.api-gateway.example". A null or one-char key, or a blank prefix, uses
		// "ea".
		String shortKey = LyricsUtils.decodeKey(apiKey);
		String subdomain = shortKey != null && shortKey.length() > 1 ?
				shortKey.substring(0, 2).trim() : null;
		if (subdomain == null || subdomain.length() == 0) {
			subdomain = "ea";
		}
		if (tld != null && tld.length() > 0) {
			subdomain += "." + tld;
		}
		host = subdomain + ".api-gateway.example";
	}

	private final String scheme;
	private final String host;
}
