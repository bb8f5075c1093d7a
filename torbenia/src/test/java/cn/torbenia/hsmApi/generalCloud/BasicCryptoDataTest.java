package cn.torbenia.hsmApi.generalCloud;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import cn.torbenia.TestHsm;
import cn.torbenia.hsmApi.generalCloud.BasicCrypto.SimpleKey;
import cn.torbenia.standin.Keys;

/**
 * Issue 9's BasicCrypto jobs: symmetric encrypt, decrypt and transfer (symmetric key indexes 200-299).
 * They read stored keys with the key commands of issue 8 (A0, AN, KG).
 */
public class BasicCryptoDataTest {
	/** longer than one device call */
	static final byte[] DATA = new byte[5000];

	/** A new key of the flag stored at the index, under the LMK. */
	static String key(char flag, int index) throws Exception {
		return TestHsm.api().genWorkKey("ZEK", flag, index, "issue 9")[0];
	}

	@Test
	public void encryptDecryptAndTransferSymmetricData() throws Exception {
		HSMConnectionPool hsm = HSMConnectionPool.getInstance(TestHsm.config());
		String sm4 = key('R', 200);
		key('L', 201);
		byte[] c = BasicCrypto.encrypt(hsm, new SimpleKey(sm4, "SYM"), null, null, DATA);
		Cipher bc = Cipher.getInstance("SM4/CBC/PKCS5Padding", "BC");
		bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new Keys().key(sm4).value, "SM4"), new IvParameterSpec(new byte[16]));
		assertArrayEquals(bc.doFinal(DATA), c);
		assertArrayEquals(DATA, BasicCrypto.decrypt(hsm, new SimpleKey(200, "SYM"), null, null, c));
		byte[] t = BasicCrypto.transfer(hsm, 200, "SM4/CBC/PKCS5Padding", new byte[16], 201, "AES/ECB/PKCS5Padding", c);
		assertArrayEquals(DATA, BasicCrypto.decrypt(hsm, new SimpleKey(201, "SYM"), BasicCrypto.MODE.ECB, null, t));
	}
}
