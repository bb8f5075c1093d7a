/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 */
package cn.torbenia.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.gcm.GCMMultiplier;
import org.bouncycastle.crypto.modes.gcm.Tables4kGCMMultiplier;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Pack;
import org.bouncycastle.util.encoders.Hex;

/**
 * Symmetric data encryption, GCM, cipher translation and format-preserving encryption.
 * <p>
 * Format-preserving encryption (S3/S4 modes 10 FPE and 11 FFX, FFX being the name FF1 was
 * proposed under) is FF1 of NIST SP 800-38G over a 16-byte block cipher; the numerals are the
 * data's characters in {@link #ALPHABET} cut to the radix. GCM in steps (LW, LX, LY) keeps no
 * state in the stand-in: the context it answers carries J0, the GHASH value and the lengths.
 */
class DataCommands {
	/** the numerals of FF1, radix 2 to 62 */
	static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/** D3/D4 padding flags (0 none, 1 zeros, 2 0x80 and zeros, 3 PKCS#5, 4 ANSI X9.23, 5 PKCS#7) as Keys.pad modes */
	private static final int[] D3_PAD = { 5, 2, 1, 4, 3, 4 };

	static void register(Map<String, Command> commands) {
		// S3 encrypt, S4 decrypt: mode (0 ECB, 1 CBC, 2 CFB, 3 OFB, 4 CTR, 10 FPE, 11 FFX), key type, key,
		// disperse factor, session type, session factor, padding, IV (hex), data, then for modes 10 and 11
		// tweak, data type (not used: the radix sets the numerals), radix; answer: the data
		for (String code : new String[] { "S3", "S4" }) {
			boolean encrypt = code.equals("S3");
			commands.put(code, (hsm, req, rsp) -> {
				int mode = req.nextInt();
				req.next();
				Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
				int pad = req.nextInt();
				byte[] iv = Hex.decode(req.nextText()), data = req.next();
				if (mode == 10 || mode == 11) {
					byte[] tweak = req.next();
					req.next();
					rsp.add(ff1(k, encrypt, tweak, req.nextInt(), new String(data, StandardCharsets.UTF_8)));
				} else {
					rsp.add(crypt(k, mode, pad, iv, encrypt, data));
				}
				return HsmStandIn.OK;
			});
		}
		// S5: decrypt under one key, encrypt under another; request: source mode, key type, key, derive
		// factor, session type, session factor, padding, IV (hex); the same eight for the destination;
		// data; answer: the data under the destination key
		commands.put("S5", (hsm, req, rsp) -> {
			int sm = req.nextInt();
			req.next();
			Keys.Key sk = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			int sp = req.nextInt();
			byte[] siv = Hex.decode(req.nextText());
			int dm = req.nextInt();
			req.next();
			Keys.Key dk = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			int dp = req.nextInt();
			byte[] div = Hex.decode(req.nextText());
			rsp.add(crypt(dk, dm, dp, div, true, crypt(sk, sm, sp, siv, false, req.next())));
			return HsmStandIn.OK;
		});
		// D3 encrypt, D4 decrypt hex data: algorithm (1 DES, 2 3DES, 3 double-length 3DES, 4 AES, 40 SM1,
		// 41 SM4), key type, key, disperse factor, session type, session factor, padding (see D3_PAD), data
		// (hex), IV (hex: CBC; empty: ECB); answer: the data (hex)
		for (String code : new String[] { "D3", "D4" }) {
			boolean encrypt = code.equals("D3");
			commands.put(code, (hsm, req, rsp) -> {
				int alg = req.nextInt();
				req.next();
				Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
				String flags = alg == 1 ? "Z" : alg == 2 ? "XUYT" : alg == 3 ? "XU" : alg == 4 ? "LMN" : alg == 40 ? "P" : alg == 41 ? "R" : "";
				if (flags.indexOf(k.flag) < 0) {
					throw new Keys.Refused(Keys.ERR_KEY, "key flag " + k.flag + " for algorithm " + alg);
				}
				int pad = D3_PAD[req.nextInt()];
				byte[] data = Hex.decode(req.nextText()), iv = Hex.decode(req.nextText());
				rsp.add(Hex.toHexString(crypt(k, iv.length == 0 ? 0 : 1, pad, iv, encrypt, data)).toUpperCase());
				return HsmStandIn.OK;
			});
		}
		// T2: GCM encryption; request: algorithm (0 AES, 22 SM4), key type, key, derive factor, session
		// type, session factor, data, IV (hex), AAD (hex), tag length; answer: cipher, tag (hex)
		commands.put("T2", (hsm, req, rsp) -> {
			Keys.Key k = t2Key(hsm, req);
			byte[] data = req.next(), iv = Hex.decode(req.nextText()), aad = Hex.decode(req.nextText());
			byte[][] c = gcmEncrypt(k, iv, aad, req.nextInt(), data);
			rsp.add(c[0]).add(Hex.toHexString(c[1]).toUpperCase());
			return HsmStandIn.OK;
		});
		// T3: GCM decryption; request: the T2 fields with the cipher for the data and the tag (hex) for
		// its length; answer: the data (a wrong tag answers ERR_CHECK)
		commands.put("T3", (hsm, req, rsp) -> {
			Keys.Key k = t2Key(hsm, req);
			byte[] data = req.next(), iv = Hex.decode(req.nextText()), aad = Hex.decode(req.nextText());
			rsp.add(gcmDecrypt(k, iv, aad, data, Hex.decode(req.nextText())));
			return HsmStandIn.OK;
		});
		// LA: GCM encryption; request: key type, key, derive factor, session type, session factor, data,
		// GCM mode (not used), IV mode (0 the IV given, else a random one), IV length, IV (hex), AAD flag
		// (0 none), AAD, tag length; answer: cipher, IV (hex), tag (hex)
		commands.put("LA", (hsm, req, rsp) -> {
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			byte[] data = req.next();
			req.next();
			byte[] iv = iv(req.nextInt(), req.nextInt(), req.nextText());
			byte[] aad = aad(req.nextInt(), req.next());
			byte[][] c = gcmEncrypt(k, iv, aad, req.nextInt(), data);
			rsp.add(c[0]).add(Hex.toHexString(iv).toUpperCase()).add(Hex.toHexString(c[1]).toUpperCase());
			return HsmStandIn.OK;
		});
		// LB: GCM decryption; request: key, derive factor, session type, session factor, cipher, GCM mode
		// (not used), IV (hex), AAD flag, AAD, tag (hex); answer: the data (a wrong tag answers ERR_CHECK)
		commands.put("LB", (hsm, req, rsp) -> {
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			byte[] data = req.next();
			req.next();
			byte[] iv = Hex.decode(req.nextText()), aad = aad(req.nextInt(), req.next());
			rsp.add(gcmDecrypt(k, iv, aad, data, Hex.decode(req.nextText())));
			return HsmStandIn.OK;
		});
		// LE: GCM encryption; request: key algorithm (not used), key type, key, derive factor, session
		// type, session factor, data, GCM mode (not used), IV mode, IV length, IV (hex), AAD, tag length;
		// answer: cipher, IV, tag (hex text)
		commands.put("LE", (hsm, req, rsp) -> {
			req.next();
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			byte[] data = req.next();
			req.next();
			byte[] iv = iv(req.nextInt(), req.nextInt(), req.nextText()), aad = req.next();
			byte[][] c = gcmEncrypt(k, iv, aad, req.nextInt(), data);
			rsp.add(c[0]).add(iv).add(Hex.toHexString(c[1]).toUpperCase());
			return HsmStandIn.OK;
		});
		// LD: GCM decryption; request: key algorithm (not used), key type, key, derive factor, session
		// type, session factor, cipher, GCM mode (not used), IV (hex), AAD, tag (hex text); answer: the
		// data (a wrong tag answers ERR_CHECK)
		commands.put("LD", (hsm, req, rsp) -> {
			req.next();
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			byte[] data = req.next();
			req.next();
			byte[] iv = Hex.decode(req.nextText()), aad = req.next();
			rsp.add(gcmDecrypt(k, iv, aad, data, Hex.decode(req.nextText())));
			return HsmStandIn.OK;
		});
		// ZJ: GCM data from one key to another; request: source key type, key, derive factor, cipher, GCM
		// mode (not used), IV (hex), AAD flag, AAD, tag (hex); destination key type, key, derive factor, GCM
		// mode (not used), IV mode, IV length, IV (hex), AAD flag, AAD, tag length; answer: cipher, IV
		// (hex), tag (hex)
		commands.put("ZJ", (hsm, req, rsp) -> {
			req.next();
			Keys.Key sk = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			byte[] data = req.next();
			req.next();
			byte[] siv = Hex.decode(req.nextText()), saad = aad(req.nextInt(), req.next());
			data = gcmDecrypt(sk, siv, saad, data, Hex.decode(req.nextText()));
			req.next();
			Keys.Key dk = hsm.keys.key(req.nextText(), req.nextText(), 0, null);
			req.next();
			byte[] iv = iv(req.nextInt(), req.nextInt(), req.nextText()), aad = aad(req.nextInt(), req.next());
			byte[][] c = gcmEncrypt(dk, iv, aad, req.nextInt(), data);
			rsp.add(c[0]).add(Hex.toHexString(iv).toUpperCase()).add(Hex.toHexString(c[1]).toUpperCase());
			return HsmStandIn.OK;
		});
		// LW: start GCM in steps; request: algorithm (not used), 0 decrypt / 1 encrypt, key type, key,
		// derive factor, session type, session factor, IV (hex), AAD; answer: the context
		commands.put("LW", (hsm, req, rsp) -> {
			Gcm g = new Gcm(hsm, req);
			byte[] iv = Hex.decode(req.nextText()), aad = req.next();
			byte[] ctx = new byte[48];
			if (iv.length == 12) {
				System.arraycopy(iv, 0, ctx, 0, 12);
				ctx[15] = 1;
			} else {
				byte[] lens = new byte[16];
				Pack.longToBigEndian(iv.length * 8L, lens, 8);
				System.arraycopy(g.ghash(g.ghash(new byte[16], iv), lens), 0, ctx, 0, 16);
			}
			System.arraycopy(g.ghash(new byte[16], aad), 0, ctx, 16, 16);
			Pack.longToBigEndian(aad.length, ctx, 32);
			rsp.add(ctx);
			return HsmStandIn.OK;
		});
		// LX: data through GCM in steps, whole blocks but for the last step; request: the LW fields up to
		// the session factor, data flag (not used), data, context; answer: the data, the new context
		commands.put("LX", (hsm, req, rsp) -> {
			Gcm g = new Gcm(hsm, req);
			req.next();
			byte[] data = req.next(), ctx = req.next();
			long done = ctx.length == 48 ? Pack.bigEndianToLong(ctx, 40) : -1;
			if (done < 0 || done % 16 != 0) {
				throw new Keys.Refused(HsmStandIn.ERR_INPUT, "no GCM context, or data after a last step");
			}
			byte[] out = new byte[data.length], block = new byte[16];
			for (int i = 0; i < data.length; i += 16) {
				System.arraycopy(ctx, 0, block, 0, 16);
				Pack.intToBigEndian(Pack.bigEndianToInt(ctx, 12) + 1 + (int) (done / 16) + i / 16, block, 12);
				g.e.processBlock(block, 0, block, 0);
				for (int j = i; j < Math.min(i + 16, data.length); j++) {
					out[j] = (byte) (data[j] ^ block[j - i]);
				}
			}
			System.arraycopy(g.ghash(Arrays.copyOfRange(ctx, 16, 32), g.encrypt ? out : data), 0, ctx, 16, 16);
			Pack.longToBigEndian(done + data.length, ctx, 40);
			rsp.add(out).add(ctx);
			return HsmStandIn.OK;
		});
		// LY: finish GCM in steps; request: the LW fields up to the session factor, context, tag length,
		// tag (decryption); answer: the tag (encryption), none (decryption; a wrong tag answers ERR_CHECK)
		commands.put("LY", (hsm, req, rsp) -> {
			Gcm g = new Gcm(hsm, req);
			byte[] ctx = req.next();
			int tagLen = req.nextInt();
			byte[] tag = req.next(), lens = new byte[16];
			Pack.longToBigEndian(Pack.bigEndianToLong(ctx, 32) * 8, lens, 0);
			Pack.longToBigEndian(Pack.bigEndianToLong(ctx, 40) * 8, lens, 8);
			byte[] s = g.ghash(Arrays.copyOfRange(ctx, 16, 32), lens), t = Arrays.copyOf(ctx, 16);
			g.e.processBlock(t, 0, t, 0);
			for (int i = 0; i < 16; i++) {
				t[i] ^= s[i];
			}
			t = Arrays.copyOf(t, tagLen);
			if (g.encrypt) {
				rsp.add(t);
			} else if (!Arrays.equals(t, tag)) {
				throw new Keys.Refused(Keys.ERR_CHECK, "wrong tag");
			}
			return HsmStandIn.OK;
		});
	}

