/*
 * Converts RSA keys between raw big-endian modulus and exponent bytes and ASN.1 DER structures
 * using Bouncy Castle. encodeRsaPublicKey writes a SEQUENCE of two INTEGERs, and
 * rsaDerPublicKeyDecode reads that same shape back. loadRsaPublicKey first pulls a BIT STRING out
 * of an outer sequence and then parses the INTEGERs inside it. loadRsaPrivateKey collects INTEGERs
 * that follow a nested sequence. The methods share no state and can be called in any order.
 */
package cn.torbenia.hsmApi.hsmGeneralFinance.Utils;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERSequenceGenerator;
import cn.torbenia.kits.Forms;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;

public class RasKeyUtils {
    /**
     *  用于生成openssl可识别pem的一种类型
     * @throws IOException
     */
    public static byte[] encodeRsaPublicKey(byte[] n, byte[] e) throws IOException {
        // Both inputs are read as unsigned magnitudes, so a modulus with its top bit set gains a
        // 0x00 sign byte in its DER INTEGER; exponent 01 00 01 encodes as 02 03 01 00 01.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DERSequenceGenerator seqGen = new DERSequenceGenerator(bOut);
        seqGen.addObject(new ASN1Integer(new BigInteger(1, n)));
        seqGen.addObject(new ASN1Integer(new BigInteger(1, e)));
        // The generator buffers internally and writes the finished SEQUENCE into bOut only here,
        // so bOut stays empty until close.
        seqGen.close();
        return bOut.toByteArray();
    }

    /**
     * 解析PRIVATE KEY
     * @throws Exception
     */
    public static ArrayList<byte[]> loadRsaPrivateKey(byte[] data) throws Exception {
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        ASN1StreamParser aIn = new ASN1StreamParser(data);
        ASN1SequenceParser seq = (ASN1SequenceParser) aIn.readObject();
        Object o;

        // Once a nested sequence is met, the inner loop keeps reading later elements from the
        // outer parser, not from the nested one, and keeps every INTEGER it finds.
        while ((o = seq.readObject()) != null) {
            if (o instanceof ASN1SequenceParser) {
                while ((o = seq.readObject()) != null) {
                    if (o instanceof ASN1Integer) {
                        ASN1Integer asn1Integer = (ASN1Integer) o;
                        byte[] value = asn1Integer.getValue().toByteArray();
                        // BigInteger.toByteArray adds a sign byte when the top bit is set; for
                        // example 197 gives 00 C5, which is trimmed to C5, and a zero value ends
                        // up as an empty array.
                        if (value[0] == 0x00) {
                            value = Arrays.copyOfRange(value, 1, value.length);

                        }
                        result.add(value);
                    }
                }
            }
        }
        // Drops the first collected integer; if none was collected, ArrayList throws
        // IndexOutOfBoundsException.
        result.remove(0);
        return result;
    }

    /**
     * 解析public key
     * @throws Exception
     */
    public static ArrayList<byte[]> loadRsaPublicKey(byte[] data) throws Exception {
        ArrayList<byte[]> result = new ArrayList<byte[]>();

        ASN1StreamParser aIn = new ASN1StreamParser(data);
        ASN1SequenceParser seq = (ASN1SequenceParser) aIn.readObject();
        Object o;
        byte[] keyBytes = null;
        // As in loadRsaPrivateKey, the elements after a nested sequence are read from the outer
        // parser, and the last BIT STRING seen supplies the inner encoding.
        while ((o = seq.readObject()) != null) {
            if (o instanceof ASN1SequenceParser) {
                while ((o = seq.readObject()) != null) {
                    if (o instanceof ASN1BitString) {
                        ASN1BitString aBitString =(ASN1BitString) o;
                        keyBytes =aBitString.getBytes();
                    }

                }
            }
        }

        // With no BIT STRING the result is an empty list; otherwise its bytes are parsed as a
        // SEQUENCE and its INTEGERs are returned in order.
        if(keyBytes!=null){
            aIn = new ASN1StreamParser(keyBytes);
            seq = (ASN1SequenceParser) aIn.readObject();

            while ((o = seq.readObject()) != null) {
                if (o instanceof ASN1Integer) {
                    ASN1Integer asn1Integer = (ASN1Integer) o;
                    // Unlike loadRsaPrivateKey, the sign byte is kept here, so a modulus with its
                    // top bit set starts with 00.
                    byte [] value=asn1Integer.getValue().toByteArray();
                    result.add(value);
                }
            }
        }

        return result;
    }

