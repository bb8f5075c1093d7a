package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.Driver;
import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Validator;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import java.util.ArrayList;

/**
 * 通用金融安全服务模块
 */
public class hsmGeneralFinance
{

    private HardLib hardLib = null;		// 硬件操作类


    /***
     * 接口名称：对称密钥获取信息
     */
    public class SymmKeyAttribute {
        int keyType;
        char keyAlg;
        String keyCV;
        String label;
        String updateTime;

        public int getKeyType() {
            return keyType;
        }

        public char getKeyAlgFlag() {
            return keyAlg;
        }

        public String getKeyCV() {
            return keyCV;
        }

        public String getKeyLabel() {
            return label;
        }

        public String getUpdateTime() {
            return updateTime;
        }
    }

    public static int maxBlockSize = 4096;
    /***
     * 接口名称：对称密钥分组解密
     * 接口说明：本接口使用对称密钥(根据密钥索引)对密文分组数据进行对称算法解密
     * 参数说明：int keyIndex         	解密密钥索引
     * String transformation 算法/模式/填充，例如 AES/CBC/NoPadding
     *       模式可为 ECB、CBC、CFB、OFB
     * byte[] initVector    	解密初始化向量
     * byte[] inData        	待解密密文数据
     * 参数返回：解密后的数据
     *
     * 异常返回：抛出异常
     */
    public byte[] bufferDecrypt(int keyIndex, String transformation, byte[] initVector, byte[] inData) throws TAException {
        int encMode = 0;
        SymmKeyAttribute attrib = getKeyInfo(keyIndex);

        String[] algs = transformation.toUpperCase().split("/");
        if (algs.length < 3) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Not enough Algument in provider<>", transformation);
        }

