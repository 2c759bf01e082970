/*
 * Builds HTTP Authorization header values for the Basic and Digest schemes and keeps the
 * negotiated parameters in an ItemStore record so they can be reused later. An instance is primed
 * once, either by acceptChallenge parsing a challenge header or by load reading a stored record.
 * Both move state from 0 to 1, or to 2 on failure. getAuthorization then takes the credentials,
 * method and URI, recomputes HA1 and the MD5 response only when needed, and returns the header
 * text. save writes the current fields back to the store. All hashing goes through Md5Hasher and
 * toHex, and the header is assembled in the shared header builder.
 */
package app.http;

import app.db.ItemStore;
import app.events.NumberConverter;
import app.logging.DebugLog;
import app.telephony.ByteBufferHolder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import util.codec.Md5Hasher;

public class DigestAuthenticator {
	// 0 = not ready, 1 = authenticating, 2 = aborted
	int state = 0;
	/**
	 * Obtained from ItemStore.getInstance() in load or acceptChallenge; readState and writeState
	 * need it, so save must follow one of those calls.
	 */
	ItemStore db;

	String username;
	String password;
	// 1 = Basic, 2 = Digest
	int scheme;
	String realm;
	String domain;
	String algorithm;
	String qop;

	String uri;
	String method;
	String nonce;
	String cnonce;
	/**
	 * Counter sent as nc. It is reset to 0 on priming, incremented by getAuthorization on each
	 * Digest request that has a qop, and kept across save and load.
	 */
	int nonceCount;

	/**
	 * Lowercase hex of HA1, always 32 characters. It is recomputed only when the username or
	 * password changes, so repeated requests with the same credentials skip that hash.
	 */
	String ha1;
	String response;

	int statusCode;
	String opaque;
	boolean stale;

	/**
	 * Last built header value; getAuthorization returns it unchanged when nothing forced a
	 * rebuild.
	 */
	StringBuilder header;
	/**
	 * Replaced by a fresh Md5Hasher before each hash, so no hash inherits bytes from the previous
	 * one.
	 */
	Md5Hasher digest;
public DigestAuthenticator() {}

	/**
	 * Writes key="val" preceded by a space and no comma, so it serves only the first parameter
	 * after the scheme name.
	 */
	protected void appendQuotedParam(String key, String val) {
		header.append(" ");
		header.append(key);
		header.append("=\"");
		header.append(val);
		header.append("\"");
	}

	protected void appendQuotedParamComma(String key, String val) {
		header.append(", ");
		header.append(key);
		header.append("=\"");
		header.append(val);
		header.append("\"");
	}

	/**
	 * Unquoted form used for algorithm, qop and nc, for example a comma, then nc= and the
	 * formatted count.
	 */
	protected void appendRawParam(String key, String val) {
		header.append(", ");
		header.append(key);
		header.append("=");
		header.append(val);
	}

	/**
	 * Hook that getAuthorization calls just before the Basic header is rebuilt after a credential
	 * change; it does nothing here.
	 */
	protected void onBasicStart() {
		/* we can override this */
	}

	/**
	 * Sets ha1 to the hex of MD5(username:realm:password). With md5Sess it hashes again, over the
	 * 16 raw digest bytes, a colon, the nonce, a colon and the cnonce, so nonce and cnonce must
	 * already be set.
	 */
	protected void computeHa1(boolean md5Sess) {
		DebugLog.assertCondition(username != null);
		DebugLog.assertCondition(realm != null);
		DebugLog.assertCondition(password != null);

		digest = new Md5Hasher();

		// The same 16-byte buffer receives the first digest and, for md5-sess, is fed back in and
		// then overwritten by the second digest.
		byte[] ho = new byte[16];

		digest.addBytes(username.getBytes(), 0, username.getBytes().length);
		digest.addByte((byte) ':');
		digest.addBytes(realm.getBytes(), 0, realm.getBytes().length);
		digest.addByte((byte) ':');
		digest.addBytes(password.getBytes(), 0, password.getBytes().length);

		digest.digestInto(ho, 0);

		if (md5Sess) {
			DebugLog.assertCondition(nonce != null);
			DebugLog.assertCondition(cnonce != null);

			// H(H(A1):<nonce>:<cnonce>)
			digest = new Md5Hasher();
			digest.addBytes(ho, 0, 16);
			digest.addByte((byte) ':');
			digest.addBytes(nonce.getBytes(), 0, nonce.length());
			digest.addByte((byte) ':');
			digest.addBytes(cnonce.getBytes(), 0, cnonce.length());

			digest.digestInto(ho, 0);
		}

		ha1 = toHex(ho);
	}

