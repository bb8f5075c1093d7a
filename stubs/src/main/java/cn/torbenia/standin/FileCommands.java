/*
 * Part of the stand-in for the HSM (a device this machine lacks): it answers the SDK's commands
 * over TCP as the HSM would.
 *
 * The rules:
 * - Device files are kept in memory by name, each stand-in its own, with the password they were
 *   made with. A missing file answers ERR_NO_KEY (nothing stored under the name), a wrong password
 *   ERR_CHECK, a name that exists already ERR_EXISTS (17, which HsmStoreOutputStream lets pass).
 * - Blockchain keys are BIP32 keys on secp256k1: the root key and chain code are HMAC-SHA512 of
 *   the seed (16-64 bytes) under "Bitcoin seed"; a child by index (decimal text; 2^31 and above
 *   hardened). A private key travels as the protect key's wire text (see Keys), then the hex of
 *   E_protect(its 78-byte BIP32 extended private key), ECB, ISO 9797-1 method 2 padding. Public
 *   keys are the compressed point in hex. Key type 0 is a root key, 1 a child key.
 * - Blockchain signatures are ECDSA, DER: algorithm code 0 signs the data as given (a digest), 1
 *   its SHA-256.
 * - Device performance: the stand-in times its own operations when asked: data type 0 symmetric
 *   (SM4, AES-128, 3DES blocks), 1 asymmetric (SM2, secp256k1 signatures); a field each, e.g.
 *   "SM4 123456/s".
 */
package cn.torbenia.standin;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/** Device files, blockchain keys, device performance. */
class FileCommands {
	/** error code: a file of the name exists already */
	static final String ERR_EXISTS = "17";
	/** a device file: its password and bytes */
	static class DeviceFile {
		String password;
		byte[] data = new byte[0];
	}

	/** the device files of each stand-in, by name */
	private static final Map<HsmStandIn, Map<String, DeviceFile>> FILES = new WeakHashMap<HsmStandIn, Map<String, DeviceFile>>();
	private static final ECParameterSpec K1 = ECNamedCurveTable.getParameterSpec("secp256k1");