	/** Encrypts (padding, then the mode) or decrypts (the mode, then unpadding) with a key. */
	static byte[] crypt(Keys.Key k, int mode, int pad, byte[] iv, boolean encrypt, byte[] data) {
		return encrypt ? Keys.cipher(k, mode, iv, true, Keys.pad(pad, data, k.blockSize()))
				: Keys.unpad(pad, Keys.cipher(k, mode, iv, false, data));
	}

	/** T2/T3's algorithm, key type and key fields: the key, whose cipher must be the algorithm's. */
	private static Keys.Key t2Key(HsmStandIn hsm, Fields req) {
		int alg = req.nextInt();
		req.next();
		Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
		if ((alg == 22) != k.engine().getAlgorithmName().equals("SM4") || alg != 0 && alg != 22) {
			throw new Keys.Refused(Keys.ERR_KEY, "key flag " + k.flag + " for algorithm " + alg);
		}
		return k;
	}

	/** The key's block cipher, which must have 16-byte blocks (GCM, FF1). */
	static BlockCipher engine16(Keys.Key k) {
		BlockCipher e = k.engine();
		if (e.getBlockSize() != 16) {
			throw new Keys.Refused(Keys.ERR_KEY, "no 16-byte block cipher for key flag " + k.flag);
		}
		return e;
	}