        if (algs[0].endsWith("AES") && (attrib.keyAlg != 'N' && attrib.keyAlg != 'M' && attrib.keyAlg != 'L')
                || algs[0].endsWith("SM4") && (attrib.keyAlg != 'R')
                || algs[0].endsWith("SM1") && (attrib.keyAlg != 'P')
                || algs[0].endsWith("SM7") && (attrib.keyAlg != 'Q')
                || algs[0].endsWith("DES") && (attrib.keyAlg != 'Z' && attrib.keyAlg != 'X' && attrib.keyAlg != 'Y')) {
            Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0], keyIndex);
            throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Algument<%s> not match to key<%d>", algs[0], keyIndex);
        }
        if (algs[1].equals("ECB")) {
            encMode = 0;
        } else if (algs[1].equals("CBC")) {
            encMode = 1;
        } else if (algs[1].equals("CFB")) {
            encMode = 2;
        } else if (algs[1].equals("OFB")) {
            encMode = 3;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
            throw new TAException(ErrorCodes.FRMERR_ALGORITHM_INVALID, "Encrypt Mode <%s> Invalid.", algs[1]);
        }

        Driver.PaddingMode padMode = Driver.PaddingMode.getObject(algs[2]);
        if (padMode == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Padding Mode <%s> Invalid.", algs[2]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Padding Mode <%s> Invalid.", algs[2]);
        }

        if (inData == null) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null parameter for inData.");
        }

        byte[] inBlock = null;
        byte[] outBlock = null;
        int offset = 0;

        //1.解密数据分组
        if (maxBlockSize < inData.length) {
            inBlock = new byte[maxBlockSize];
        } else {
            inBlock = new byte[inData.length];
        }
        System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
        //输出缓冲按密文长度加余量申请
        byte[] outData = new byte[inData.length + initVector.length + 16];
        //2.分块解密数据
        while (inData.length - offset > maxBlockSize) {
            //2.1 单块解密，不填充
            outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType, keyIndex, null, 0, null, Driver.PaddingMode.NONE.getValue(), Forms.byteToHexString(initVector), inBlock);
            //2.2 更新初始化向量
            switch (encMode) {
                case 0:    //ECB
                    break;
                case 1:    //CBC
                    //本块的最后一段密文作为下块的初始化向量
                    System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
                    break;
                case 2:    //CFB
                    //本块的最后一段密文作为下块的初始化向量
                    System.arraycopy(inBlock, inBlock.length - initVector.length, initVector, 0, initVector.length);
                    break;
                case 3:    //OFB
                    //本块的密文与原文的异或结果作为下块的初始化向量
                    int o = inBlock.length - initVector.length;
                    for (int i = 0; i < initVector.length; i++) {
                        initVector[i] = (byte) ((inBlock[o + i] ^ outBlock[o + i]) & 0xff);
                    }
                    break;
                default:
                    break;
            }
            //2.3 解密结果写入输出
            System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
            //2.4 偏移输出长度
            offset += outBlock.length;
            //2.5 定位下一块的解密数据
            if (maxBlockSize > inData.length - offset) {
                inBlock = new byte[inData.length - offset];
            }
            System.arraycopy(inData, offset, inBlock, 0, inBlock.length);
        }

        //3.CFB/OFB无填充时，补齐到初始化向量长度的整数倍后解密
        if ((encMode == 3 || encMode == 2) && padMode.getValue() == Driver.PaddingMode.NONE.getValue()) {
            byte[] tmpBlock = null;
            //1.填满初始化向量的整数倍
            tmpBlock = new byte[((inBlock.length + initVector.length - 1) / initVector.length) * initVector.length];
            System.arraycopy(inBlock, 0, tmpBlock, 0, inBlock.length);
            outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType, keyIndex, null, 0, null, padMode.getValue(), Forms.byteToHexString(initVector), tmpBlock);
            //2.填满后取原文长度结果
            if (outBlock != null) {
                System.arraycopy(outBlock, 0, outData, offset, inBlock.length);
                offset += inBlock.length;
            }
            byte[] ret = new byte[offset];
            System.arraycopy(outData, 0, ret, 0, offset);
            return ret;
        } else //4.解密最后一块
        {
            outBlock = hardLib.S4_symmDecryptData(encMode, attrib.keyType, keyIndex, null, 0, null, padMode.getValue(), Forms.byteToHexString(initVector), inBlock);
            //5.获取解密结果
            if (outBlock != null) {
                System.arraycopy(outBlock, 0, outData, offset, outBlock.length);
                offset += outBlock.length;
            }
            byte[] ret = new byte[offset];
            System.arraycopy(outData, 0, ret, 0, offset);
            return ret;
        }
    }

    /***
     * 接口名称：对称密钥解密
     * 接口说明：本接口使用对称密钥(根据密钥索引)对密文分组数据进行对称算法解密，初始化向量全零
     * 参数说明：int keyIndex         	解密密钥索引
     * String transformation 算法/模式/填充，例如 AES/CBC/NoPadding
     * byte[] inData        	待解密密文数据
     * 参数返回：解密后的数据
     *
     * 异常返回：抛出异常
     */
    public byte[] bufferDecrypt(int keyIndex, String transformation, byte[] inData) throws TAException {
        SymmKeyAttribute attrib = getKeyInfo(keyIndex);
        byte[] initVector = null;
        switch (attrib.keyAlg) {
            case 'Z':    //DES
            case 'X':
            case 'Y':
                initVector = new byte[8];
                break;
            default: //AES,SM1/SM4/SM7
                initVector = new byte[16];
                break;
        }
        return bufferDecrypt(keyIndex, transformation, initVector, inData);
    }

    /********************************************************
     * 接口名称：大数据块分组加密
     * 接口说明：大批量数据 分块加密
     * 参数说明：int algType 模式标识
     * Object key 第1种：Key索引（int）；第2种：明文密钥（byte[]）
     * int padFlag 填充模式
     * String iv    Hex格式的IV数据
     * byte[] data 待加密数据
     * 返 回 值：byte[] 加密后的数据
     * 异常返回：抛出异常
     ***********************************************************/
    public byte[] bigDatageneralEnc(int algType, Object key, int padFlag, String iv, byte[] data) throws TAException {
        Bytes inBuff = new Bytes(data);
        Bytes retBuff = new Bytes();
        byte[] bIv = new byte[0];
        if (iv != null) {
            bIv = new byte[iv.length() / 2];
        }

        while (inBuff.remainLength() > maxBlockSize) {
            byte[] snd = inBuff.ReadByteArray(maxBlockSize);
            byte[] rcv = this.hardLib.S3_symmEncryptData(algType, 10, key, "", 0, "", 5, iv, snd);
            switch (algType) {
                case 0: // Nothing to do
                    break;
                case 1:// Get new block data
                case 2:
                    System.arraycopy(rcv, rcv.length - bIv.length, bIv, 0, bIv.length);
                    break;
                case 3:
                    for (int i = 0; i < bIv.length; i++) {
                        bIv[i] = (byte) (snd[maxBlockSize - bIv.length + i] ^ rcv[maxBlockSize - bIv.length + i]);
                    }
                    break;
                default:
                    break;
            }
            iv = Forms.byteToHexString(bIv);
            retBuff.appendBuffer(rcv);
        }
        if (inBuff.remainLength() > 0) {
            byte[] tmp = inBuff.ReadByteArray(maxBlockSize);
            tmp = this.hardLib.S3_symmEncryptData(algType, 10, key, "", 0, "", padFlag, iv, tmp);
            retBuff.appendBuffer(tmp);
        }
        return retBuff.getBytes();
    }

    /********************************************************
     * 接口名称：大数据块分组解密
     * 接口说明：大批量数据 分块解密
     * 参数说明：int algType 模式标识
     * Object key 第1种：Key索引（int）；第2种：明文密钥（byte[]）
     * int padFlag 填充模式
     * String iv    Hex格式的IV数据
     * byte[] data 待解密数据
     * 返 回 值：byte[] 解密后的数据
     * 异常返回：抛出异常
     ***********************************************************/
    public byte[] bigDatageneralDnc(int algType, Object key, int padFlag, String iv, byte[] data) throws TAException {
        Bytes inBuff = new Bytes(data);
        Bytes retBuff = new Bytes();
        byte[] bIv = new byte[0];
        if (iv != null) {
            bIv = new byte[iv.length() / 2];
        }

        while (inBuff.remainLength() > maxBlockSize) {
            byte[] snd = inBuff.ReadByteArray(maxBlockSize);
            byte[] rcv = this.hardLib.S4_symmDecryptData(algType, 10, key, "", 0, "", 5, iv, snd);
            switch (algType) {
                case 0: // Nothing to do
                    break;
                case 1:// Get new block data
                case 2:
                    System.arraycopy(snd, snd.length - bIv.length, bIv, 0, bIv.length);
                    break;
                case 3:
                    for (int i = 0; i < bIv.length; i++) {
                        bIv[i] = (byte) (snd[maxBlockSize - bIv.length + i] ^ rcv[maxBlockSize - bIv.length + i]);
                    }
                    break;
                default:
                    break;
            }
            iv = Forms.byteToHexString(bIv);
            retBuff.appendBuffer(rcv);
        }
        if (inBuff.remainLength() > 0) {
            byte[] tmp = inBuff.ReadByteArray(maxBlockSize);
            tmp = this.hardLib.S4_symmDecryptData(algType, 10, key, "", 0, "", padFlag, iv, tmp);
            retBuff.appendBuffer(tmp);
        }
        return retBuff.getBytes();
    }

    /**********************************************************
     * 接口名称：SM2公钥加密对称密钥
     * 接口说明：使用SM2公钥加密一个对称密钥
     * 用于使用SM2方式的金融机构密钥导出时使用(TCP串)。
     * 参数说明：byte[] sm2PublicKey:SM2公钥数据 (SM2公钥结构体)
     * String keyType:密钥类型兵 秘钥种类及算法
     * char keyFlag:密钥属性
     * Object symmKey:密钥 Byte 数据
     * String deriveFactor派生因子
     * 返 回 值：String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用SM2公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * String[3]	String密钥类型控制矢量值KTCV
     * 异常返回：抛出异常
     ***********************************************************/

    public String[] sm2ExportSymmkey(byte[] sm2PublicKey, String keyType, char keyFlag, Object symmKey, String deriveFactor) throws NumberFormatException, TAException {
        //1 生成MAC
        byte[] mac = null;
        mac = this.hardLib.TQ_produceSM2MAC(7, sm2PublicKey, null);
        keyType = KeyUtil.getKeyType(keyType);
        String[] result = this.hardLib.TX_sm2ExportSymmKey(7, Integer.parseInt(keyType, 16), symmKey, deriveFactor, sm2PublicKey, null, mac);
        return result;
    }

    /**********************************************************
     * 接口名称：SM2私钥解密对称密钥
     * 接口说明：使用SM2私钥解密导入一个对称密钥
     * 用于使用SM2方式的金融机构密钥导入时使用(TCP串)。
     * 参数说明：String keyType 密钥类型兵 秘钥种类及算法
     * char keyFlag 密钥属性
     * int storeKeyIndex 存储密钥索引号
     * String storeKeyLabel	存储密钥LABEL
     * String check 校验模式
     * byte[] data 校验数据
     * Object PrivateKey SM2存储密钥私钥（密文或索引）
     * 返 回 值： String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用SM2私钥解密后再重新加密后的密钥密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * 异常返回：抛出异常
     ***********************************************************/

    public String[] sm2ImportSymmkey(String keyType, char keyFlag, int storeKeyIndex, String storeKeyLabel, String check, byte[] data, Object PrivateKey) throws TAException {
        keyType = KeyUtil.getKeyType(keyType);
        //结构校验
        if (storeKeyLabel.length() > 16) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
        }
        String[] result = this.hardLib.TY_sm2ImportSymmKey(7, Integer.parseInt(keyType, 16), keyFlag, storeKeyIndex, storeKeyLabel, check, data, PrivateKey);
        return result;
    }

    /**
     * 电子签名
     *
     * @param data
     * @param eccPrivateKey
     * @param codeFormat
     */
    public byte[] generateSignature(byte[] data, Object eccPrivateKey, int codeFormat) throws TAException {
        if (data.length != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length Faild.", data.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of data.length Faild.", data.length);
        }
        if (codeFormat != 0 && codeFormat != 1) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter codeFormat <%d> Invalid.", codeFormat);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter codeFormat <%d> Invalid.", codeFormat);
        }
        return this.hardLib.ED_genEccSignature(7, data, eccPrivateKey, codeFormat);
    }

    /**
     * 验证电子签名
     *
     * @param signCodeFormat
     * @param signature
     * @param srcData
     * @param eccPublicKey
     */
    public boolean verifySignature(int signCodeFormat, byte[] signature, byte[] srcData, Object eccPublicKey) throws TAException {
        if (srcData.length != 32) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcData.length <%d> Invalid.", srcData.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcData.length <%d> Invalid.", srcData.length);
        }

        if (signature.length < 64 || signature.length > 80) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter signature.length <%d> Invalid.", signature.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter signature.length <%d> Invalid.", signature.length);
        }

        return this.hardLib.EF_verifyEccSignature(7, signCodeFormat, signature, srcData, eccPublicKey);
    }

    /**********************************************************
     * 接口名称：rsa私钥导入对称密钥
     * 接口说明：使用rsa私钥解密导入对称密钥
     * 参数说明：RSA私钥
     * @param keyType:密钥类型: String 秘钥种类及算法
     * @param keyFlag:密钥属性：char 密钥属性
     * @param storeKeyIndex:存储密钥索引号
     * @param storeKeyLabel:存储密钥LABEL
     * @param check:校验模式:
     * @param data:校验数据
     * @param PrivateKey:RSA存储密钥私钥:（密文或索引）
     * 返回： String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用RSA公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     **********************************************************/

    public String[] rsaImportSymmkey(String keyType, char keyFlag, int storeKeyIndex, String storeKeyLabel, String check, byte[] data, Object PrivateKey) throws TAException {
        keyType = KeyUtil.getKeyType(keyType);
        //结构校验
        if (storeKeyLabel.length() > 16) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of storeKeyLabel Invalid.", storeKeyLabel.length());
        }

        String[] result = this.hardLib.rsaImportSymmKey(PrivateKey, 1, Integer.parseInt(keyType, 16), keyFlag, storeKeyIndex, storeKeyLabel, check, data);
        return result;
    }

    /**********************************************************
     * 接口名称：RSA公钥加密对称密钥
     * 接口说明：使用RSA公钥加密一个对称密钥
     * 用于使用RSA方式的金融机构密钥导出时使用(TCP串)。
     * 参数说明：
     * @param RsaPublicKey：RSA公钥：（公钥数据或索引）
     * @param keyType :密钥类型：String
     * @param symmKey：密钥 :
     * @param deriveFactor: String
     * @param publickeyAuthData: 认证数据：byte[]
     * 返 回 值：String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用RSA公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * 异常返回：抛出异常
     ***********************************************************/

    public Object[] rsaExportSymmkey(Object RsaPublicKey, String keyType, Object symmKey, String deriveFactor, byte[] publickeyAuthData) throws NumberFormatException, TAException {
        //1 生成MAC
        byte[] rsaPublicKey = null;
        if (RsaPublicKey instanceof Integer) {
            rsaPublicKey = this.hardLib.ER_getRsaPublicKey((Integer) RsaPublicKey);
        } else if (RsaPublicKey instanceof byte[]) {
            rsaPublicKey = (byte[]) RsaPublicKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter RsaPublicKey Invalid, 'int' or 'byte[]'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter RsaPublicKey Invalid, 'int' or 'byte[]'.");
        }
        byte[] mac = this.hardLib.EO_produceRSAMAC(1, rsaPublicKey, publickeyAuthData);
        keyType = KeyUtil.getKeyType(keyType);
        Object[] result = this.hardLib.rsaExportSymmKey(RsaPublicKey, publickeyAuthData, mac, 1, Integer.parseInt(keyType, 16), symmKey, deriveFactor);
        return result;
    }


    /**********************************************************
     * 接口名称：SM2公钥加密对称密钥
     * 接口说明：使用SM2公钥加密一个对称密钥
     * 用于使用SM2方式的密钥导出时使用(SSL串)。
     * 参数说明：Object sm2PublicKey：SM2公钥:（公钥数据byte[]或索引）
     * String keyType:密钥类型兵 秘钥种类及算法 String
     * Object symmKey:密钥 Byte 数据
     * String deriveFactor：String
     * 返 回 值：String[0]	String密钥密文N%ZMK_METEXT@M%LREK_1	LREK_1用SM2公钥加密后的密文
     * String[1]	String密钥校验值KCV
     * String[2]	String密钥密文N%LMK_CIPTEXT@M%LMK_1	LMK_1加密后的密文。
     * String[3]	String密钥类型控制矢量值KTCV
     * 异常返回：抛出异常
     ***********************************************************/

    public String[] sm2ExportSymmkey(Object sm2PublicKey, String keyType, Object symmKey, String deriveFactor) throws NumberFormatException, TAException {
        //1 生成MAC
        byte[] sm2publicKey = null;
        if (sm2PublicKey instanceof Integer) {
            sm2publicKey = this.hardLib.E2_getSM2PublicKey((Integer) sm2PublicKey);
        } else if (sm2PublicKey instanceof byte[]) {
            sm2publicKey = (byte[]) sm2PublicKey;
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter sm2PublicKey Invalid, 'int' or 'byte[]'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Type of parameter sm2PublicKey Invalid, 'int' or 'byte[]'.");
        }
        byte[] mac = this.hardLib.TQ_produceSM2MAC(7, sm2publicKey, null);
        keyType = KeyUtil.getKeyType(keyType);
        String[] result = this.hardLib.TX_sm2ExportSymmKey(7, Integer.parseInt(keyType, 16), symmKey, deriveFactor, sm2PublicKey, null, mac);
        return result;
    }


    /**********************************************************
     * 接口名称：getRSAPublicKey
     * 接口说明：获取RSA公钥值
     * 参数说明：int keyIndex		RSA存储密钥索引
     * 返 回 值：byte[] RSA公钥数据
     * 异常返回：抛出异常
     ***********************************************************/

    public byte[] getRSAPublicKey(int keyIndex) throws TAException {
        byte[] RSAPublicKey = this.hardLib.ER_getRsaPublicKey(keyIndex);
        return RSAPublicKey;
    }

    /**********************************************************
     * 接口名称：genOutRsaKeyPair
     * 接口说明：产生RSA密钥对
     * 参数说明：int keyLen密钥模长：8的倍数
     * int exponent公钥指数：3 、65537
     *
     * 返 回 值：RSA密钥对数据
     * 异常返回：抛出异常
     ***********************************************************/
    public ArrayList<byte[]> genOutRsaKeyPair(int keyLen, int exponent) throws TAException {
        if (keyLen % 8 != 0) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter keyLen<%d> Faild.", keyLen);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of Parameter keyLen<%d> Faild.", keyLen);
        }
        if (exponent != 3 && exponent != 65537) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter exponent<%d> Faild.", exponent);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter exponent<%d> Faild.", exponent);
        }
        return this.hardLib.EH_genRSAKeyPair(keyLen, exponent);
    }

    /**********************************************************
     * 接口名称：genOutSm2KeyPair
     * 接口说明：产生SM2密钥对
     * 参数说明：无
     * 返 回 值：
     * 把SM2的密钥对转换成byte数据
     * 异常返回：抛出异常
     ***********************************************************/
    public ArrayList<byte[]> genOutSm2KeyPair() throws TAException {
        return this.hardLib.E8_genSM2KeyPair();
    }

    /**********************************************************
     * 接口名称：generalCalMAC
     * 接口说明：计算通用MAC
     * 参数说明：Object key:密钥 可以是密钥索引号 索引对，密文
     * String inData数据 hex
     * 返 回 值：
     * //返回一块 数据作为mac
     * 异常返回：抛出异常
     ***********************************************************/
    public String generalCalMAC(Object key, String inData) throws TAException {
        if (Validator.isNullOrEmpty(inData)) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, "Invalid null value of parameter 'inData'");
        }
        //1补齐到8字节的倍数
        while (inData.length() % 16 != 0) {
            inData = inData + "0";
        }
        byte[] data = Forms.hexStringToByte(inData);
        if (data.length > 0X1000) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter data.length <%d> Faild.", data.length);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Value of Parameter data.length <%d> Faild.", data.length);
        }
        //2分块 异或
        byte[] IV = Forms.hexStringToByte("0000000000000000");
        byte[] result = new byte[8];
        int times = 0;
        while ((data.length - times) > 0) {
            byte[] temp = new byte[8];
            System.arraycopy(data, times, temp, 0, 8);
            for (int i = 0; i < temp.length; i++) {
                result[i] = (byte) (IV[i] ^ temp[i]);
            }
            times = times + 8;
            IV = result;
        }
        String ret = null;
        if (key instanceof Integer) {
            ArrayList<String> KG = this.hardLib.KG_readKeyInfo((Integer) key);
            if (KG.get(1).endsWith("Z")) {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x00, 0x00, key, "", result);
            } else {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x01, 0x00, key, "", result);
            }
        }
        if (key instanceof String) {
            if (((String) key).startsWith("Z")) {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x00, 0x00, key, "", result);
            } else {
                ret = this.hardLib.calculateMAC_MU(0x00, 0x01, 0x01, 0x00, key, "", result);
            }
        }
        return ret;
    }

}
