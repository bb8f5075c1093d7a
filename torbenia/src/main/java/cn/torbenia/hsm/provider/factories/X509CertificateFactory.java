package cn.torbenia.hsm.provider.factories;

/**
 * The X.509 certificate factory: BouncyCastle's.
 */
public class X509CertificateFactory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {
}
