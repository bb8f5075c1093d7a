/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

/**
 * MACs, HMACs and hashes.
 * <ul>
 * <li>MAC algorithms (the algorithm field of D0/D1/S0): 1 ISO 9797-1 algorithm 1 (CBC-MAC with the
 * key's cipher: X9.9 for single DES, the PBOC SM4/AES forms), 3 ISO 9797-1 algorithm 3 (the X9.19
 * retail MAC, double or triple DES keys). The MAC length is in bytes, the leftmost of the last
 * block; 0 keeps the whole block.</li>
 * <li>A TAK, ZAK or ZPK (MA, MC, MU, MS, UQ) MACs by X9.19 when it is double or triple DES, else by
 * ISO 9797-1 algorithm 1; the data is padded with zeros (ISO 9797-1 method 1). Block modes of MU, MS,
 * UQ: 0 the only block, 1 the first, 2 a middle one, 3 the last; 1 and 2 answer the chaining value
 * (the IV of the next call), 2 and 3 take it.</li>
 * <li>Hash algorithm flags: 1 SHA-1, 2 MD5, 3 ISO/IEC 10118-2 (MDC-2 over DES, zero padding: BouncyCastle
 * has none, so it is built here on its DES), 5 SHA-224, 6 SHA-256, 7 SHA-384, 8 SHA-512, 20 SM3; with
 * SM3 and an SM2 public key (64 bytes x||y, 65 bytes 04||x||y, or DER) the hash starts with the SM2
 * Z value of the user ID ("1234567812345678" when none is given). A hash context (H1-H3) is the hash
 * flag and the hash's state under the test LMK (3DES-ECB, ISO 9797-1 method 2 padding): BouncyCastle's
 * encoded state, MDC-2's own, and SM3's fields (BouncyCastle 1.66 encodes no SM3 state); the stand-in
 * keeps none.</li>
 * </ul>
 */
class MacCommands {
	/** LR's hash algorithm numbers (1 SM3, 2 SHA-1, 3 SHA-224, 4 SHA-256) as hash flags */
	private static final int[] LR_HASH = { -1, 20, 1, 5, 6 };
	/** SM3Digest's state: its own fields, then GeneralDigest's */
	private static final String[] SM3_STATE = { "V", "inwords", "xOff", "xBuf", "xBufOff", "byteCount" };