    /**
     * 解析der格式公钥
     *
     * @throws Exception
     */
    public static ArrayList<byte[]> rsaDerPublicKeyDecode(byte[] keyEncoded) throws Exception {
        ArrayList<byte[]> result = new ArrayList<byte[]>();

        Enumeration<?> elements = null;
        ASN1Sequence aSeq = null;
        ASN1InputStream aIn = null;
        byte[] modulus = new byte[0];
        byte[] exponent = new byte[0];
        try {
            aIn = new ASN1InputStream(keyEncoded);
            // Takes the first INTEGER as the modulus and the second as the exponent, keeping any
            // sign byte.
            aSeq = (ASN1Sequence) aIn.readObject();
            aIn.close();
            elements = aSeq.getObjects();
            modulus = ((ASN1Integer) elements.nextElement()).getValue().toByteArray();
            exponent = ((ASN1Integer) elements.nextElement()).getValue().toByteArray();
            result.add(modulus);
            result.add(exponent);
        } catch (IOException e) {
            throw new Exception("RSA  der编码拆分异常");
        }
        return result;
    }


    /**
     * Prints each parsed private-key and public-key component as hex, then the DER encoding of a
     * sample modulus with exponent 010001.
     */
    public static void main(String[] args) throws Exception {

        ArrayList<byte[]> privateKey =loadRsaPrivateKey(Base64.decode("RSA_PRIVATE_KEY_BASE64_PLACEHOLDER"));
        for (byte[] s:privateKey){
            System.out.println(Forms.byteToHexString(s));
        }
        System.out.println("-------------------------------------------------------");
        ArrayList<byte[]> publicKey =loadRsaPublicKey(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxmDAFzWPG0CoYuqv6+oN2QTi7ibhzb9ZuQ5lT9pte/0dppt3YR6L6rJDstQt2sVFFsqfrh7AhaLqFjLqr8/JcgDNcFsra9BQz2NJqaOC+SpihqfKD8srUTp55n9x5TwZHf13xeJf3lIbndI4A4TmQFC1HeLEGfUshce/2TD2EvXBfIxYiCXGDUEzXr3xEBCWV2ZCDAWgyo/Dx2CQj0gHVkD0v+Mbk1+X9xDp3qXNnbfxOSswxlMg2eRQ8Tqt9MJfq9DZL90AW5QiirLeREyvPVLt8MaQFn/dicAhayXW0ZjXI3JHlvSEwvWHiyVEjMDhEdbp+PMgC7Ma+DVuhyKLDwIDAQAB"));
        for (byte[] s:publicKey){
            System.out.println(Forms.byteToHexString(s));
        }


        System.out.println(Forms.byteToHexString(encodeRsaPublicKey(Forms.hexStringToByte("B98CA12EEA8797D134A30810113E9B15FC8F747546E95F1E38100D435B198F6A461DDB364068557B4BCEFEB2E37490FD435A6EF8B5235931AF5E473ECAA86B8B8595008BBD983FF28C0DBCB4C00F027D138D8183E9509D88A765EF3EAC99E8F5CFE64F3B50158CA957B9F2E0F24E95290DDFE68A00EECA5EB42AC8C96BD69CA0C55CC66D11D0D4558B237C9FE4DC145DC8A6558755C093E62936D03778BF8A5D10FAD406026C231BA1DD298DB26C51E49481F9FA5E693501A2BEADFA5F44859AE5C834E5F63E64C74121618BAE465C34A92812EB6EF0E5C0B9A1C0A80E2F9FC6CE038432422C59C9AB97088AC345734279D4F8FE4C448D61E745FCEED137C447"), Forms.hexStringToByte("010001"))));
    }


}
