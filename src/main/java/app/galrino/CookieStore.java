package app.galrino;

import app.motor.Cookie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Simple CookieStore that manages all cookies by server / host of the request URI.
 */
public class CookieStore {

	private static final String XSRF_TOKEN = "XSRF-TOKEN";
	/**
	 * Static, so every CookieStore instance shares one map. Keys are hosts from extractHost and
	 * values are ArrayLists of Cookie.
	 */
	private static HashMap cookiesByHost = new HashMap();

	/**
	 * Parses one single cookie out of given cookie definition string.
	 * If the string contains multiple cookies separated by ';',
	 * only the first cookie is parsed.
	 *
	 * @param cookieDefinition
	 * @return Parsed cookie entity, or null if the definition contains no cookie.
	 */
	private static Cookie parseCookie(String cookieDefinition) {
		String[] parts;
		Cookie cookie = null;

		// split drops trailing empty strings. ";" gives an empty array and a null result, while ""
		// gives one empty part and a cookie with an empty name. Only the first part supplies the
		// name and value. Later parts are attributes, matched case-insensitively, and unknown
		// names are ignored.
		parts = cookieDefinition.split(";");
		if (parts.length > 0) {
			String[] defs;
			cookie = new Cookie();
			// Without '=' the value is empty, so "a" gives name "a" and value "".
			defs = parts[0].split("=", 2);
			cookie.name = defs[0].trim();
			cookie.value = defs.length > 1 ? defs[1].trim() : "";
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].contains("=")) {
					defs = parts[i].split("=");
					if (defs[0].trim().equalsIgnoreCase("Path")) {
						cookie.path = defs.length > 1 ? defs[1].trim() : "";
					} else if (defs[0].trim().equalsIgnoreCase("Domain")) {
						cookie.domain = defs.length > 1 ? defs[1].trim() : "";
					} else if (defs[0].trim().equalsIgnoreCase("Max-Age")) {
						cookie.maxAge = defs.length > 1 ? defs[1].trim() : "";
					} else if (defs[0].trim().equalsIgnoreCase("Expires")) {
						cookie.expires = defs.length > 1 ? defs[1].trim() : "";
					} else if (defs[0].trim().equalsIgnoreCase("SameSite")) {
						cookie.sameSite = defs.length > 1 ? defs[1].trim() : "";
					}
				} else {// attention: parameter without value!
					if (parts[i].trim().equalsIgnoreCase("Secure")) {
						cookie.secure = true;
					} else if (parts[i].trim().equalsIgnoreCase("HttpOnly")) {
						cookie.httpOnly = true;
					} else {
						//TODO no handling for unknown cookie parameter
						//keep on working with unknown cookie parameter for now...
						"unknown cookie paramerter: '".concat(parts[i]).concat("'");
					}
				}
			}
		} else {
			"illegal cookie definition: ".concat(cookieDefinition);
		}
		return cookie;
	}

	/**
	 * Returns extracted host from given url.
	 *
	 * @param url
	 * @return host without port, so a host stored with and without its port is one key
	 */
	private static String extractHost(String url) {
		String host;
		// Lowercasing first makes the scheme checks and the host keys case-insensitive.
		host = url.toLowerCase();
		if (host.startsWith("http://")) {
			host = host.substring(7);
		}

		if (host.startsWith("https://")) {
			host = host.substring(8);
		}
		int posSlash = host.indexOf("/");
		int posColon = host.indexOf(":");

		if (posColon != -1 && (posSlash == -1 || posColon < posSlash)) {
			host = host.substring(0, posColon);
		} else if (posSlash != -1) {
			host = host.substring(0, posSlash);
		}
		return host;
	}

	/**
	 * @param url
	 * @param cookieName
	 * @return cookie if a cookie with same name is already stored. Otherwise return null.
	 */
	private Cookie findCookie(String url, String cookieName) {// look up existing cookie for retrieved http header location
		String server = extractHost(url);
		Cookie cookie = null;
		if (cookiesByHost.containsKey(server)) {
			ArrayList<Cookie> list = (ArrayList<Cookie>) cookiesByHost.get(server);
			Iterator i = list.iterator();
			while (i.hasNext()) {
				Cookie c = (Cookie) i.next();
				// Names match case-sensitively, and the first stored match wins.
				if (cookieName.equals(c.name)) {
					// found matching cookie:
					cookie = c;
					break;
				}
			}
		}
		return cookie;
	}

	/**
	 * delete all cookies
	 */
	public void clear() {
		// This clears the shared static map, so the cookies of every instance are gone.
		cookiesByHost.clear();
	}

	/**
	 * @param url
	 * @return string with all cookie definitions which would be immediately sent
	 * back to the client as part of an http header in subsequent requests to
	 * ongoing web service requests.
	 */
	public String getCookies(String url) {

		"getting cookies for ".concat(url);// DEBUG

		String server = extractHost(url);
		// Stays empty when the host has no cookies. Entries are joined by their toString with
		// nothing added between them.
		String cookies = "";
		if (cookiesByHost.containsKey(server)) {
			ArrayList<Cookie> list = (ArrayList<Cookie>) cookiesByHost.get(server);
			Iterator i = list.iterator();
			while (i.hasNext()) {
				Cookie cookie = (Cookie) i.next();
				"found cookie: ".concat(cookie.toString());
				cookies = cookies.concat(cookie.toString());
			}
		}
		return cookies;
	}

	/**
	 * @param url
	 * @return value of XSRF-TOKEN if cookie is stored for given url, otherwise null
	 */
	public String getXsrfToken(String url) {

		Cookie xsrfCookie = findCookie(url, XSRF_TOKEN);
		// The lookup uses the host only. Path and domain attributes of the stored cookie are not
		// checked.
		return xsrfCookie != null ? xsrfCookie.value : null;
	}

	public void logCookies() {

		if (!cookiesByHost.isEmpty()) {
			Iterator servers = cookiesByHost.keySet().iterator();
			while (servers.hasNext()) {
				String server = (String) servers.next();
				" Server: ".concat(server);
				Iterator cookies = ((ArrayList) (cookiesByHost.get(server))).iterator();
				while (cookies.hasNext()) {
					Cookie cookie = (Cookie) cookies.next();
					" ==> ".concat(cookie.toString());
				}
			}
		}
	}

	/**
	 * Store cookie strings for given uri
	 *
	 * @param url
	 * @param cookies "cookie" / "set-cookies" http header
	 */
	public void storeCookies(String url, String cookies) {

		new StringBuilder().append("put cookies for ").append(url);// DEBUG
		// Only the first cookie in the header string is stored.
		Cookie cookie = parseCookie(cookies);
		if (cookie != null) {
			String server = extractHost(url);
			ArrayList<Cookie> list;
			if (!cookiesByHost.containsKey(server)) {
				list = new ArrayList<Cookie>();
				cookiesByHost.put(server, list);
			} else {
				list = (ArrayList<Cookie>) cookiesByHost.get(server);
			}
			// Replacement depends on Cookie.equals. An equal entry is removed so the list keeps
			// one copy, and the new cookie goes to the end.
			if (list.contains(cookie)) {
				list.remove(cookie);
				" -> replacing cookie: ".concat(server).concat(" @ ")
						.concat(cookie.toString());
			}
			list.add(cookie);
		}
	}
}
