package com.bravelix.core.util;

import com.bravelix.core.confluence.Confluence;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

/**
 * Tells phones from other clients by the browser's User-Agent. Tablets (an iPad, an Android
 * browser that does not say "Mobile") count as desktops.
 */
public class BravelixMobile {

	/**
	 * find lets each name appear anywhere in the header. "Android.*Mobile" needs "Mobile" after
	 * "Android", which Android tablets leave out.
	 */
	protected static final Pattern PHONE = Pattern.compile(
			"iPhone|iPod|Android.*Mobile|Windows Phone|IEMobile|BlackBerry|BB10|Opera Mini|webOS",
			Pattern.CASE_INSENSITIVE);

	/** Reads the request the current thread serves; outside a request this is false. */
	public static boolean isPhone() {
		return isPhone(Confluence.getHttpRequestHeaderValue(USER_AGENT));
	}

	public static boolean isPhone(HttpServletRequest request) {
		return request != null && isPhone(request.getHeader(USER_AGENT));
	}

	protected static boolean isPhone(String userAgent) {
		return userAgent != null && PHONE.matcher(userAgent).find();
	}

	protected static final String USER_AGENT = "User-Agent";
}
