/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 *
 * The rules:
 * - A PIN has 4-12 digits.
 * - PIN block formats, by the callers' codes: 0 and 2 ISO 9564-1 format 0 (ANSI X9.8), 1 ISO format 1
 *   (AS2805 format 1), 3 ISO format 3, 4 format 0's PIN field over the first 16 characters of an id
 *   (F-padded). The account field is the account's rightmost 12 digits (trailing 'F' padding dropped,
 *   zeros on the left when shorter). Under a key of a 16-byte block the 8-byte block is followed by 8
 *   zero bytes; PIN blocks travel as hex, ECB under the key.
 * - A PIN under the LMK (the stand-in's own form) is L+1 decimal digits for a PIN of L: digit i is PIN
 *   digit i plus d(i) mod 10, the last is the PIN's digit sum plus d(L) mod 10, where d(i) is hex digit
 *   i (mod 10) of E_LMK(L as 2 digits, "00", the account's 12 digits), 3DES-ECB.
 * - IBM 3624: the natural PIN is the first (check length) hex digits of E_PVK(validation data,
 *   F-padded to a block), ECB, each decimalised by the table; the offset is (PIN - natural PIN) mod 10
 *   a digit, F-padded to 12. VISA PVV: E_PVK(the account's rightmost 11 digits, PVKI, the PIN's
 *   first 4 digits), then its first 4 decimal hex digits, then its A-F digits less 10.
 * - Weak PINs: those SP set, those the request adds, and plain ones (one digit repeated, or digits
 *   counting up or down by one).
 * - PIN mailers answer the document type, the id, the PIN masked as '*' a digit, then the messages.
 */
package cn.torbenia.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.util.encoders.Hex;

import cn.torbenia.standin.Keys.Refused;

/** PINs: encryption, translation, generation, verification. */
class PinCommands {
	/** the weak PINs SP set, by stand-in */
	private static final Map<HsmStandIn, Set<String>> WEAK = Collections
			.synchronizedMap(new WeakHashMap<HsmStandIn, Set<String>>());

	static void register(Map<String, Command> commands) {
		// BA: PIN to the LMK. In: PIN, account. Out: PIN under LMK.
		commands.put("BA", (hsm, req, rsp) -> {
			String pin = req.nextText();
			rsp.add(lmkPin(pin, req.nextText()));
			return HsmStandIn.OK;
		});
		// NG: PIN from the LMK. In: PIN under LMK, account. Out: PIN.
		commands.put("NG", (hsm, req, rsp) -> {
			String cipher = req.nextText();
			rsp.add(clearPin(cipher, req.nextText()));
			return HsmStandIn.OK;
		});
		// JA: random PIN. In: account, PIN length. Out: PIN under LMK.
		commands.put("JA", (hsm, req, rsp) -> {
			String account = req.nextText();
			rsp.add(lmkPin(randomPin(req.nextInt()), account));
			return HsmStandIn.OK;
		});
		// JG, JI: PIN under the LMK to a PIN block. In: ZPK, format, account/id, PIN under LMK. Out: PIN block.
		Command toKey = (hsm, req, rsp) -> {
			Keys.Key zpk = hsm.keys.key(req.nextText());
			int format = req.nextInt();
			String account = req.nextText();
			rsp.add(pinBlock(zpk, format, clearPin(req.nextText(), account), account));
			return HsmStandIn.OK;
		};
		commands.put("JG", toKey);
		commands.put("JI", toKey);
		// JE, JC, JJ: PIN block to the LMK. In: ZPK/TPK, PIN block, format, account/id. Out: PIN under LMK.
		Command toLmk = (hsm, req, rsp) -> {
			Keys.Key key = hsm.keys.key(req.nextText());
			String block = req.nextText();
			int format = req.nextInt();
			String account = req.nextText();
			rsp.add(lmkPin(pin(key, format, block, account), account));
			return HsmStandIn.OK;
		};
		commands.put("JE", toLmk);
		commands.put("JC", toLmk);
		commands.put("JJ", toLmk);
		// CC: PIN block from ZPK1 to ZPK2. In: ZPK1, ZPK2, max PIN length, PIN block, source format,
		// target format, account. Out: PIN block under ZPK2.
		// CA: TPK to ZPK, the same fields. Out: PIN length, PIN block under the ZPK.
		for (String code : new String[] { "CC", "CA" }) {
			commands.put(code, (hsm, req, rsp) -> {
				Keys.Key src = hsm.keys.key(req.nextText()), dst = hsm.keys.key(req.nextText());
				int max = req.nextInt();
				String block = req.nextText();
				int srcFormat = req.nextInt(), dstFormat = req.nextInt();
				String account = req.nextText();
				String pin = upTo(max, pin(src, srcFormat, block, account));
				if (code.equals("CA")) {
					rsp.add(String.format("%02d", pin.length()));
				}
				rsp.add(pinBlock(dst, dstFormat, pin, account));
				return HsmStandIn.OK;
			});
		}
		// TI: PIN block from one key to another. In: source key type, source key, target key type,
		// target key, max PIN length, PIN block, source format, source account, target format, target
		// account. Out: PIN block under the target key.
		commands.put("TI", (hsm, req, rsp) -> {
			req.next();
			Keys.Key src = hsm.keys.key(req.nextText());
			req.next();
			Keys.Key dst = hsm.keys.key(req.nextText());
			int max = req.nextInt();
			rsp.add(translate(req, src, max, dst));
			return HsmStandIn.OK;
		});
		// P7: PIN block from a ZPK to another key. In: ZPK, target key type, target key, PIN block,
		// format, account, target format, target account. Out: PIN block under the target key.
		commands.put("P7", (hsm, req, rsp) -> {
			Keys.Key src = hsm.keys.key(req.nextText());
			req.next();
			Keys.Key dst = hsm.keys.key(req.nextText());
			rsp.add(translate(req, src, 12, dst));
			return HsmStandIn.OK;
		});
		// D7: PIN block between derived keys. In: source key, disperse count, disperse factor, session
		// type, session factor; the same five of the target key; max PIN length, PIN block, source
		// format, source id, target format, target id. Out: PIN block under the target key.
		// S7: the same, each key after its key type.
		for (String code : new String[] { "D7", "S7" }) {
			commands.put(code, (hsm, req, rsp) -> {
				Keys.Key src = derived(hsm, req, code.equals("S7")), dst = derived(hsm, req, code.equals("S7"));
				int max = req.nextInt();
				rsp.add(translate(req, src, max, dst));
				return HsmStandIn.OK;
			});
		}
		// CB: PIN block to a PIN cipher under the target key. In: source key, target key type, target
		// key, max PIN length, PIN block, format, id, PIN algorithm, date. Out: E_target((algorithm 1:
		// the date, then) the PIN), ISO 9797-1 method 2 padding, ECB.
		commands.put("CB", (hsm, req, rsp) -> {
			Keys.Key src = hsm.keys.key(req.nextText());
			req.next();
			Keys.Key dst = hsm.keys.key(req.nextText());
			int max = req.nextInt();
			String block = req.nextText();
			int format = req.nextInt();
			String pin = upTo(max, pin(src, format, block, req.nextText()));
			String text = req.nextInt() == 1 ? req.nextText() + pin : pin;
			rsp.add(Keys.ecb(dst.engine(), dst.value, true, Keys.pad(1, text.getBytes("US-ASCII"), dst.blockSize())));
			return HsmStandIn.OK;
		});
		// P0, P1: random PIN block. In: PIN length, ZPK, format, id. Out: PIN block.
		Command random = (hsm, req, rsp) -> {
			String pin = randomPin(req.nextInt());
			Keys.Key zpk = hsm.keys.key(req.nextText());
			int format = req.nextInt();
			rsp.add(pinBlock(zpk, format, pin, req.nextText()));
			return HsmStandIn.OK;
		};
		commands.put("P0", random);
		commands.put("P1", random);
		// P6: PIN to a PIN block. In: ZPK, PIN, format, account. Out: PIN block.
		commands.put("P6", (hsm, req, rsp) -> {
			Keys.Key zpk = hsm.keys.key(req.nextText());
			String pin = req.nextText();
			int format = req.nextInt();
			rsp.add(pinBlock(zpk, format, pin, req.nextText()));
			return HsmStandIn.OK;
		});
		// SP: set the weak PINs. In: the PINs (count, then each). Out: none.
		commands.put("SP", (hsm, req, rsp) -> {
			WEAK.put(hsm, new HashSet<String>(texts(req)));
			return HsmStandIn.OK;
		});
		// CP: weak PIN check. In: key type, key, format, PIN block, account, more weak PINs (count,
		// then each). Out: "1" weak, "0" not.
		commands.put("CP", (hsm, req, rsp) -> {
			req.next();
			Keys.Key key = hsm.keys.key(req.nextText());
			int format = req.nextInt();
			String block = req.nextText();
			String pin = pin(key, format, block, req.nextText());
			Set<String> weak = new HashSet<String>(texts(req));
			weak.addAll(WEAK.getOrDefault(hsm, Collections.<String> emptySet()));
			rsp.add(weak.contains(pin) || plain(pin) ? "1" : "0");
			return HsmStandIn.OK;
		});
		// DE: IBM offset. In: PVK, PIN under LMK, check length, account, decimalisation table,
		// validation data. Out: offset.
		commands.put("DE", (hsm, req, rsp) -> {
			Keys.Key pvk = hsm.keys.key(req.nextText());
			String cipher = req.nextText();
			int n = req.nextInt();
			String account = req.nextText();
			String table = req.nextText();
			rsp.add(ibmOffset(pvk, clearPin(cipher, account), n, table, req.nextText()));
			return HsmStandIn.OK;
		});
		// EE: PIN of an IBM offset. In: PVK, offset, check length, account, decimalisation table,
		// validation data. Out: PIN under LMK.
		commands.put("EE", (hsm, req, rsp) -> {
			Keys.Key pvk = hsm.keys.key(req.nextText());
			String offset = req.nextText();
			int n = req.nextInt();
			String account = req.nextText();
			String natural = ibmNatural(pvk, req.nextText(), req.nextText(), n);
			if (!offset.matches("[0-9]{" + n + "}.*")) {
				return HsmStandIn.ERR_INPUT;
			}
			StringBuilder pin = new StringBuilder();
			for (int i = 0; i < n; i++) {
				pin.append((natural.charAt(i) - '0' + Character.digit(offset.charAt(i), 10)) % 10);
			}
			rsp.add(lmkPin(pin.toString(), account));
			return HsmStandIn.OK;
		});
		// DA, EA: verify a TPK/ZPK PIN block by IBM offset. In: TPK/ZPK, PVK, max PIN length, PIN block,
		// format, check length, account, decimalisation table, validation data, offset. Out: the offset
		// computed; ERR_CHECK when it differs.
		Command ibmCheck = (hsm, req, rsp) -> {
			Keys.Key key = hsm.keys.key(req.nextText()), pvk = hsm.keys.key(req.nextText());
			int max = req.nextInt();
			String block = req.nextText();
			int format = req.nextInt(), n = req.nextInt();
			String account = req.nextText();
			String pin = upTo(max, pin(key, format, block, account));
			String offset = ibmOffset(pvk, pin, n, req.nextText(), req.nextText());
			if (!req.nextText().regionMatches(true, 0, offset, 0, n)) {
				return Keys.ERR_CHECK;
			}
			rsp.add(offset);
			return HsmStandIn.OK;
		};
		commands.put("DA", ibmCheck);
		commands.put("EA", ibmCheck);
		// DU: IBM offset, the account as validation data. In: PVK, PIN under LMK, check length,
		// account, 3DES decimalisation table, SM4 decimalisation table (for an SM4 PVK). Out: offset.
		commands.put("DU", (hsm, req, rsp) -> {
			Keys.Key pvk = hsm.keys.key(req.nextText());
			String cipher = req.nextText();
			int n = req.nextInt();
			String account = req.nextText();
			String tdes = req.nextText(), sm4 = req.nextText();
			rsp.add(ibmOffset(pvk, clearPin(cipher, account), n, sm4(pvk) ? sm4 : tdes, account));
			return HsmStandIn.OK;
		});
		// DV: verify a PIN block by IBM offset, the account as validation data. In: ZPK type, ZPK, PVK,
		// max PIN length, PIN block, format, check length, account, 3DES and SM4 decimalisation tables,
		// offset. Out: "1" matches, "0" not.
		commands.put("DV", (hsm, req, rsp) -> {
			req.next();
			Keys.Key zpk = hsm.keys.key(req.nextText()), pvk = hsm.keys.key(req.nextText());
			int max = req.nextInt();
			String block = req.nextText();
			int format = req.nextInt(), n = req.nextInt();
			String account = req.nextText();
			String pin = upTo(max, pin(zpk, format, block, account));
			String tdes = req.nextText(), sm4 = req.nextText();
			String offset = ibmOffset(pvk, pin, n, sm4(pvk) ? sm4 : tdes, account);
			rsp.add(req.nextText().regionMatches(true, 0, offset, 0, n) ? "1" : "0");
			return HsmStandIn.OK;
		});
		// DG: VISA PVV. In: PVK, PIN under LMK, account, PVKI. Out: PVV.
		commands.put("DG", (hsm, req, rsp) -> {
			Keys.Key pvk = hsm.keys.key(req.nextText());
			String cipher = req.nextText();
			String account = req.nextText();
			rsp.add(pvv(pvk, clearPin(cipher, account), account, req.nextInt()));
			return HsmStandIn.OK;
		});
		// EC: verify a ZPK PIN block by VISA PVV. In: ZPK, PVK, PIN block, format, account, PVKI, PVV
		// (a number). Out: the PVV computed; ERR_CHECK when it differs.
		commands.put("EC", (hsm, req, rsp) -> {
			Keys.Key zpk = hsm.keys.key(req.nextText()), pvk = hsm.keys.key(req.nextText());
			String block = req.nextText();
			int format = req.nextInt();
			String account = req.nextText();
			String pvv = pvv(pvk, pin(zpk, format, block, account), account, req.nextInt());
			if (Integer.parseInt(pvv) != req.nextInt()) {
				return Keys.ERR_CHECK;
			}
			rsp.add(pvv);
			return HsmStandIn.OK;
		});
		// JK: PIN mailer. In: document type, id, PIN under LMK, messages (count, then each). Out: the
		// printed lines.
		// PE: the same, an algorithm flag after the id.
		for (String code : new String[] { "JK", "PE" }) {
			commands.put(code, (hsm, req, rsp) -> {
				String type = req.nextText(), id = req.nextText();
				if (code.equals("PE")) {
					req.next();
				}
				rsp.add(type).add(id).add(clearPin(req.nextText(), id).replaceAll(".", "*"));
				for (String m : texts(req)) {
					rsp.add(m);
				}
				return HsmStandIn.OK;
			});
		}
	}

	/** A key of D7 (S7: after its key type), derived by its disperse factor and session type. */
	private static Keys.Key derived(HsmStandIn hsm, Fields req, boolean typed) {
		if (typed) {
			req.next();
		}
		String key = req.nextText();
		req.next();
		String factor = req.nextText();
		int session = req.nextInt();
		return hsm.keys.key(key, factor, session, req.nextText());
	}

	/** Reads PIN block, source format and id, target format and id; the PIN block under dst. */
	private static String translate(Fields req, Keys.Key src, int max, Keys.Key dst) {
		String block = req.nextText();
		int format = req.nextInt();
		String pin = upTo(max, pin(src, format, block, req.nextText()));
		int dstFormat = req.nextInt();
		return pinBlock(dst, dstFormat, pin, req.nextText());
	}

	/** A list field: its count (none when empty), then each. */
	private static List<String> texts(Fields req) {
		String n = req.nextText();
		List<String> l = new ArrayList<String>();
		for (int i = n.isEmpty() ? 0 : Integer.parseInt(n); i > 0; i--) {
			l.add(req.nextText());
		}
		return l;
	}

	static String checkPin(String pin) {
		if (pin == null || !pin.matches("[0-9]{4,12}")) {
			throw new Refused(HsmStandIn.ERR_INPUT, "a PIN has 4-12 digits");
		}
		return pin;
	}

	private static String upTo(int max, String pin) {
		if (pin.length() > max) {
			throw new Refused(HsmStandIn.ERR_INPUT, "PIN longer than " + max);
		}
		return pin;
	}

	static String randomPin(int length) {
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < length; i++) {
			p.append(Keys.RANDOM.nextInt(10));
		}
		return checkPin(p.toString());
	}

	/** The account's 12 digits of a PIN block and of a PIN under the LMK. */
	static String account12(String account) {
		String a = account == null ? "" : account.replaceAll("[Ff]+$", "");
		a = a.length() > 12 ? a.substring(a.length() - 12) : String.format("%12s", a).replace(' ', '0');
		if (!a.matches("[0-9]{12}")) {
			throw new Refused(HsmStandIn.ERR_INPUT, "account " + account);
		}
		return a;
	}

	private static byte[] accountField(int format, String account) {
		if (format == 1) {
			return new byte[8];
		} else if (format == 4) {
			return Hex.decode(((account == null ? "" : account) + "FFFFFFFFFFFFFFFF").substring(0, 16));
		} else if (format == 0 || format == 2 || format == 3) {
			return Hex.decode("0000" + account12(account));
		}
		throw new Refused(HsmStandIn.ERR_INPUT, "PIN block format " + format);
	}

	/** The clear PIN block (8 bytes) of a PIN in a format over an account. */
	static byte[] pinBlock(int format, String pin, String account) {
		byte[] a = accountField(format, account);
		StringBuilder p = new StringBuilder().append(format == 1 || format == 3 ? format : 0)
				.append(Integer.toHexString(checkPin(pin).length())).append(pin);
		while (p.length() < 16) {
			p.append(format == 1 ? Integer.toHexString(Keys.RANDOM.nextInt(16)) : format == 3 ? (char) ('A' + Keys.RANDOM.nextInt(6)) : 'F');
		}
		byte[] b = Hex.decode(p.toString());
		for (int i = 0; i < 8; i++) {
			b[i] ^= a[i];
		}
		return b;
	}

	/** The PIN of a clear PIN block in a format over an account; ERR_INPUT when it is no such block. */
	static String pin(int format, byte[] block, String account) {
		byte[] a = accountField(format, account);
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (block[i] ^ a[i]);
		}
		String p = Hex.toHexString(b).toUpperCase();
		int n = Character.digit(p.charAt(1), 16);
		String fill = format == 1 ? "[0-9A-F]*" : format == 3 ? "[A-F]*" : "F*";
		if (p.charAt(0) != (format == 1 || format == 3 ? '0' + format : '0') || n < 4 || n > 12
				|| !p.substring(2).matches("[0-9]{" + n + "}" + fill)) {
			throw new Refused(HsmStandIn.ERR_INPUT, "no PIN block of format " + format);
		}
		return p.substring(2, 2 + n);
	}

	/** A PIN block under a key, hex. */
	static String pinBlock(Keys.Key k, int format, String pin, String account) {
		byte[] b = Arrays.copyOf(pinBlock(format, pin, account), k.blockSize());
		return Hex.toHexString(Keys.ecb(k.engine(), k.value, true, b)).toUpperCase();
	}

	/** The PIN of a PIN block (hex) under a key. */
	static String pin(Keys.Key k, int format, String block, String account) {
		byte[] c = Hex.decode(block);
		if (c.length != k.blockSize()) {
			throw new Refused(HsmStandIn.ERR_INPUT, "PIN block of " + c.length + " bytes");
		}
		return pin(format, Keys.ecb(k.engine(), k.value, false, c), account);
	}

	/** A PIN under the LMK. */
	static String lmkPin(String pin, String account) {
		int[] d = lmkDigits(checkPin(pin).length(), account);
		StringBuilder c = new StringBuilder();
		int sum = 0;
		for (int i = 0; i < pin.length(); i++) {
			sum += pin.charAt(i) - '0';
			c.append((pin.charAt(i) - '0' + d[i]) % 10);
		}
		return c.append((sum + d[pin.length()]) % 10).toString();
	}

	/** The PIN of a PIN under the LMK; ERR_INPUT when it is none for this account. */
	static String clearPin(String cipher, String account) {
		if (cipher == null || !cipher.matches("[0-9]{5,13}")) {
			throw new Refused(HsmStandIn.ERR_INPUT, "no PIN under the LMK");
		}
		int[] d = lmkDigits(cipher.length() - 1, account);
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < cipher.length() - 1; i++) {
			p.append((cipher.charAt(i) - '0' + 10 - d[i]) % 10);
		}
		if (!lmkPin(p.toString(), account).equals(cipher)) {
			throw new Refused(HsmStandIn.ERR_INPUT, "no PIN under the LMK for this account");
		}
		return p.toString();
	}

	private static int[] lmkDigits(int length, String account) {
		byte[] e = Keys.ecb(new DESedeEngine(), Keys.LMK, true, Hex.decode(String.format("%02d00", length) + account12(account)));
		int[] d = new int[16];
		for (int i = 0; i < 16; i++) {
			d[i] = (e[i / 2] >> (i % 2 == 0 ? 4 : 0) & 0xF) % 10;
		}
		return d;
	}

	/** IBM 3624: the natural PIN's first n digits. */
	static String ibmNatural(Keys.Key pvk, String table, String data, int n) {
		if (table == null || !table.matches("[0-9]{16}") || n < 4 || n > 12) {
			throw new Refused(HsmStandIn.ERR_INPUT, "decimalisation table or check length");
		}
		String v = (data + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, pvk.blockSize() * 2);
		String e = Hex.toHexString(Keys.ecb(pvk.engine(), pvk.value, true, Hex.decode(v)));
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < n; i++) {
			p.append(table.charAt(Character.digit(e.charAt(i), 16)));
		}
		return p.toString();
	}

	/** IBM 3624: the offset of a PIN over the check length n, F-padded to 12. */
	static String ibmOffset(Keys.Key pvk, String pin, int n, String table, String data) {
		String natural = ibmNatural(pvk, table, data, n);
		if (pin.length() < n) {
			throw new Refused(HsmStandIn.ERR_INPUT, "PIN shorter than the check length");
		}
		StringBuilder o = new StringBuilder();
		for (int i = 0; i < n; i++) {
			o.append((pin.charAt(i) - natural.charAt(i) + 10) % 10);
		}
		return (o + "FFFFFFFFFFFF").substring(0, 12);
	}

	/** Whether the decimalisation table of a PVK is the SM4 one. */
	private static boolean sm4(Keys.Key pvk) {
		return "RPQ".indexOf(pvk.flag) >= 0;
	}

	/** VISA PVV of a PIN. */
	static String pvv(Keys.Key pvk, String pin, String account, int pvki) {
		String tsp = account12(account).substring(1) + Integer.toHexString(pvki) + pin.substring(0, 4);
		byte[] e = Keys.ecb(pvk.engine(), pvk.value, true, Arrays.copyOf(Hex.decode(tsp), pvk.blockSize()));
		String h = Hex.toHexString(e).toUpperCase();
		StringBuilder v = new StringBuilder(h.replaceAll("[A-F]", ""));
		for (char c : h.replaceAll("[0-9]", "").toCharArray()) {
			v.append(c - 'A');
		}
		return v.substring(0, 4);
	}

	/** One digit repeated, or digits counting up or down by one. */
	static boolean plain(String pin) {
		boolean same = true, up = true, down = true;
		for (int i = 1; i < pin.length(); i++) {
			int d = pin.charAt(i) - pin.charAt(i - 1);
			same &= d == 0;
			up &= d == 1;
			down &= d == -1;
		}
		return same || up || down;
	}
}