	/**
	 * Sets response to the hex of MD5(ha1:nonce:[nc:cnonce:qop:]HA2). HA2 is MD5(method:uri), with
	 * a colon and 32 entity bytes appended when wantLength is set. ha1 must already hold a
	 * 32-character value from computeHa1.
	 */
	protected void computeResponse(boolean wantLength, byte[] rawEntity) {
		DebugLog.assertCondition(method != null);
		DebugLog.assertCondition(uri != null);

		DebugLog.assertCondition(ha1 != null && ha1.length() == 32);
		DebugLog.assertCondition(nonce != null);

		String ha2;

		digest = new Md5Hasher();

		byte[] ho = new byte[16];

		// H(A2)
		digest.addBytes(method.getBytes(), 0, method.length());
		digest.addByte((byte) ':');
		digest.addBytes(uri.getBytes(), 0, uri.length());

		// -- auth-int
		if (wantLength) {
			DebugLog.assertCondition(rawEntity != null
					&& rawEntity[0] != 0
					&& rawEntity[32] == 0);

			digest.addByte((byte) ':');
			digest.addBytes(rawEntity, 0, 32);
		}

		digest.digestInto(ho, 0);

		ha2 = toHex(ho);
		DebugLog.assertCondition(ha2 != null && ha2.length() == 32);

		// KD (H(A1), <nonce> ":" HA2 )
		// request-digest = <"> < KD ( H(A1), unq(nonce-value)
		// ":" nc-value
		// ":" unq(cnonce-value)
		// ":" unq(qop-value)
		// ":" H(A2)
		// ) <">
		digest = new Md5Hasher();
		digest.addBytes(ha1.getBytes(), 0, 32);
		digest.addByte((byte) ':');
		digest.addBytes(nonce.getBytes(), 0, nonce.length());
		digest.addByte((byte) ':');

		// With a qop, the nonce count, client nonce and qop are mixed in between the nonce and
		// HA2; without one the hashed text is just ha1:nonce:HA2.
		if (qop != null) {
			DebugLog.assertCondition(nonceCount != 0);
			DebugLog.assertCondition(cnonce != null);

			byte[] b = NumberConverter.formatInt(nonceCount,
					true, 0, true).getBytes();
			digest.addBytes(b, 0, b.length);
			digest.addByte((byte) ':');

			digest.addBytes(cnonce.getBytes(), 0, cnonce.length());
			digest.addByte((byte) ':');

			digest.addBytes(qop.getBytes(), 0, qop.length());
			digest.addByte((byte) ':');
		}

		digest.addBytes(ha2.getBytes(), 0, 32);

		digest.digestInto(ho, 0);

		response = toHex(ho);
		DebugLog.assertCondition(response != null && response.length() == 32);
	}

	/**
	 * Requires state 1. A credential change, or any null credential, recomputes HA1, and for Basic
	 * it rebuilds the header. For Digest, a method or URI change also forces a new response.
	 * Whenever a qop is present, the count is bumped and the response is rebuilt on every call,
	 * because each nc value differs.
	 */
	public String getAuthorization(String un, String password, String method,
			String u) {
		DebugLog.assertCondition(state == 1);

		boolean change = false;

		// The username compares case-insensitively and the password exactly; both are stored right
		// after, so the next call compares against these values.
		if (un == null || password == null || this.username == null
				|| this.password == null
				|| !this.username.equalsIgnoreCase(un)
				|| !this.password.equals(password)) {

			change = true;
		}

		/*
		 * for Basic, we don't incr nonce count; and digest's change is from
		 * chgng resource/method, or uri/
		 */
		this.username = un;
		this.password = password;

		if (scheme == 1) {
			if (change) {
				onBasicStart();

				// The only reason we'd rebuild one already
				// built, is if password or username changed
				setBasicHeader();
			}
		} else if (scheme == 2) {
			if (change) {
				// Only the literal md5-sess, in any case, selects the session variant; md5, an
				// empty value or null use plain HA1.
				boolean sesh = (algorithm != null && algorithm
						.equalsIgnoreCase("md5-sess"));

				computeHa1(sesh);
			}

			if (method == null
					|| u == null
					|| this.method == null
					|| this.uri == null
					|| !this.method.equalsIgnoreCase(method)
					|| !this.uri.equalsIgnoreCase(u)) {

				change = true;
			}

			// Stored before computeResponse, which hashes this.method and this.uri rather than the
			// arguments.
			this.method = method;
			this.uri = u;

			boolean wantLength = false;

			if (qop != null && qop.length() > 0) {
				incrementNonceCount();
				wantLength = StringUtil.equalsIgnoreCase(qop, "response");
			}

			// Without a qop and with no change, the previous header is returned as it is.
			if (change || (qop != null && qop.length() > 0)) {
				DebugLog.assertCondition(!wantLength);
				computeResponse(wantLength, null);
				buildDigestHeader();
			}
		} else {
			DebugLog.assertCondition(false);
		}

		DebugLog.assertCondition(header != null);
		return header.toString();
	}