	static void register(Map<String, Command> commands) {
		// create a file; request: name, password; answer: no fields
		commands.put("ZS", (hsm, req, rsp) -> {
			String name = req.nextText();
			DeviceFile f = new DeviceFile();
			f.password = req.nextText();
			Map<String, DeviceFile> files = files(hsm);
			synchronized (files) {
				return files.putIfAbsent(name, f) == null ? HsmStandIn.OK : ERR_EXISTS;
			}
		});
		// read a file; request: name, password, offset, length (empty: to the end); answer: file length, the bytes read
		commands.put("ZT", (hsm, req, rsp) -> {
			Map<String, DeviceFile> files = files(hsm);
			synchronized (files) {
				byte[] d = file(files, req.nextText(), req.nextText()).data;
				int offset = req.nextInt();
				String len = req.nextText();
				int from = Math.min(offset, d.length);
				int to = len.isEmpty() ? d.length : Math.min(d.length, from + Integer.parseInt(len));
				rsp.add(String.valueOf(d.length)).add(Arrays.copyOfRange(d, from, to));
			}
			return HsmStandIn.OK;
		});
		// write a file at an offset; request: name, password, offset, data; answer: count of bytes written
		commands.put("ZU", (hsm, req, rsp) -> {
			Map<String, DeviceFile> files = files(hsm);
			synchronized (files) {
				DeviceFile f = file(files, req.nextText(), req.nextText());
				int offset = req.nextInt();
				byte[] data = req.next();
				byte[] d = Arrays.copyOf(f.data, Math.max(f.data.length, offset + data.length));
				System.arraycopy(data, 0, d, offset, data.length);
				f.data = d;
				rsp.add(String.valueOf(data.length));
			}
			return HsmStandIn.OK;
		});
		// delete a file; request: name, password; answer: no fields
		commands.put("ZV", (hsm, req, rsp) -> {
			Map<String, DeviceFile> files = files(hsm);
			synchronized (files) {
				String name = req.nextText();
				file(files, name, req.nextText());
				files.remove(name);
			}
			return HsmStandIn.OK;
		});
		// change a file's password; request: name, old password, new password; answer: no fields
		commands.put("ZW", (hsm, req, rsp) -> {
			Map<String, DeviceFile> files = files(hsm);
			synchronized (files) {
				file(files, req.nextText(), req.nextText()).password = req.nextText();
			}
			return HsmStandIn.OK;
		});
		// list the files; request: none; answer: the names, one a field
		commands.put("ZX", (hsm, req, rsp) -> {
			Map<String, DeviceFile> files = files(hsm);
			synchronized (files) {
				for (String name : files.keySet()) {
					rsp.add(name);
				}
			}
			return HsmStandIn.OK;
		});
		// blockchain root key; request: protect key cipher length, protect key cipher, seed; answer: root private key (cipher), public key (hex), chain code (hex)
		commands.put("B1", (hsm, req, rsp) -> {
			int len = req.nextInt();
			String protect = req.nextText();
			byte[] seed = req.next();
			if (len != protect.length() || seed.length < 16 || seed.length > 64) {
				return HsmStandIn.ERR_INPUT;
			}
			byte[] i = MacCommands.hmac(8, "Bitcoin seed".getBytes("US-ASCII"), seed);
			BigInteger k = key(Arrays.copyOf(i, 32));
			answer(hsm, rsp, protect, 0, new byte[4], 0, Arrays.copyOfRange(i, 32, 64), k);
			return HsmStandIn.OK;
		});
		// blockchain child key; request: parent key type (0 root, 1 child), parent key cipher, index; answer: child private key (cipher), public key (hex), chain code (hex)
		commands.put("B2", (hsm, req, rsp) -> {
			int type = req.nextInt();
			String cipher = req.nextText();
			long index = Long.parseLong(req.nextText().trim());
			ByteBuffer x = ByteBuffer.wrap(xprv(hsm, cipher));
			int depth = x.get(4) & 0xff;
			if (type != (depth == 0 ? 0 : 1)) {
				throw new Keys.Refused(Keys.ERR_KEY, "key type " + type + " for a key of depth " + depth);
			}
			if (index < 0 || index > 0xFFFFFFFFL) {
				return HsmStandIn.ERR_INPUT;
			}
			byte[] chain = Arrays.copyOfRange(x.array(), 13, 45);
			BigInteger parent = new BigInteger(1, Arrays.copyOfRange(x.array(), 46, 78));
			byte[] pub = point(parent);
			byte[] data = ByteBuffer.allocate(37).put(index >= 0x80000000L ? Arrays.copyOfRange(x.array(), 45, 78) : pub)
					.putInt((int) index).array();
			byte[] i = MacCommands.hmac(8, chain, data);
			BigInteger k = key(Arrays.copyOf(i, 32)).add(parent).mod(K1.getN());
			if (k.signum() == 0) {
				throw new Keys.Refused(Keys.ERR_KEY, "no child key at index " + index);
			}
			byte[] fp = MessageDigest.getInstance("RIPEMD160", Keys.BC).digest(MessageDigest.getInstance("SHA-256").digest(pub));
			answer(hsm, rsp, cipher.substring(0, protectLength(cipher)), depth + 1, Arrays.copyOf(fp, 4), (int) index,
					Arrays.copyOfRange(i, 32, 64), k);
			return HsmStandIn.OK;
		});
		// blockchain signature; request: private key (cipher), data, algorithm code; answer: signature (DER)
		commands.put("B3", (hsm, req, rsp) -> {
			byte[] x = xprv(hsm, req.nextText());
			byte[] data = req.next();
			Signature s = Signature.getInstance(algorithm(req.nextInt()), Keys.BC);
			s.initSign(KeyFactory.getInstance("EC", Keys.BC)
					.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, Arrays.copyOfRange(x, 46, 78)), K1)));
			s.update(data);
			rsp.add(s.sign());
			return HsmStandIn.OK;
		});
		// blockchain signature check; request: public key (hex), data, algorithm code, signature; answer: "1" if it verifies, else "0"
		commands.put("B4", (hsm, req, rsp) -> {
			ECPoint q = K1.getCurve().decodePoint(Hex.decode(req.nextText()));
			byte[] data = req.next();
			Signature s = Signature.getInstance(algorithm(req.nextInt()), Keys.BC);
			s.initVerify(KeyFactory.getInstance("EC", Keys.BC).generatePublic(new ECPublicKeySpec(q, K1)));
			s.update(data);
			byte[] sig = req.next();
			boolean ok;
			try {
				ok = s.verify(sig);
			} catch (SignatureException e) {
				ok = false;
			}
			rsp.add(ok ? "1" : "0");
			return HsmStandIn.OK;
		});
		// device performance; request: data type (0 symmetric, 1 asymmetric); answer: the operations a second the stand-in timed, a field each
		commands.put("NR", (hsm, req, rsp) -> {
			int type = req.nextInt();
			if (type == 0) {
				String[] names = { "SM4", "AES-128", "3DES" };
				for (int i = 0; i < names.length; i++) {
					Keys.Key k = Keys.random("RLY".charAt(i));
					byte[] blocks = new byte[64 * k.blockSize()];
					rsp.add(names[i] + " " + timed(() -> Keys.cipher(k, 0, null, true, blocks)) * 64 + "/s");
				}
			} else if (type == 1) {
				for (String curve : new String[] { "sm2p256v1", "secp256k1" }) {
					KeyPairGenerator g = KeyPairGenerator.getInstance("EC", Keys.BC);
					g.initialize(new ECGenParameterSpec(curve));
					Signature s = Signature.getInstance(curve.startsWith("sm2") ? "SM3withSM2" : "SHA256withECDSA", Keys.BC);
					s.initSign(g.generateKeyPair().getPrivate());
					rsp.add((curve.startsWith("sm2") ? "SM2" : "secp256k1") + " " + timed(() -> {
						s.update(new byte[32]);
						s.sign();
					}) + "/s");
				}
			} else {
				return HsmStandIn.ERR_INPUT;
			}
			return HsmStandIn.OK;
		});
	}

	/** An operation NR times. */
	private interface Operation {
		void run() throws Exception;
	}

	/** How many times a second the operation ran, over 20 ms. */
	private static long timed(Operation op) throws Exception {
		long start = System.nanoTime(), n = 0, t;
		do {
			op.run();
			n++;
			t = System.nanoTime() - start;
		} while (t < 20000000L);
		return n * 1000000000L / t;
	}

	/** The device files of a stand-in. */
	private static synchronized Map<String, DeviceFile> files(HsmStandIn hsm) {
		Map<String, DeviceFile> files = FILES.get(hsm);
		if (files == null) {
			FILES.put(hsm, files = new TreeMap<String, DeviceFile>());
		}
		return files;
	}

	/** The file of a name when the password is its own. */
	private static DeviceFile file(Map<String, DeviceFile> files, String name, String password) {
		DeviceFile f = files.get(name);
		if (f == null) {
			throw new Keys.Refused(Keys.ERR_NO_KEY, "no file " + name);
		}
		if (!f.password.equals(password)) {
			throw new Keys.Refused(Keys.ERR_CHECK, "wrong password of file " + name);
		}
		return f;
	}

	/** The secret key of the left half of an HMAC; BIP32 refuses 0 and n or above. */
	private static BigInteger key(byte[] il) {
		BigInteger k = new BigInteger(1, il);
		if (k.signum() == 0 || k.compareTo(K1.getN()) >= 0) {
			throw new Keys.Refused(Keys.ERR_KEY, "no key of this seed");
		}
		return k;
	}

	/** The compressed public point of a secret key. */
	private static byte[] point(BigInteger k) {
		return K1.getG().multiply(k).normalize().getEncoded(true);
	}

	/** The length of the protect key's wire text at the start of a private key cipher. */
	private static int protectLength(String cipher) {
		return cipher.charAt(0) == 'K' ? 5 : 1 + 2 * Keys.length(cipher.charAt(0));
	}

	/** The BIP32 extended private key of a private key cipher. */
	private static byte[] xprv(HsmStandIn hsm, String cipher) {
		int n = protectLength(cipher);
		Keys.Key k = hsm.keys.key(cipher.substring(0, n), null, 0, null);
		byte[] x = Keys.unpad(1, Keys.cipher(k, 0, null, false, Hex.decode(cipher.substring(n))));
		if (x.length != 78) {
			throw new Keys.Refused(Keys.ERR_KEY, "no blockchain key");
		}
		return x;
	}

	/** Answers a key: its private key under the protect key, public key and chain code. */
	private static void answer(HsmStandIn hsm, Fields rsp, String protect, int depth, byte[] parent, int index, byte[] chain,
			BigInteger k) {
		byte[] x = ByteBuffer.allocate(78).putInt(0x0488ADE4).put((byte) depth).put(parent).putInt(index).put(chain).put((byte) 0)
				.put(BigIntegers.asUnsignedByteArray(32, k)).array();
		Keys.Key pk = hsm.keys.key(protect, null, 0, null);
		rsp.add(protect + Hex.toHexString(Keys.cipher(pk, 0, null, true, Keys.pad(1, x, pk.blockSize()))).toUpperCase());
		rsp.add(Hex.toHexString(point(k)).toUpperCase()).add(Hex.toHexString(chain).toUpperCase());
	}

	/** The signature algorithm of an algorithm code. */
	private static String algorithm(int code) {
		if (code != 0 && code != 1) {
			throw new Keys.Refused(HsmStandIn.ERR_INPUT, "algorithm code " + code);
		}
		return code == 0 ? "NONEwithECDSA" : "SHA256withECDSA";
	}
}