	static void register(Map<String, Command> commands) {
		// D0, S0: MAC of hex data; request: algorithm, MAC length, key type, key, disperse factor,
		// session type, session factor, padding, data (hex), IV (hex); answer: MAC (hex)
		Command gen = (hsm, req, rsp) -> {
			rsp.add(hex(macOf(hsm, req)));
			return HsmStandIn.OK;
		};
		commands.put("D0", gen);
		commands.put("S0", gen);
		// D1: check a MAC; request: as D0, then the MAC (hex); answer: "1" if it matches, else "0"
		commands.put("D1", (hsm, req, rsp) -> {
			String mac = hex(macOf(hsm, req));
			rsp.add(mac.equalsIgnoreCase(req.nextText()) ? "1" : "0");
			return HsmStandIn.OK;
		});
		// MA: MAC with a TAK; request: TAK, data (hex); answer: MAC (8 hex)
		commands.put("MA", (hsm, req, rsp) -> {
			rsp.add(takMac(hsm.keys.key(req.nextText()), req.nextText()));
			return HsmStandIn.OK;
		});
		// MC: check a MAC with a TAK; request: TAK, MAC (8 hex), data (hex); answer: the MAC, or ERR_CHECK
		commands.put("MC", (hsm, req, rsp) -> {
			Keys.Key k = hsm.keys.key(req.nextText());
			String mac = req.nextText();
			String own = takMac(k, req.nextText());
			if (!own.equalsIgnoreCase(mac)) {
				return Keys.ERR_CHECK;
			}
			rsp.add(own);
			return HsmStandIn.OK;
		});
		// MU, MS: MAC of a block of data; request: block mode (0-3), key type, key length (0 single,
		// 1 double), data type (0 binary, 1 hex), key, IV (hex), data; answer: MAC or chaining value (hex)
		Command block = (hsm, req, rsp) -> {
			int mode = req.nextInt();
			req.nextInt();
			int keyLength = req.nextInt(), dataType = req.nextInt();
			Keys.Key k = hsm.keys.key(req.nextText());
			String iv = req.nextText();
			byte[] data = req.next();
			data = dataType == 1 ? Hex.decode(data) : data;
			if (isDes(k) && keyLength == 1 != k.value.length > 8) {
				throw new Keys.Refused(Keys.ERR_KEY, "key length " + keyLength + " for a key of " + k.value.length + " bytes");
			}
			rsp.add(hex(blockMac(k, mode, iv, data)));
			return HsmStandIn.OK;
		};
		commands.put("MU", block);
		commands.put("MS", block);
		// UQ: MAC of a block of data with a ZPK; request: block mode (0-3), key, IV (hex, empty for
		// modes 0 and 1), data, MAC length in bytes (0 the whole block); answer: MAC or chaining value (hex)
		commands.put("UQ", (hsm, req, rsp) -> {
			int mode = req.nextInt();
			Keys.Key k = hsm.keys.key(req.nextText());
			byte[] mac = blockMac(k, mode, req.nextText(), req.next());
			rsp.add(hex(mode == 0 || mode == 3 ? cut(mac, req.nextInt()) : mac));
			return HsmStandIn.OK;
		});
		// HX: HMAC under a key; request: hash flag, key type, key, data; answer: HMAC
		commands.put("HX", (hsm, req, rsp) -> {
			int flag = req.nextInt();
			req.nextInt();
			rsp.add(hmac(flag, hsm.keys.key(req.nextText()).value, req.next()));
			return HsmStandIn.OK;
		});
		// LR: HMAC under a plain key; request: hash algorithm (1 SM3, 2 SHA-1, 3 SHA-224, 4 SHA-256),
		// key, data; answer: HMAC
		commands.put("LR", (hsm, req, rsp) -> {
			int alg = req.nextInt();
			rsp.add(hmac(alg >= 1 && alg < LR_HASH.length ? LR_HASH[alg] : -1, req.next(), req.next()));
			return HsmStandIn.OK;
		});
		// 3C, GM: hash in one go; request: hash flag, data, user ID, public key; answer: digest
		Command hash = (hsm, req, rsp) -> {
			int flag = req.nextInt();
			byte[] data = req.next();
			rsp.add(hash(digest(flag, req.next(), req.next()), data));
			return HsmStandIn.OK;
		};
		commands.put("3C", hash);
		commands.put("GM", hash);
		// H1: start a hash; request: hash flag, user ID, public key; answer: hash context
		commands.put("H1", (hsm, req, rsp) -> {
			int flag = req.nextInt();
			rsp.add(context(flag, digest(flag, req.next(), req.next())));
			return HsmStandIn.OK;
		});
		// H2: hash more data; request: hash context, data; answer: the new hash context
		commands.put("H2", (hsm, req, rsp) -> {
			byte[] s = Keys.unseal(req.next()), data = req.next();
			Digest d = running(s);
			d.update(data, 0, data.length);
			rsp.add(context(s[0], d));
			return HsmStandIn.OK;
		});
		// H3: finish a hash; request: hash context; answer: digest
		commands.put("H3", (hsm, req, rsp) -> {
			rsp.add(hash(running(Keys.unseal(req.next()))));
			return HsmStandIn.OK;
		});
	}

	/** The MAC of a D0/D1/S0 request's fields, cut to its MAC length. */
	private static byte[] macOf(HsmStandIn hsm, Fields req) {
		int alg = req.nextInt(), len = req.nextInt();
		req.nextInt();
		String wire = req.nextText(), disperFactor = req.nextText();
		int sessionType = req.nextInt();
		Keys.Key k = hsm.keys.key(wire, disperFactor, sessionType, req.nextText());
		int pad = req.nextInt();
		byte[] data = Keys.pad(pad, Hex.decode(req.nextText()), k.blockSize());
		return cut(mac(k, alg, Hex.decode(req.nextText()), data), len);
	}