	protected void logBadItem(int id) {
		if (statusCode == -1) {
			DebugLog.logError(47, "CM+HT40x bad db-item, db-id " + id);
		} else {
			DebugLog.logError(47, "CM+HT" + statusCode + " bad db-item, db-id "
					+ id);
		}
	}

	protected void incrementNonceCount() {
		nonceCount++;
	}

	/**
	 * Primes the instance from stored record id. statusCode starts at -1, so logBadItem can tell a
	 * record whose leading ints were never read. State never returns to 0 in this class, so each
	 * instance takes only one load or acceptChallenge.
	 */
	public boolean load(int id) {
		DebugLog.assertCondition(state == 0);
		state = 1;

		db = ItemStore.getInstance();
		scheme = 0;
		nonceCount = 0;
		statusCode = -1;
		stale = false;

		boolean ok = readState(id);
		if (!ok)
			state = 2;
		return ok;
	}

	/**
	 * Primes the instance from a challenge header received with status 401, 407 or 200; a parse
	 * failure sets state to 2.
	 */
	public boolean acceptChallenge(String hdr, int status) {
		DebugLog.assertCondition(status == 401
				|| status == 407
				|| status == 200);

		DebugLog.assertCondition(state == 0);
		state = 1;

		db = ItemStore.getInstance();
		scheme = 0;
		nonceCount = 0;
		statusCode = status;
		stale = false;

		boolean ok = parseChallenge(hdr);
		if (!ok)
			state = 2;
		return ok;
	}

	public boolean isDigest() {
		DebugLog.assertCondition(state == 1);
		DebugLog.assertCondition(scheme != 0);
		return scheme == 2;
	}

	/**
	 * Reports the stale flag taken from the challenge or the stored record; once a header has been
	 * built, the flag is logged as irrelevant.
	 */
	public boolean isStale() {
		DebugLog.assertCondition(state == 1);

		if (header != null) {
			DebugLog.logError(47, "CM+HT%d 'stale' irrelevant "
					+ statusCode);
		}

		return stale;
	}

	protected void setBasicHeader() {
		header = new StringBuilder("Basic");
	}

	/**
	 * Produces, for example, Digest username="u", realm="r", nonce="n", uri="/a", response="<32
	 * hex>". Algorithm and opaque follow when present, and with a qop so do cnonce, qop and nc;
	 * null or empty optional values are left out.
	 */
	protected void buildDigestHeader() {
		header = new StringBuilder("Digest");
		appendQuotedParam("username", username);
		appendQuotedParamComma("realm", realm);
		appendQuotedParamComma("nonce", nonce);
		appendQuotedParamComma("uri", uri);
		appendQuotedParamComma("response", response);

		if (algorithm != null && algorithm.length() > 0) {
			appendRawParam("algorithm", algorithm);
		}

		if (opaque != null && opaque.length() > 0) {
			appendQuotedParamComma("opaque", opaque);
		}

		if (qop != null && qop.length() > 0) {
			appendQuotedParamComma("cnonce", cnonce);
			appendRawParam("qop", qop);
			appendRawParam("nc",
					NumberConverter.formatInt(nonceCount,
							true, 0, true));
		}
	}

