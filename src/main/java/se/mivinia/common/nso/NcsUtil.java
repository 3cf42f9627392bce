package se.mivinia.common.nso;

import com.tailf.cdb.Cdb;
import com.tailf.conf.ConfException;
import com.tailf.dp.DpUserInfo;
import com.tailf.maapi.Maapi;
import com.tailf.maapi.MaapiSchemas;
import com.tailf.ncs.NcsMain;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import se.mivinia.common.nso.channel.MaapiChannelException;
import se.mivinia.common.nso.schema.SchemaUtil;

/**
 * Keypath helpers and the factories of Maapi and Cdb connections to the host. Every method throws
 * unchecked exceptions only.
 */
public class NcsUtil {

	/**
	 * Drops list keys {..} and XPath predicates [..] from a keypath, prefixes are kept;
	 * e.g. /ncs:devices/device{ce0}/sync-from gives /ncs:devices/device/sync-from
	 */
	public static String getTagpath(String keypath) {
		// Quotes count only inside keys, so a '"' in a plain segment is kept, and braces or
		// brackets inside a quoted key leave the depth alone.
		StringBuilder b = new StringBuilder(keypath.length());
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < keypath.length(); i++) {
			char c = keypath.charAt(i);
			if (depth > 0 && c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == '{' || c == '[')) {
				depth++;
			} else if (!quoted && depth > 0 && (c == '}' || c == ']')) {
				depth--;
			} else if (depth == 0) {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** Joins two keypath parts with exactly one '/'. */
	public static String appendKeypath(String base, String path) {
		int end = base.length();
		while (end > 0 && base.charAt(end - 1) == '/') {
			end--;
		}
		int start = 0;
		while (start < path.length() && path.charAt(start) == '/') {
			start++;
		}
		// Slashes on both sides collapse to one: "/a/" and "/b" give "/a/b", and an empty base
		// gives "/b".
		return base.substring(0, end) + '/' + path.substring(start);
	}

	/**
	 * Splits a keypath on '/' outside list keys, which may hold '/'; a leading '/' gives an empty
	 * first element.
	 */
	public static String[] splitKeypath(String keypath) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < keypath.length(); i++) {
			char c = keypath.charAt(i);
			if (depth > 0 && c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '{') {
				depth++;
			} else if (!quoted && depth > 0 && c == '}') {
				depth--;
			} else if (depth == 0 && c == '/') {
				// Only braces are tracked, so a '/' inside [..] still splits.
				parts.add(part.toString());
				part.setLength(0);
				continue;
			}
			// Braces, quotes and key text stay in the part; only the separating '/' is dropped.
			part.append(c);
		}
		// The last part is always added, so a trailing '/' gives an empty last element.
		parts.add(part.toString());
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * The key values inside {..}, separated by spaces or commas; double quotes keep spaces,
	 * e.g. "x y" 2 gives [x y, 2].
	 */
	public static String[] getKeysFromString(String keys) {
		List<String> values = new ArrayList<>();
		// A null value means no value has started. An opening quote starts one, so "" yields an
		// empty string, while repeated separators yield nothing.
		StringBuilder value = null;
		boolean quoted = false;
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			if (quoted) {
				// A backslash escapes the next character only inside quotes, e.g. "a\"b" gives
				// a"b.
				if (c == '\\' && i + 1 < keys.length()) {
					value.append(keys.charAt(++i));
				} else if (c == '"') {
					quoted = false;
				} else {
					value.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				if (value == null) value = new StringBuilder();
			} else if (c == ' ' || c == ',') {
				if (value != null) values.add(value.toString());
				value = null;
			} else {
				if (value == null) value = new StringBuilder();
				value.append(c);
			}
		}
		// A value still open at the end is kept, even one with an unclosed quote.
		if (value != null) values.add(value.toString());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Joins the path elements, each list getting its key template from the schema: {%x} per key
	 * with ConfValue args, {%s} otherwise; e.g. two keys give {%s %s}.
	 */
	public static String asTemplatePath(boolean useConfValue, String... elements) {
		String format = useConfValue ? "%x" : "%s";
		StringBuilder path = new StringBuilder();
		StringBuilder tagpath = new StringBuilder();
		for (String element : elements) {
			// The tagpath holds no keys, so each prefix can be looked up in the schema. An empty
			// element throws here.
			String step = element.charAt(0) == '/' ? element : '/' + element;
			path.append(step);
			tagpath.append(step);
			// A node the schema does not know gets no key template.
			MaapiSchemas.CSNode node = SchemaUtil.getSchemaNode(tagpath.toString());
			if (node != null && node.isList()) {
				path.append('{');
				for (int i = 0; i < node.getKeys().size(); i++) {
					path.append(i == 0 ? "" : " ").append(format);
				}
				path.append('}');
			}
		}
		return path.toString();
	}

	/** Turns the list keys {k1 k2} of a keypath into [key1='k1'][key2='k2'], key names from the schema. */
	public static String keypathToXpath(String keypath) {
		StringBuilder xpath = new StringBuilder();
		String tagpath = "";
		for (String element : splitKeypath(keypath)) {
			// The empty first element of an absolute path adds no '/', so the result starts with
			// exactly one '/'. A relative path gets a leading '/' too.
			if (tagpath.length() > 0 || element.length() > 0) xpath.append('/');
			int keyStart = element.indexOf('{');
			if (keyStart == -1) {
				xpath.append(element);
				tagpath = appendKeypath(tagpath, element);
				continue;
			}
			String name = element.substring(0, keyStart);
			xpath.append(name);
			tagpath = appendKeypath(tagpath, name);
			MaapiSchemas.CSNode[] keyNodes = SchemaUtil.getListKeysSchemaNodes(tagpath);
			// Key values pair with the schema's key nodes by position, e.g. link{lk 2} with keys a
			// and b gives link[a='lk'][b='2'].
			String[] keys = getKeysFromString(element.substring(keyStart + 1, element.lastIndexOf('}')));
			for (int i = 0; i < keys.length; i++) {
				xpath.append('[').append(keyNodes[i].getTag()).append("='").append(keys[i]).append("']");
			}
		}
		return xpath.toString();
	}

	/** A Maapi with a user session of the system user. */
	public static Maapi newSystemMaapi() {
		return newUserMaapi("system", "system");
	}

	public static Maapi newAuthenticatedMaapi(String user, String password) {
		// The default context is "maapi".
		return newAuthenticatedMaapi(user, password, "maapi");
	}

	/** A Maapi with a user session of the user, once the host has accepted the password. */
	public static Maapi newAuthenticatedMaapi(String user, String password, String context) {
		Maapi maapi = newMaapi();
		try {
			if (!maapi.authenticate(user, password)) {
				// The Maapi is not returned on this path, so its socket is closed here.
				maapi.getSocket().close();
				throw new MaapiChannelException("Authentication failed for user: " + user);
			}
			maapi.startUserSession(user, context);
			return maapi;
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to start user session for: " + user, e);
		}
	}

	/** A Maapi in the user session of the DpUserInfo. */
	public static Maapi newUserSessionMaapi(DpUserInfo userInfo) {
		Maapi maapi = newMaapi();
		try {
			// Joins the existing session by its id; no new session is started.
			maapi.setUserSession(userInfo.getUserId());
			return maapi;
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to use user session: " + userInfo.getUserId(), e);
		}
	}

	/** A Cdb connected to the host. */
	public static Cdb newCdb() {
		try {
			// The class's simple name becomes the connection's name.
			return new Cdb(NcsUtil.class.getSimpleName(), newSocket());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create Cdb connection", e);
		}
	}

	private static Maapi newUserMaapi(String user, String context) {
		Maapi maapi = newMaapi();
		try {
			maapi.startUserSession(user, context);
			return maapi;
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to start user session for: " + user, e);
		}
	}

	private static Maapi newMaapi() {
		try {
			return new Maapi(newSocket());
		} catch (IOException | ConfException e) {
			throw new MaapiChannelException("Unable to create Maapi connection", e);
		}
	}

	/**
	 * Each call opens its own socket to the host and port NcsMain reports. Whoever holds the Maapi
	 * or Cdb owns that socket.
	 */
	private static Socket newSocket() throws IOException {
		NcsMain ncs = NcsMain.getInstance();
		return new Socket(ncs.getNcsHost(), ncs.getNcsPort());
	}
}