	/** The IV of an IV mode: 0 the one given, of the length given; else a random one of that length. */
	static byte[] iv(int mode, int len, String hex) {
		byte[] iv = mode == 0 ? Hex.decode(hex) : new byte[len];
		if (mode != 0) {
			Keys.RANDOM.nextBytes(iv);
		} else if (iv.length != len) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "IV of " + iv.length + " bytes, not " + len);
		}
		return iv;
	}

	/** The AAD when its flag is set, else none. */
	static byte[] aad(int flag, byte[] aad) {
		return flag == 0 ? new byte[0] : aad;
	}

	/** GCM encryption: cipher and tag of tagLen bytes. */
	static byte[][] gcmEncrypt(Keys.Key k, byte[] iv, byte[] aad, int tagLen, byte[] data) {
		byte[] c = gcm(k, true, iv, aad, tagLen, data);
		return new byte[][] { Arrays.copyOf(c, data.length), Arrays.copyOfRange(c, data.length, c.length) };
	}

	/** GCM decryption; a wrong tag answers ERR_CHECK. */
	static byte[] gcmDecrypt(Keys.Key k, byte[] iv, byte[] aad, byte[] cipher, byte[] tag) {
		byte[] in = Arrays.copyOf(cipher, cipher.length + tag.length);
		System.arraycopy(tag, 0, in, cipher.length, tag.length);
		return gcm(k, false, iv, aad, tag.length, in);
	}

	private static byte[] gcm(Keys.Key k, boolean encrypt, byte[] iv, byte[] aad, int tagLen, byte[] data) {
		GCMBlockCipher c = new GCMBlockCipher(engine16(k));
		c.init(encrypt, new AEADParameters(new KeyParameter(k.value), tagLen * 8, iv, aad));
		byte[] out = new byte[c.getOutputSize(data.length)];
		try {
			c.doFinal(out, c.processBytes(data, 0, data.length, out, 0));
		} catch (InvalidCipherTextException e) {
			throw new Keys.Refused(Keys.ERR_CHECK, "wrong tag");
		}
		return out;
	}

	/** GCM in steps (LW, LX, LY): the key and direction of the request's first fields, and GHASH. */
	private static class Gcm {
		final BlockCipher e;
		final boolean encrypt;
		final GCMMultiplier h = new Tables4kGCMMultiplier();

		Gcm(HsmStandIn hsm, Fields req) {
			req.next();
			encrypt = req.nextInt() == 1;
			req.next();
			Keys.Key k = hsm.keys.key(req.nextText(), req.nextText(), req.nextInt(), req.nextText());
			e = engine16(k);
			e.init(true, new KeyParameter(k.value));
			byte[] hk = new byte[16];
			e.processBlock(hk, 0, hk, 0);
			h.init(hk);
		}

		/** GHASH of x over the data, its last block padded with zeros. */
		byte[] ghash(byte[] x, byte[] data) {
			x = x.clone();
			for (int i = 0; i < data.length; i += 16) {
				for (int j = i; j < Math.min(i + 16, data.length); j++) {
					x[j - i] ^= data[j];
				}
				h.multiplyH(x);
			}
			return x;
		}
	}

	/** FF1 (NIST SP 800-38G) of the numerals x with the key's 16-byte block cipher and the tweak. */
	static String ff1(Keys.Key k, boolean encrypt, byte[] tweak, int radix, String x) {
		BlockCipher e = engine16(k);
		e.init(true, new KeyParameter(k.value));
		BigInteger r = BigInteger.valueOf(radix);
		int n = x.length(), u = n / 2, v = n - u, t = tweak.length;
		if (radix < 2 || radix > ALPHABET.length() || n < 2 || r.pow(n).compareTo(BigInteger.valueOf(1000000)) < 0) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "FF1 of " + n + " numerals of radix " + radix);
		}
		int b = (r.pow(v).subtract(BigInteger.ONE).bitLength() + 7) / 8, d = 4 * ((b + 3) / 4) + 4;
		byte[] p = { 1, 2, 1, (byte) (radix >> 16), (byte) (radix >> 8), (byte) radix, 10, (byte) u, 0, 0, 0, 0, 0, 0, 0, 0 };
		Pack.intToBigEndian(n, p, 8);
		Pack.intToBigEndian(t, p, 12);
		String a = x.substring(0, u), bs = x.substring(u);
		for (int j = 0; j < 10; j++) {
			int i = encrypt ? j : 9 - j, m = i % 2 == 0 ? u : v;
			byte[] q = new byte[t + ((-t - b - 1) % 16 + 16) % 16 + 1 + b];
			System.arraycopy(tweak, 0, q, 0, t);
			q[q.length - b - 1] = (byte) i;
			byte[] num = num(encrypt ? bs : a, radix).toByteArray();
			System.arraycopy(num, Math.max(0, num.length - b), q, q.length - Math.min(b, num.length), Math.min(b, num.length));
			// R = PRF(P || Q): the last block of CBC over P || Q with a zero IV
			byte[] y = new byte[16], s = new byte[(d + 15) / 16 * 16];
			for (int o = 0; o < 16 + q.length; o += 16) {
				for (int z = 0; z < 16; z++) {
					y[z] ^= o == 0 ? p[z] : q[o - 16 + z];
				}
				e.processBlock(y, 0, y, 0);
			}
			System.arraycopy(y, 0, s, 0, 16);
			for (int c = 1; c < s.length / 16; c++) {
				byte[] rc = y.clone();
				for (int z = 0; z < 4; z++) {
					rc[15 - z] ^= (byte) (c >> (8 * z));
				}
				e.processBlock(rc, 0, s, 16 * c);
			}
			BigInteger yv = new BigInteger(1, Arrays.copyOf(s, d)), mod = r.pow(m);
			String c = str(encrypt ? num(a, radix).add(yv).mod(mod) : num(bs, radix).subtract(yv).mod(mod), radix, m);
			if (encrypt) {
				a = bs;
				bs = c;
			} else {
				bs = a;
				a = c;
			}
		}
		return a + bs;
	}

	/** The number the numerals spell in the radix. */
	private static BigInteger num(String x, int radix) {
		BigInteger n = BigInteger.ZERO;
		for (char c : x.toCharArray()) {
			int d = ALPHABET.indexOf(c);
			if (d < 0 || d >= radix) {
				throw new Keys.Refused(HsmStandIn.ERR_INPUT, "'" + c + "' is no numeral of radix " + radix);
			}
			n = n.multiply(BigInteger.valueOf(radix)).add(BigInteger.valueOf(d));
		}
		return n;
	}

	/** The m numerals of x in the radix. */
	private static String str(BigInteger x, int radix, int m) {
		char[] c = new char[m];
		for (int i = m - 1; i >= 0; i--) {
			BigInteger[] qr = x.divideAndRemainder(BigInteger.valueOf(radix));
			c[i] = ALPHABET.charAt(qr[1].intValue());
			x = qr[0];
		}
		return new String(c);
	}
}
