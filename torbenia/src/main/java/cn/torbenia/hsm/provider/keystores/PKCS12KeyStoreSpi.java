package cn.torbenia.hsm.provider.keystores;

/**
 * The P12 key store: BouncyCastle's PKCS#12 key store.
 */
public class PKCS12KeyStoreSpi extends org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi.BCPKCS12KeyStore {
}
