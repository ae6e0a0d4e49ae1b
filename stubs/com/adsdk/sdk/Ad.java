// Stand-in for the ad SDK (not served by any registry): one loaded ad, and the one piece of code
// that reads an ad for both AdView and AdManager.
package com.adsdk.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Ad {
	private final String html;

	private Ad(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}

	/**
	 * Reads requestURL (http: or file:). A non-empty body is the ad; an empty body or a failed
	 * read gives null.
	 */
	public static Ad load(String requestURL) {
		try (InputStream in = new URL(requestURL).openStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return body.trim().isEmpty() ? null : new Ad(body);
		} catch (IOException e) {
			return null;
		}
	}
}