	/**
	 * Chooses the scheme from the prefix, then reads key=value pairs separated by commas into the
	 * fields. i starts just past the scheme word and the character after it: 6 for Basic, 7 for
	 * Digest. Returns false without a realm, or, for Digest, without a nonce, without the auth
	 * qop, or with an algorithm other than md5 or md5-sess.
	 */
	protected boolean parseChallenge(String hdr) {
		int i;
		String s;

		if (hdr.startsWith("Basic")) {
			scheme = 1;
			i = 6;
		} else if (hdr.startsWith("Digest")) {
			scheme = 2;
			i = 7;
		} else {
			DebugLog.logError(47, "CM+HT" + statusCode
					+ " unk auth-scheme");
			return false;
		}

		// Cleared so that values from an earlier parse cannot satisfy the checks below.
		realm = null;
		nonce = null;
		qop = null;
		algorithm = null;
		domain = null;

		// The loop ends when i reaches the end of the header, or drops to -1 because no comma
		// follows a quoted value.
		while (i > 0 && i < hdr.length()) {
			String k;

			k = StringUtil.extractBetween(hdr, "$=", i);
			// i moves past the key and the one character after it, landing on the first character
			// of the value.
			i += k.length() + 1;

			if (hdr.charAt(i) == '"') {
				// i is at the opening quote, so i + s.length() + 2 falls just past the closing
				// quote, which is where the search for the next comma begins.
				s = StringUtil.extractBetween(hdr, "$\"", i + 1);

				// skip ",": @cols + dlmr
				i = hdr.indexOf(",", i + s.length() + 2);
				if (i > 0)
					i += 1;
			} else {
				s = StringUtil.extractBetween(hdr, "$,", i);

				// A null result is treated as an unquoted value that runs to the end of the
				// header.
				if (s == null)
					s = hdr.substring(i);

				// skip ",": @cols + dlmr
				i += s.length() + 1;
			}

			k = k.trim();
			s = s.trim();

			if (StringUtil.equalsIgnoreCase(k, "realm")) {
				realm = s;
			} else if (StringUtil.equalsIgnoreCase(k, "uri")) {
				uri = s;
			} else if (StringUtil.equalsIgnoreCase(k, "nonce")) {
				nonce = s;
			} else if (StringUtil.equalsIgnoreCase(k, "nc")) {
				nonceCount = NumberConverter.parseInt(s);
			} else if (StringUtil.equalsIgnoreCase(k, "algorithm")) {
				algorithm = s;
			} else if (StringUtil.equalsIgnoreCase(k, "qop")) {
				/* only the "auth" qop-value is recognized */
				if ((StringUtil.equalsIgnoreCase(s, "auth"))) {
					qop = "auth";
				}
			} else if (StringUtil.equalsIgnoreCase(k, "opaque")) {
				opaque = s;
			} else if (StringUtil.equalsIgnoreCase(k, "response")) {
				response = s;
			} else if (StringUtil.equalsIgnoreCase(k, "username")) {
				username = s;
			} else if (StringUtil.equalsIgnoreCase(k, "stale")) {
				// Values other than true or false keep the previous stale setting and only log a
				// warning.
				if (StringUtil.equalsIgnoreCase(s, "true")) {
					stale = true;
				} else if (StringUtil.equalsIgnoreCase(s, "false")) {
					stale = false;
				} else {
					DebugLog.logWarn(47, "CM+HT" + statusCode
							+ "'stale' val unk");
				}
			} else if (StringUtil.equalsIgnoreCase(k, "domain")) {
				domain = s;
			}
		}

		if (realm == null) {
			DebugLog.logError(47, "CM+HT" + statusCode
					+ " no 'realm'");
			return false;
		}

		if (scheme == 1) {
			// Basic needs no further parameters
		} else {
			if (nonce == null) {
				DebugLog.logError(47, "CM+HT" + statusCode
						+ " no 'nonce'");
				return false;
			}

			if (qop == null) {
				DebugLog.logError(47, "CM+HT" + statusCode
						+ "unk qop option(s)");
				return false;
			}

			if (algorithm != null
					&& !StringUtil.equalsIgnoreCase(algorithm, "md5")
					&& !StringUtil
							.equalsIgnoreCase(algorithm, "md5-sess")) {
				DebugLog.logError(47, "CM+HT" + statusCode
						+ " algorithm" + algorithm + "unk");
				return false;
			}

			// domain is only logged. The fresh cnonce below masks the random long with
			// Long.MAX_VALUE, so it is never negative; for example, -5 becomes
			// 9223372036854775803.
			if (domain != null) {
				DebugLog.logDebug(47, "CM+HT" + statusCode
						+ " ig 'domain'");
			}

			/* client nonce drawn from a cryptographic random source */
			cnonce = NumberConverter.formatLong(new SecureRandom()
					.nextLong() & Long.MAX_VALUE, true, 0, true);
		}

		return true;
	}

