/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.bouncycastle.util.encoders.Hex;

/**
 * Key management: work keys, ZMK import and export, the key table, components, derived and session keys.
 * A key under a ZMK (or TMK) is the hex of its clear bytes encrypted under it, ECB with the ZMK's own
 * algorithm; a key under a protect key (KH/KI, SH/SI) is the hex of key head || key, padded and
 * encrypted in the mode asked. KH/KI's MAC is a CBC-MAC (ISO 9797-1 algorithm 1, method 2 padding)
 * with the MAC key's algorithm over command head || random || cipher. Key letters print the key's
 * components in clear hex in the format PA loaded.
 */
class KeyCommands {
	/** the print format each stand-in has loaded (PA) */
	static final Map<HsmStandIn, String> FORMATS = Collections.synchronizedMap(new WeakHashMap<HsmStandIn, String>());
	/** MAC key type (0x999) of "no MAC" */
	static final int NO_MAC = 0x999;

	static void register(Map<String, Command> commands) {
		// generate a work key; request (6 fields): mode, key type, ZMK, key flag, store index (0 none), label;
		// (8 fields): mode, key type, key flag, ZMK, flag under ZMK, store flag ('K'), store index, label;
		// answer: key under LMK, (mode 1) key under ZMK, check value
		commands.put("A0", (hsm, req, rsp) -> {
			List<String> f = texts(req);
			boolean eight = f.size() == 8;
			if (f.size() != 6 && !eight) {
				return HsmStandIn.ERR_INPUT;
			}
			Keys.Key k = Keys.random(f.get(eight ? 2 : 3).charAt(0));
			String z = "1".equals(f.get(0))
					? underZmk(hsm.keys.key(f.get(eight ? 3 : 2)), eight ? as(f.get(4).charAt(0), k) : k) : null;
			int index = Integer.parseInt(f.get(eight ? 6 : 4));
			if (eight ? "K".equals(f.get(5)) : index > 0) {
				store(hsm, index, k, Integer.parseInt(f.get(1)), f.get(eight ? 7 : 5));
			}
			rsp.add(k.cipher());
			if (z != null) {
				rsp.add(z);
			}
			rsp.add(k.checkValue());
			return HsmStandIn.OK;
		});
		// generate a random key; request: key type, key flag, store flag ('K'), store index, label;
		// answer: key under LMK, check value
		commands.put("KR", (hsm, req, rsp) -> {
			int type = req.nextInt();
			Keys.Key k = Keys.random(req.nextText().charAt(0));
			boolean store = "K".equals(req.nextText());
			int index = req.nextInt();
			if (store) {
				store(hsm, index, k, type, req.nextText());
			}
			return answer(rsp, k);
		});
		// import a key under a ZMK; request: key type, ZMK, key under ZMK, key flag, store flag ('K'),
		// store index, label; answer: key under LMK, check value
		commands.put("A6", (hsm, req, rsp) -> {
			int type = req.nextInt();
			Keys.Key zmk = hsm.keys.key(req.nextText());
			String cipher = req.nextText();
			Keys.Key k = fromZmk(zmk, cipher, req.nextText().charAt(0));
			if ("K".equals(req.nextText())) {
				store(hsm, req.nextInt(), k, type, req.nextText());
			}
			return answer(rsp, k);
		});
		// export a key under a ZMK; request: key type, ZMK, key, key flag; answer: key under ZMK, check value
		commands.put("A8", (hsm, req, rsp) -> {
			req.nextInt();
			Keys.Key zmk = hsm.keys.key(req.nextText());
			Keys.Key k = hsm.keys.key(req.nextText());
			rsp.add(underZmk(zmk, as(req.nextText().charAt(0), k))).add(k.checkValue());
			return HsmStandIn.OK;
		});
		// store a key under the LMK; request: key type, key under LMK, check value, index, label;
		// answer: index, check value (ERR_CHECK when the check value differs)
		commands.put("KA", (hsm, req, rsp) -> {
			int type = req.nextInt();
			Keys.Key k = hsm.keys.key(req.nextText());
			if (!k.checkValue().equalsIgnoreCase(req.nextText())) {
				return Keys.ERR_CHECK;
			}
			int index = req.nextInt();
			store(hsm, index, k, type, req.nextText());
			rsp.add(String.valueOf(index)).add(k.checkValue());
			return HsmStandIn.OK;
		});
		// delete a stored key; request: key type, index; answer: index, label
		commands.put("KF", (hsm, req, rsp) -> {
			req.nextInt();
			int index = req.nextInt();
			Keys.Key k = hsm.keys.stored(index);
			hsm.keys.table.remove(index);
			rsp.add(String.valueOf(index)).add(k.label);
			return HsmStandIn.OK;
		});
		// a stored key's info; request: index; answer: key type (hex), flag, check value, label, time
		commands.put("KG", (hsm, req, rsp) -> {
			Keys.Key k = hsm.keys.stored(req.nextInt());
			rsp.add(k.type).add(String.valueOf(k.flag)).add(k.checkValue()).add(k.label).add(k.time);
			return HsmStandIn.OK;
		});
		// change a key's type; request: key type, key, new key type, key flag; answer: key under LMK, check value
		commands.put("AN", (hsm, req, rsp) -> {
			req.nextInt();
			Keys.Key k = hsm.keys.key(req.nextText());
			req.nextInt();
			return answer(rsp, as(req.nextText().charAt(0), k));
		});
		// compose a key from components under the LMK; request: component count, key type, key flag,
		// components (count, then each); answer: key under LMK, check value
		commands.put("A4", (hsm, req, rsp) -> {
			int n = req.nextInt();
			req.nextInt();
			char flag = req.nextText().charAt(0);
			List<String> comps = list(req);
			return comps.size() != n ? HsmStandIn.ERR_INPUT : answer(rsp, compose(hsm, flag, comps));
		});
		// a session key from components under the LMK; request: key type, key flag, components (count,
		// then each); answer: key under LMK, check value
		commands.put("AM", (hsm, req, rsp) -> {
			req.nextInt();
			char flag = req.nextText().charAt(0);
			return answer(rsp, compose(hsm, flag, list(req)));
		});
		// derive a key; request: parent key type, parent key, key type, key flag, derive algorithm (5: CBC
		// from the IV), IV, disperse factor, store index (below 1: none), label; answer: key under LMK, check value
		commands.put("KD", (hsm, req, rsp) -> {
			req.nextInt();
			Keys.Key src = hsm.keys.key(req.nextText());
			int type = req.nextInt();
			char flag = req.nextText().charAt(0);
			byte[] iv = iv(req.nextInt(), req.nextText());
			Keys.Key k = as(flag, Keys.derive(src, req.nextText(), iv));
			int index = req.nextInt();
			if (index > 0) {
				store(hsm, index, k, type, req.nextText());
			}
			return answer(rsp, k);
		});
		// derive a new key; request: source key type, source key, key type, key flag, derive mode (5: CBC
		// from the IV), IV, rounds, derive data (see rounds), store flag ('K'), store index, label; answer:
		// key under LMK, check value
		commands.put("KJ", (hsm, req, rsp) -> {
			req.nextInt();
			Keys.Key src = hsm.keys.key(req.nextText());
			int type = req.nextInt();
			char flag = req.nextText().charAt(0);
			byte[] iv = iv(req.nextInt(), req.nextText());
			Keys.Key k = as(flag, Keys.derive(src, rounds(req.nextInt(), req.nextText()), iv));
			if ("K".equals(req.nextText())) {
				store(hsm, req.nextInt(), k, type, req.nextText());
			}
			return answer(rsp, k);
		});
		// derive a key and give it out as components; request: source key type, source key, key type,
		// key flag, derive mode (5: CBC from a zero IV), rounds, derive factor (see rounds), component
		// count; answer: per component its cipher under LMK and check value
		commands.put("KE", (hsm, req, rsp) -> {
			req.nextInt();
			Keys.Key src = hsm.keys.key(req.nextText());
			req.nextInt();
			char flag = req.nextText().charAt(0);
			byte[] iv = iv(req.nextInt(), "");
			Keys.Key k = as(flag, Keys.derive(src, rounds(req.nextInt(), req.nextText()), iv));
			for (byte[] c : split(k.value, req.nextInt())) {
				answer(rsp, new Keys.Key(flag, c));
			}
			return HsmStandIn.OK;
		});
		// ZPK, ZEK, TMK and TAK, generated or translated: ZMK (or TMK), [key,] flag under ZMK, flag under LMK,
		// keySynTept; FI, FK, FM take a key type algorithm first
		commands.put("IA", (hsm, req, rsp) -> generate(hsm, req, rsp));
		commands.put("HC", (hsm, req, rsp) -> generate(hsm, req, rsp));
		commands.put("HA", (hsm, req, rsp) -> generate(hsm, req, rsp));
		commands.put("FI", (hsm, req, rsp) -> {
			req.nextInt();
			return generate(hsm, req, rsp);
		});
		commands.put("FA", (hsm, req, rsp) -> toLmk(hsm, req, rsp));
		commands.put("MI", (hsm, req, rsp) -> toLmk(hsm, req, rsp));
		commands.put("FK", (hsm, req, rsp) -> {
			req.nextInt();
			return toLmk(hsm, req, rsp);
		});
		commands.put("GC", (hsm, req, rsp) -> toZmk(hsm, req, rsp));
		commands.put("FM", (hsm, req, rsp) -> {
			req.nextInt();
			return toZmk(hsm, req, rsp);
		});
		// export a key under a protect key's session key; request: enc mode, protect key type, protect key,
		// its disperse factor, session type, session factor, key type, key, its disperse factor, key head
		// (hex), extend flag, padding, IV (hex); answer: cipher (hex), check value
		commands.put("SH", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			req.nextInt();
			Keys.Key pro = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			req.nextInt();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			byte[] head = Hex.decode(req.nextText());
			req.nextText();
			byte[] data = Keys.pad(req.nextInt(), concat(head, k.value), pro.blockSize());
			rsp.add(hex(Keys.cipher(pro, mode, Hex.decode(req.nextText()), true, data))).add(k.checkValue());
			return HsmStandIn.OK;
		});
		// import a key under a protect key's session key; request: enc mode, protect key type, protect key,
		// its disperse factor, session type, session factor, key type, key flag, cipher (hex), store flag
		// ('K'), store index, label, key head (hex), extend flag, padding, IV (hex), check value (empty: no
		// check); answer: key under LMK, check value
		commands.put("SI", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			req.nextInt();
			Keys.Key pro = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			int type = req.nextInt();
			char flag = req.nextText().charAt(0);
			byte[] cipher = Hex.decode(req.nextText());
			boolean store = "K".equals(req.nextText());
			int index = req.nextInt();
			String label = req.nextText();
			int head = Hex.decode(req.nextText()).length;
			req.nextText();
			int pad = req.nextInt();
			byte[] data = Keys.unpad(pad, Keys.cipher(pro, mode, Hex.decode(req.nextText()), false, cipher));
			Keys.Key k = new Keys.Key(flag, Arrays.copyOfRange(data, head, data.length));
			return imported(hsm, rsp, k, req.nextText(), store, index, type, label);
		});
		// export a key under a protect key; request: enc mode, MAC mode, MAC value type, protect key type,
		// protect key, its disperse factor, key type, key, its disperse factor, MAC key type (0x999: no
		// MAC), MAC key, its disperse factor, key head, command head, random, IV (all hex); answer: cipher
		// (hex), check value, MAC (hex, empty without one)
		commands.put("KH", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			req.nextInt();
			req.nextInt();
			req.nextInt();
			Keys.Key pro = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			req.nextInt();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			int macType = req.nextInt();
			String macKey = req.nextText(), macFactor = req.nextText();
			byte[] head = Hex.decode(req.nextText());
			byte[] macHead = concat(Hex.decode(req.nextText()), Hex.decode(req.nextText()));
			byte[] data = Keys.pad(2, concat(head, k.value), pro.blockSize());
			byte[] cipher = Keys.cipher(pro, mode, Hex.decode(req.nextText()), true, data);
			rsp.add(hex(cipher)).add(k.checkValue());
			rsp.add(macType == NO_MAC ? "" : mac(hsm.keys.key(macKey, macFactor, 0, null), concat(macHead, cipher)));
			return HsmStandIn.OK;
		});
		// import a key under a protect key; request: input type (1: with a MAC), enc mode, MAC mode, MAC
		// value type, protect key type, protect key, its disperse factor, key type, key flag, store flag
		// ('K'), store index, label, MAC key type (0x999: no MAC), MAC key, its disperse factor, key head,
		// command head, random, IV, cipher, MAC (all hex); answer: key under LMK, check value
		commands.put("KI", (hsm, req, rsp) -> {
			int input = req.nextInt(), mode = req.nextInt();
			req.nextInt();
			req.nextInt();
			req.nextInt();
			Keys.Key pro = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			int type = req.nextInt();
			char flag = req.nextText().charAt(0);
			boolean store = "K".equals(req.nextText());
			int index = req.nextInt();
			String label = req.nextText();
			int macType = req.nextInt();
			String macKey = req.nextText(), macFactor = req.nextText();
			int head = Hex.decode(req.nextText()).length;
			byte[] macHead = concat(Hex.decode(req.nextText()), Hex.decode(req.nextText()));
			byte[] iv = Hex.decode(req.nextText()), cipher = Hex.decode(req.nextText());
			String mac = req.nextText();
			if (input == 1 && macType != NO_MAC
					&& !mac(hsm.keys.key(macKey, macFactor, 0, null), concat(macHead, cipher)).equalsIgnoreCase(mac)) {
				return Keys.ERR_CHECK;
			}
			byte[] data = Keys.cipher(pro, mode, iv, false, cipher);
			if (data.length < head + Keys.length(flag)) {
				return Keys.ERR_KEY;
			}
			Keys.Key k = new Keys.Key(flag, Arrays.copyOfRange(data, head, head + Keys.length(flag)));
			return imported(hsm, rsp, k, "", store, index, type, label);
		});
		// load the print format; request: charset, format; answer: no fields
		commands.put("PA", (hsm, req, rsp) -> {
			req.nextText();
			FORMATS.put(hsm, req.nextText());
			return HsmStandIn.OK;
		});
		// generate a key component and print it (^P) with the print fields (^0 ...); request: key type, key
		// flag, print fields (count, then each); answer: component under LMK, check value, the printed lines
		commands.put("A2", (hsm, req, rsp) -> {
			req.nextInt();
			Keys.Key k = Keys.random(req.nextText().charAt(0));
			List<String> lines = print(hsm, list(req), hex(k.value), "");
			answer(rsp, k);
			for (String l : lines) {
				rsp.add(l);
			}
			return HsmStandIn.OK;
		});
		// print a key letter: the key's two components (^P, ^Q) and the print fields (^0 ...); request: mode,
		// charset, key under LMK, then seven or eight print fields; answer: the printed lines
		commands.put("NF", (hsm, req, rsp) -> {
			List<String> f = texts(req);
			if (f.size() != 10 && f.size() != 11) {
				return HsmStandIn.ERR_INPUT;
			}
			List<byte[]> c = split(hsm.keys.key(f.get(2)).value, 2);
			for (String l : print(hsm, f.subList(3, f.size()), hex(c.get(0)), hex(c.get(1)))) {
				rsp.add(l);
			}
			return HsmStandIn.OK;
		});
	}

	/** IA, HC, HA, FI: a new key under the ZMK and the LMK; answer: key under ZMK, key under LMK, check value. */
	static String generate(HsmStandIn hsm, Fields req, Fields rsp) {
		Keys.Key zmk = hsm.keys.key(req.nextText());
		char underZmk = req.nextText().charAt(0);
		Keys.Key k = Keys.random(req.nextText().charAt(0));
		req.nextInt();
		rsp.add(underZmk(zmk, as(underZmk, k)));
		return answer(rsp, k);
	}

	/** FA, MI, FK: a key from under the ZMK to under the LMK; answer: key under LMK, check value. */
	static String toLmk(HsmStandIn hsm, Fields req, Fields rsp) {
		Keys.Key zmk = hsm.keys.key(req.nextText());
		String cipher = req.nextText();
		Keys.Key k = fromZmk(zmk, cipher, req.nextText().charAt(0));
		k = as(req.nextText().charAt(0), k);
		req.nextInt();
		return answer(rsp, k);
	}

	/** GC, FM: a key from under the LMK to under the ZMK; answer: key under ZMK, check value. */
	static String toZmk(HsmStandIn hsm, Fields req, Fields rsp) {
		Keys.Key zmk = hsm.keys.key(req.nextText());
		Keys.Key k = hsm.keys.key(req.nextText());
		char underZmk = req.nextText().charAt(0);
		as(req.nextText().charAt(0), k);
		req.nextInt();
		rsp.add(underZmk(zmk, as(underZmk, k))).add(k.checkValue());
		return HsmStandIn.OK;
	}

	/** Answers a key under the LMK and its check value. */
	static String answer(Fields rsp, Keys.Key k) {
		rsp.add(k.cipher()).add(k.checkValue());
		return HsmStandIn.OK;
	}

	/** SI, KI: checks an imported key's check value (when given), stores it (when asked) and answers it. */
	static String imported(HsmStandIn hsm, Fields rsp, Keys.Key k, String cv, boolean store, int index, int type,
			String label) {
		if (!cv.isEmpty() && !cv.equalsIgnoreCase(k.checkValue())) {
			return Keys.ERR_CHECK;
		}
		if (store) {
			store(hsm, index, k, type, label);
		}
		return answer(rsp, k);
	}

	/** Stores a key; the type travels as the number of its hex code and is kept as 3 hex digits. */
	static void store(HsmStandIn hsm, int index, Keys.Key k, int type, String label) {
		hsm.keys.store(index, k, String.format("%03X", type), label);
	}

	/** The same key with another flag of its length; ERR_KEY when the lengths differ. */
	static Keys.Key as(char flag, Keys.Key k) {
		return new Keys.Key(flag, k.value);
	}

	/** A key's clear bytes under a ZMK, ECB with the ZMK's algorithm, as hex. */
	static String underZmk(Keys.Key zmk, Keys.Key k) {
		return hex(Keys.ecb(zmk.engine(), zmk.value, true, k.value));
	}

	/** The key of a flag whose clear bytes are the hex cipher (a leading flag allowed) under a ZMK. */
	static Keys.Key fromZmk(Keys.Key zmk, String cipher, char flag) {
		if (cipher.length() % 2 == 1 && cipher.charAt(0) == flag) {
			cipher = cipher.substring(1);
		}
		return new Keys.Key(flag, Keys.ecb(zmk.engine(), zmk.value, false, Hex.decode(cipher)));
	}

	/** The key of a flag whose value is the XOR of the components (keys under the LMK). */
	static Keys.Key compose(HsmStandIn hsm, char flag, List<String> comps) {
		byte[] x = new byte[Keys.length(flag)];
		for (String c : comps) {
			byte[] v = as(flag, hsm.keys.key(c)).value;
			for (int i = 0; i < x.length; i++) {
				x[i] ^= v[i];
			}
		}
		return new Keys.Key(flag, x);
	}

	/** n components (n > 1) whose XOR is the key: n - 1 random, the last the rest. */
	static List<byte[]> split(byte[] key, int n) {
		if (n < 2) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, n + " components");
		}
		List<byte[]> comps = new ArrayList<byte[]>();
		byte[] last = key.clone();
		for (int i = 1; i < n; i++) {
			byte[] c = new byte[key.length];
			Keys.RANDOM.nextBytes(c);
			for (int j = 0; j < c.length; j++) {
				last[j] ^= c[j];
			}
			comps.add(c);
		}
		comps.add(last);
		return comps;
	}

	/** The derive factor of a number of rounds in levels of 32 hex: 32 hex a round, or 16 hex Y a round for Y || ~Y. */
	static String rounds(int n, String factor) {
		if (n < 1 || factor.length() != 16 * n && factor.length() != 32 * n) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, n + " rounds, factor of " + factor.length() + " hex");
		}
		String f = factor.length() == 32 * n ? factor : "";
		for (int i = 0; f.length() < 32 * n; i += 16) {
			f += Keys.level(factor.substring(i, i + 16));
		}
		return f;
	}

	/** The IV of a derive algorithm: the given one (zeros when empty) for 5, which derives in CBC; none (ECB) for the others. */
	static byte[] iv(int alg, String iv) {
		return alg != 5 ? null : iv == null || iv.isEmpty() ? new byte[16] : Hex.decode(iv);
	}

	/** The MAC of KH and KI: CBC-MAC, zero IV, ISO 9797-1 method 2 padding, the last block as hex. */
	static String mac(Keys.Key k, byte[] data) {
		return hex(MacCommands.mac(k, 1, null, Keys.pad(1, data, k.blockSize())));
	}

	/**
	 * The loaded format filled: ">L" ends a line, ">F" ends a page (a line of a form feed), ">" and 3
	 * digits moves to that column, "^" and a digit is that print field, "^P" and "^Q" the components.
	 */
	static List<String> print(HsmStandIn hsm, List<String> fields, String p, String q) {
		String format = FORMATS.get(hsm);
		if (format == null) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "no print format loaded");
		}
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i), d = i + 1 < format.length() ? format.charAt(i + 1) : 0;
			if (c == '>' && (d == 'L' || d == 'F')) {
				lines.add(line.toString());
				line.setLength(0);
				if (d == 'F') {
					lines.add("\f");
				}
				i++;
			} else if (c == '>' && i + 3 < format.length() && format.substring(i + 1, i + 4).matches("\\d{3}")) {
				int col = Integer.parseInt(format.substring(i + 1, i + 4));
				while (line.length() < col) {
					line.append(' ');
				}
				i += 3;
			} else if (c == '^' && (d == 'P' || d == 'Q' || Character.isDigit(d))) {
				int n = d - '0';
				line.append(d == 'P' ? p : d == 'Q' ? q : n < fields.size() ? fields.get(n) : "");
				i++;
			} else {
				line.append(c);
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	/** The remaining fields as text. */
	static List<String> texts(Fields req) {
		List<String> f = new ArrayList<String>();
		while (true) {
			try {
				f.add(req.nextText());
			} catch (IllegalArgumentException e) {
				return f;
			}
		}
	}

	/** A list field: its count, then each element, as text. */
	static List<String> list(Fields req) {
		int n = req.nextInt();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			l.add(req.nextText());
		}
		return l;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}
}
