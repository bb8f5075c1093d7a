package cn.torbenia.hsmApi.generalCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import cn.torbenia.TestHsm;
import cn.torbenia.exceptions.TAException;

/** KeyManager.genSymmetricKey and BasicCrypto.getKeyInfo against the stand-in (symmetric key indexes 100-199). */
public class KeyCommandsTest {
	@Test
	public void genSymmetricKeyGeneratesAndDerives() throws Exception {
		HSMConnectionPool hsm = HSMConnectionPool.getInstance(TestHsm.config());
		String[] src = KeyManager.genSymmetricKey(hsm, "R");
		String[] a = KeyManager.genSymmetricKey(hsm, "R", src[0], 0, "", new String[] { "0123456789ABCDEF" }, 0x00A);
		String[] b = KeyManager.genSymmetricKey(hsm, "R", src[0], 0, "", new String[] { "01234567", "89ABCDEF" }, 0x00A);
		assertEquals(a[1], b[1]);
	}

	@Test
	public void getKeyInfoReadsTypeAndFlag() throws Exception {
		HSMConnectionPool hsm = HSMConnectionPool.getInstance(TestHsm.config());
		TestHsm.api().genWorkKey("ZEK", 'X', 150, "bc");
		try {
			BasicCrypto.encrypt(hsm, null, null, null, null);
		} catch (TAException e) {
			// sets BasicCrypto's HardLib before the missing data fails
		}
		BasicCrypto.SymmKeyAttribute a = BasicCrypto.getKeyInfo(150);
		assertEquals(0x00A, a.getKeyType());
		assertEquals('X', a.getKeyAlg());
		try {
			BasicCrypto.getKeyInfo(151);
			fail();
		} catch (TAException e) {
			assertEquals("46", e.getMessage());
		}
	}
}