	/**
	 * The MAC of whole blocks of data: alg 1 ISO 9797-1 algorithm 1 (CBC-MAC with the key's cipher),
	 * 3 ISO 9797-1 algorithm 3 (X9.19, double or triple DES). The IV is one block (zeros when empty);
	 * there is one block of data at least.
	 */
	static byte[] mac(Keys.Key k, int alg, byte[] iv, byte[] data) {
		int bs = k.blockSize();
		iv = iv == null || iv.length == 0 ? new byte[bs] : iv;
		if (iv.length != bs || data.length % bs != 0 || data.length == 0) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "IV of " + iv.length + " or data of " + data.length + " bytes");
		}
		Mac m;
		if (alg == 1) {
			m = new CBCBlockCipherMac(k.engine(), bs * 8);
		} else if (alg == 3) {
			if (!isDes(k) || k.value.length == 8) {
				throw new Keys.Refused(Keys.ERR_KEY, "X9.19 takes a double or triple DES key, not flag " + k.flag);
			}
			m = new ISO9797Alg3Mac(new DESEngine());
		} else {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "MAC algorithm " + alg);
		}
		m.init(new ParametersWithIV(new KeyParameter(k.value), iv));
		m.update(data, 0, data.length);
		byte[] out = new byte[m.getMacSize()];
		m.doFinal(out, 0);
		return out;
	}

	/** The MAC of a TAK/ZAK/ZPK: X9.19 for a double or triple DES key, else ISO 9797-1 algorithm 1. */
	static byte[] mac(Keys.Key k, byte[] iv, byte[] data) {
		return mac(k, isDes(k) && k.value.length > 8 ? 3 : 1, iv, Keys.pad(2, data, k.blockSize()));
	}

	/** A block of a MAC in parts: modes 0 and 3 answer the MAC, 1 and 2 the chaining value. */
	static byte[] blockMac(Keys.Key k, int mode, String iv, byte[] data) {
		byte[] v = mode == 2 || mode == 3 ? Hex.decode(iv) : null;
		if (mode == 0 || mode == 3) {
			return mac(k, v, data);
		} else if (mode != 1 && mode != 2) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "block mode " + mode);
		}
		// X9.19 chains single DES under the key's left half
		Keys.Key c = isDes(k) ? new Keys.Key('Z', Arrays.copyOf(k.value, 8)) : k;
		return mac(c, 1, v, Keys.pad(5, data, k.blockSize()));
	}

	/** The TAK MAC of hex data: the leftmost 4 bytes, 8 hex. */
	private static String takMac(Keys.Key k, String data) {
		return hex(cut(mac(k, null, Hex.decode(data)), 4));
	}

	private static boolean isDes(Keys.Key k) {
		return k.flag == 'Z' || k.flag == 'X' || k.flag == 'U' || k.flag == 'Y' || k.flag == 'T';
	}

	/** The leftmost len bytes of a MAC; 0 keeps it whole. */
	private static byte[] cut(byte[] mac, int len) {
		if (len < 0 || len > mac.length) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "MAC length " + len);
		}
		return len == 0 ? mac : Arrays.copyOf(mac, len);
	}

	private static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	/** A new hash of a flag (see the class comment). */
	static Digest digest(int flag) {
		switch (flag) {
		case 1:
			return new SHA1Digest();
		case 2:
			return new MD5Digest();
		case 3:
			return new Mdc2();
		case 5:
			return new SHA224Digest();
		case 6:
			return new SHA256Digest();
		case 7:
			return new SHA384Digest();
		case 8:
			return new SHA512Digest();
		case 20:
			return new SM3Digest();
		default:
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "hash algorithm " + flag);
		}
	}

	/** A new hash of a flag; SM3 with a public key starts with the SM2 Z value of the user ID. */
	static Digest digest(int flag, byte[] userId, byte[] publicKey) {
		Digest d = digest(flag);
		if (flag == 20 && publicKey.length > 0) {
			byte[] z = z(userId, publicKey);
			d.update(z, 0, z.length);
		}
		return d;
	}

	/** The SM2 Z value of a user ID and a public key (64 bytes X||Y, 65 bytes 04||X||Y, or DER). */
	static byte[] z(byte[] userId, byte[] publicKey) {
		byte[] q = publicKey.length == 64 ? org.bouncycastle.util.Arrays.prepend(publicKey, (byte) 4)
				: publicKey.length == 65 ? publicKey : SubjectPublicKeyInfo.getInstance(publicKey).getPublicKeyData().getBytes();
		return EccCommands.z(userId, EccCommands.curve(7).getCurve().decodePoint(q));
	}

	/** The HMAC of data under a key with the hash of a flag. */
	static byte[] hmac(int flag, byte[] key, byte[] data) {
		HMac m = new HMac(digest(flag));
		m.init(new KeyParameter(key));
		m.update(data, 0, data.length);
		byte[] out = new byte[m.getMacSize()];
		m.doFinal(out, 0);
		return out;
	}

	/** The hash of the parts with a new digest. */
	static byte[] hash(Digest d, byte[]... parts) {
		for (byte[] p : parts) {
			d.update(p, 0, p.length);
		}
		byte[] h = new byte[d.getDigestSize()];
		d.doFinal(h, 0);
		return h;
	}

	/** The hash context of a running hash: its flag and state under the test LMK. */
	private static byte[] context(int flag, Digest d) throws Exception {
		byte[] s = d instanceof EncodableDigest ? ((EncodableDigest) d).getEncodedState() : sm3((SM3Digest) d, null);
		return Keys.seal(org.bouncycastle.util.Arrays.prepend(s, (byte) flag));
	}

	/** The running hash of an opened hash context: the flag, then the state. */
	private static Digest running(byte[] opened) throws Exception {
		Digest d = digest(opened[0]);
		byte[] state = Arrays.copyOfRange(opened, 1, opened.length);
		if (d instanceof SM3Digest) {
			sm3((SM3Digest) d, state);
			return d;
		}
		return d.getClass().getDeclaredConstructor(byte[].class).newInstance(state);
	}

	/** SM3's state: its fields (SM3_STATE) read (state null) or written (state given) through reflection. */
	private static byte[] sm3(SM3Digest d, byte[] state) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		DataInputStream in = state == null ? null : new DataInputStream(new ByteArrayInputStream(state));
		for (int i = 0; i < SM3_STATE.length; i++) {
			Field f = (i < 3 ? SM3Digest.class : GeneralDigest.class).getDeclaredField(SM3_STATE[i]);
			f.setAccessible(true);
			Object v = f.get(d);
			if (v.getClass().isArray()) {
				for (int j = 0; j < Array.getLength(v); j++) {
					if (in == null) {
						out.writeInt(Array.getInt(v, j));
					} else {
						Array.set(v, j, v instanceof byte[] ? (Object) (byte) in.readInt() : in.readInt());
					}
				}
			} else if (in == null) {
				out.writeLong(((Number) v).longValue());
			} else {
				f.set(d, v instanceof Integer ? (Object) (int) in.readLong() : in.readLong());
			}
		}
		return b.toByteArray();
	}
	/**
	 * MDC-2, ISO/IEC 10118-2 hash-function 2 with DES: h and hh start as 0x52.. and 0x25..; for each
	 * 8-byte block X (the last one padded with zeros), the second and third bits of their first bytes
	 * are set to 10 and 01, A = E_h(X) ^ X, B = E_hh(X) ^ X, then h = A_L || B_R, hh = B_L || A_R.
	 * The digest is h || hh. Its encoded state is h, hh, the block and the block's length.
	 */
	static class Mdc2 implements Digest, EncodableDigest {
		private final byte[] h = new byte[8], hh = new byte[8], block = new byte[8];
		private int n;

		Mdc2() {
			reset();
		}

		Mdc2(byte[] state) {
			System.arraycopy(state, 0, h, 0, 8);
			System.arraycopy(state, 8, hh, 0, 8);
			System.arraycopy(state, 16, block, 0, 8);
			n = state[24];
		}

		public byte[] getEncodedState() {
			return org.bouncycastle.util.Arrays.concatenate(h, hh, block, new byte[] { (byte) n });
		}

		public String getAlgorithmName() {
			return "MDC2";
		}

		public int getDigestSize() {
			return 16;
		}

		public void update(byte in) {
			block[n++] = in;
			if (n == 8) {
				step();
			}
		}

		public void update(byte[] in, int off, int len) {
			for (int i = 0; i < len; i++) {
				update(in[off + i]);
			}
		}

		private void step() {
			h[0] = (byte) (h[0] & 0x9f | 0x40);
			hh[0] = (byte) (hh[0] & 0x9f | 0x20);
			byte[] a = Keys.ecb(new DESEngine(), h, true, block), b = Keys.ecb(new DESEngine(), hh, true, block);
			for (int i = 0; i < 8; i++) {
				a[i] ^= block[i];
				b[i] ^= block[i];
			}
			System.arraycopy(a, 0, h, 0, 4);
			System.arraycopy(b, 4, h, 4, 4);
			System.arraycopy(b, 0, hh, 0, 4);
			System.arraycopy(a, 4, hh, 4, 4);
			n = 0;
		}

		public int doFinal(byte[] out, int off) {
			if (n > 0) {
				Arrays.fill(block, n, 8, (byte) 0);
				step();
			}
			System.arraycopy(h, 0, out, off, 8);
			System.arraycopy(hh, 0, out, off + 8, 8);
			reset();
			return 16;
		}

		public void reset() {
			Arrays.fill(h, (byte) 0x52);
			Arrays.fill(hh, (byte) 0x25);
			n = 0;
		}
	}
}