	/**
	 * Reads record id in the layout that writeState produces: int scheme and int statusCode; for
	 * Digest, int nonceCount and boolean stale; then UTF realm and username; and for Digest, eight
	 * more UTF strings. The 8-byte minimum covers the first two ints, and Digest needs at least 16
	 * bytes.
	 */
	protected boolean readState(int id) {
		ByteBufferHolder bb = new ByteBufferHolder();

		if (!db.loadItemById(
				4100, id, bb)) {
			DebugLog.logWarn(47, "CM+HT40x no db-item at db-id "
					+ id);
			return false;
		}

		if (bb.length < 8) {
			logBadItem(id);
			return false;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bb.data);
		DataInputStream dis = new DataInputStream(bis);

		try {
			scheme = dis.readInt();
			statusCode = dis.readInt();

			if (scheme != 1 && scheme != 2) {
				logBadItem(id);
				return false;
			}

			if (statusCode != 401 && statusCode != 200
					&& statusCode != 407) {
				logBadItem(id);
				return false;
			}

			if (scheme == 2) {
				if (bb.length < 2 * 8) {
					logBadItem(id);
					return false;
				}

				nonceCount = dis.readInt();
				stale = dis.readBoolean();
			}

			// Empty strings written for null fields come back empty, not null. The realm, nonce
			// and cnonce checks reject those, while other empty values are skipped by the length
			// checks in buildDigestHeader.
			realm = dis.readUTF();
			username = dis.readUTF();

			if (realm == null || realm.length() == 0) {
				DebugLog.logError(47, "CM+HT" + statusCode
						+ " no 'realm', db-id " + id);
				return false;
			}

			if (scheme == 2) {
				algorithm = dis.readUTF();
				uri = dis.readUTF();
				domain = dis.readUTF();
				method = dis.readUTF();
				nonce = dis.readUTF();
				opaque = dis.readUTF();
				qop = dis.readUTF();
				cnonce = dis.readUTF();

				if (nonce == null || nonce.length() == 0) {
					DebugLog.logError(47, "CM+HT" + statusCode
							+ "no 'nonce', db-id " + id);
					return false;
				}

				if (cnonce == null || cnonce.length() == 0) {
					DebugLog.logError(47, "CM+HT" + statusCode
							+ "no 'nonce', db-id " + id);
					return false;
				}
			}

		} catch (IOException e) {
			DebugLog.logError(47, "CM+HT" + statusCode
					+ "no 'nonce', db-id " + id);
			return false;
		}

		return true;
	}

	/**
	 * Emits two lowercase hex digits for each of the first 16 bytes; for example, 0xA3 gives l =
	 * 10 and r = 3, hence "a3". Masking with 0xf0 before the shift keeps l in 0..15, even for
	 * negative bytes.
	 */
	protected String toHex(byte[] hash) {
		DebugLog.assertCondition(hash != null);

		StringBuffer buf = new StringBuffer(32);

		for (int i = 0; i < 16; i++) {
			byte b = hash[i];

			byte l = (byte) ((b & 0xf0) >> 4);
			byte r = (byte) (b & 0xf);

			DebugLog.assertCondition(l >= 0 && l <= 15);

			buf.append(Integer.toHexString(l & 0xFF));
			buf.append(Integer.toHexString(r & 0xFF));
		}

		return buf.toString();
	}

	/**
	 * Requires state 1; writes the current fields to slotId.
	 */
	public boolean save(int slotId) {
		DebugLog.assertCondition(state == 1);
		return writeState(slotId);
	}

	/**
	 * Null strings are written as empty ones, since writeUTF throws on null. Returns true once the
	 * fields are serialized; a failed store write is only logged.
	 */
	protected boolean writeState(int id) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeInt(scheme);
			dos.writeInt(statusCode);

			if (scheme == 2) {
				dos.writeInt(nonceCount);
				dos.writeBoolean(stale);
			}

			dos.writeUTF(realm != null ? realm : "");
			dos.writeUTF(username != null ? username : "");

			if (scheme == 2) {
				dos.writeUTF(algorithm != null ? algorithm : "");
				dos.writeUTF(uri != null ? uri : "");
				dos.writeUTF(domain != null ? domain : "");
				dos.writeUTF(method != null ? method : "");
				dos.writeUTF(nonce != null ? nonce : "");
				dos.writeUTF(opaque != null ? opaque : "");
				dos.writeUTF(qop != null ? qop : "");
				dos.writeUTF(cnonce != null ? cnonce : "");
			}

			dos.flush();

			ByteBufferHolder bb = new ByteBufferHolder();
			bb.data = bos.toByteArray();
			bb.length = bos.size();

			if (!db.writeItemBytes(
					4100, id, bb.data, bb.length,
					null, null, null)) {
				DebugLog.logError(47, "CM+HT" + statusCode
						+ " fail db-item save, db-id " + id);
			}

			return true;
		} catch (IOException e) {
			DebugLog.logError(47, "CM+HT" + statusCode
					+ "fail db-item save', db-id " + id);
			return false;
		}
	}
}
