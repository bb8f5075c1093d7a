package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * Each public method checks its arguments in a fixed order, logs and throws TAException at the
 * first failure, and calls hardLib only after every check has passed. The arguments are forwarded
 * unchanged.
 */
public class hsmGeneralFinance {

    /**
     * This field starts out null. Every public method dereferences it after validation, so it must
     * be set before any call that passes the checks.
     */
    private HardLib hardLib = null;

    /**
     * Validates the key, the PIN block cipher, the block algorithm code and the user ID, then
     * returns the string from hardLib.transferPinTpkToLmk_JC. Unlike transferPinTpkToZpk, it takes
     * no maxPinLength.
     */
    public String transferPinTpkToLmk(
            Object srcTPKKey,
            String srcPinBlockCipher,
            int pinBlockAlg,
            String userId
    ) throws TAException {

        if(srcTPKKey != null){
            // The instanceof test must stay ahead of the cast. Because && short-circuits, a String
            // key never reaches (int) and cannot raise ClassCastException. Only Integer keys are
            // range-checked: 1 and 2048 pass, while 0 and 2049 fail. Any other non-null object,
            // String or not, goes to the device call without a check.
            if( srcTPKKey instanceof Integer &&
                    ( (int)srcTPKKey > 2048 || (int)srcTPKKey < 1 )){
                // The error is logged before the exception is thrown, so it is recorded even if a
                // caller catches and drops the TAException.
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter srcTPKKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter srcTPKKey Invalid, between '1' and '2048'");
            }
        }else{
            // A null key gets the type message, because null is neither an int nor a String.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
        }

        //检查srcPinBlockCipher的长度是否符合要求，16H或32H
        if( srcPinBlockCipher.length() != 16 && srcPinBlockCipher.length() != 32 ){
            // 16 hex characters encode 8 bytes and 32 encode 16. Only the count is checked here,
            // not whether the characters are hex digits.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    new Object[]{srcPinBlockCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    srcPinBlockCipher.length());
        }

        //检查pinBlockAlg的值是否正确，不大于99
        if( pinBlockAlg > 99 ){
            // Only the upper bound is enforced. 99 passes and 100 fails, while zero and negative
            // codes reach the device call.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    new Object[]{pinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    pinBlockAlg);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        // This is reached only when every check above has passed. The result string is returned as
        // the device call gives it.
        return this.hardLib.transferPinTpkToLmk_JC( srcTPKKey,
                srcPinBlockCipher, pinBlockAlg, userId );
    }

    /**
     * 1、返回tarZPKKey加密srcPinBlockCipher的结果
     * @param srcTPKKey             源TPK，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param tarZPKKey             目标ZPK，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param maxPinLength          最大PIN长度，须为12
     * @param srcPinBlockCipher     源PIN加密 16位H或32位H
     * @param srcPinBlockAlg        源PIN块算法 不大于99
     * @param tarPinBlockAlg        目标PIN块算法 不大于99
     * @param userId                用户ID 12位H
     *
     * @return              转换后的结果
     */
    public String[] transferPinTpkToZpk(
            Object srcTPKKey,
            Object tarZPKKey,
            int maxPinLength,
            String srcPinBlockCipher,
            int srcPinBlockAlg,
            int tarPinBlockAlg,
            String userId
    ) throws TAException {
        // The source key follows the same rule as in transferPinTpkToLmk. It is checked before
        // tarZPKKey, so when both are bad only the source is reported.
        if(srcTPKKey != null){
            if( srcTPKKey instanceof Integer &&
                        ( (int)srcTPKKey > 2048 || (int)srcTPKKey < 1 )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter srcTPKKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                            "Value of parameter srcTPKKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter srcTPKKey Invalid, 'int' or 'String'.");
        }

        if(tarZPKKey != null){
            if( tarZPKKey instanceof Integer &&
                    ( (int)tarZPKKey > 2048 || (int)tarZPKKey < 1 )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tarZPKKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tarZPKKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tarZPKKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tarZPKKey Invalid, 'int' or 'String'.");
        }

        // Although it is a maximum, the value must be exactly 12. Both 11 and 13 fail, and 12 is
        // passed on to the device call as given.
        if( maxPinLength != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    new Object[]{maxPinLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    maxPinLength);
        }

        //检查srcPinBlockCipher的长度是否符合要求，16H或32H
        if( srcPinBlockCipher.length() != 16 && srcPinBlockCipher.length() != 32 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    new Object[]{srcPinBlockCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPinBlockCipher <%d> Invalid",
                    srcPinBlockCipher.length());
        }

        //检查srcPinBlockAlg的值是否正确，不大于99
        if( srcPinBlockAlg > 99 ){
            // The source and target algorithm codes are checked separately with the same rule.
            // Each is bounded only above, so negative values pass.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter srcPinBlockAlg <%d> Invalid",
                    new Object[]{srcPinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter srcPinBlockAlg <%d> Invalid",
                    srcPinBlockAlg);
        }

        //检查tarPinBlockAlg的值是否正确，不大于99
        if( tarPinBlockAlg > 99 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter tarPinBlockAlg <%d> Invalid",
                    new Object[]{tarPinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter tarPinBlockAlg <%d> Invalid",
                    tarPinBlockAlg);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        // The array from the device call is returned as is. Its length and elements are not
        // checked here.
        return this.hardLib.transferPinTpkToZpk_CA( srcTPKKey, tarZPKKey, maxPinLength,
                srcPinBlockCipher, srcPinBlockAlg, tarPinBlockAlg, userId );
    }

    /**
     * 产生IBM算法的PIN偏移量
     * @param pvkKey            PVK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param pinCipher         PIN密文 5-13位
     * @param pinCheckLength    PIN检查长度 4-12的整数
     * @param userId            用户ID 12位H
     * @param transferTable     PIN验证交换表 16位H
     * @param pinCheckData      PIN验证数据 12位H
     *
     * @return pinOffset        PIN偏移量
     */
    public String produceIbmPinOffset(
            Object pvkKey,
            String pinCipher,
            int pinCheckLength,
            String userId,
            String transferTable,
            String pinCheckData
    )throws TAException{
        // The PVK key follows the same rule as the other key arguments. Null fails, and an Integer
        // must be in 1 to 2048.
        if(pvkKey != null){
            if( pvkKey instanceof Integer &&
                    ( (int)pvkKey > 2048 || (int)pvkKey < 1 )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.");
        }

        //检查pinCipher的长度是否符合要求，5-13位
        if( pinCipher.length() > 13 || pinCipher.length() < 5 ){
            // The range is inclusive: 5 and 13 characters pass, while 4 and 14 fail. This differs
            // from the 16 or 32 characters required of PIN ciphers in the other methods of this
            // class.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    new Object[]{pinCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    pinCipher.length());
        }

        //检查pinCheckLength，4-12整数
        if( pinCheckLength > 12 || pinCheckLength < 4 ){
            // Both ends are inclusive: 4 and 12 pass, while 3 and 13 fail.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    new Object[]{pinCheckLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    pinCheckLength);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        // The table must be exactly 16 characters, and only its length is checked.
        if( transferTable.length() != 16 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    new Object[]{transferTable.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    transferTable.length());
        }

        // The check data must be exactly 12 characters, the same length as userId.
        if( pinCheckData.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    new Object[]{pinCheckData.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    pinCheckData.length());
        }

        // The offset string comes straight from the device call.
        return this.hardLib.produceIbmPinOffset_DE(pvkKey, pinCipher, pinCheckLength,
                userId, transferTable, pinCheckData);
    }

    /**
     * 根据偏移量计算出IBM算法的PIN
     * @param pvkKey            PVK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param pinOffset         PIN偏移量 12位H
     * @param pinCheckLength    PIN检查长度 4-12的整数
     * @param userId            用户ID 12位H
     * @param transferTable     PIN验证交换表 16位H
     * @param pinCheckData      PIN验证数据 12位H
     *
     * @return pin              计算结果
     */
    public String ibmGetPin(
            Object pvkKey,
            String pinOffset,
            int pinCheckLength,
            String userId,
            String transferTable,
            String pinCheckData
    )throws TAException{

        if(pvkKey != null){
            if( pvkKey instanceof Integer &&
                    ( (int)pvkKey > 2048 || (int)pvkKey < 1 )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.");
        }

        //检查pinOffset的长度是否符合要求，12H
        if( pinOffset.length() != 12 ){
            // The offset must be exactly 12 characters, independent of pinCheckLength. A check
            // length of 4 still needs a 12-character offset.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    new Object[]{pinOffset.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    pinOffset.length());
        }

        //检查pinCheckLength，4-12整数
        if( pinCheckLength > 12 || pinCheckLength < 4 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    new Object[]{pinCheckLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    pinCheckLength);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        if( transferTable.length() != 16 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    new Object[]{transferTable.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    transferTable.length());
        }

        if( pinCheckData.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    new Object[]{pinCheckData.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    pinCheckData.length());
        }

        // The PIN string is returned as the device call gives it.
        return this.hardLib.ibmGetPin_EE(pvkKey, pinOffset, pinCheckLength,
                userId, transferTable, pinCheckData);
    }

    /**
     * 1、转换源PIN密文为PIN的明文。
     * 2、验证IBM算法的PIN关系
     * @param tpkKey            TPK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param pvkKey            PVK密钥，为整数类型时表示密钥索引（1-2048），为字符类型时表示密钥密文
     * @param maxPinLength      最大PIN长度，须为12
     * @param pinCipher         源PIN加密 16位H或32位H
     * @param pinBlockAlg       源PIN块算法 不大于99
     * @param pinCheckLength    PIN检查长度 4-12的整数
     * @param userId            用户ID 12位H
     * @param transferTable     PIN验证交换表 16位H
     * @param pinCheckData      PIN验证数据 12位H
     * @param pinOffset         产生验证的偏移 12位H
     *
     * @return result           验证结果
     */
    public String checkIbmTerminalPin(
            Object tpkKey,
            Object pvkKey,
            int maxPinLength,
            String pinCipher,
            int pinBlockAlg,
            int pinCheckLength,
            String userId,
            String transferTable,
            String pinCheckData,
            String pinOffset
    ) throws TAException{

        // The TPK key is checked before the PVK key, so when both are bad only tpkKey is reported.
        if(tpkKey != null){
            if( tpkKey instanceof Integer &&
                    ( (int)tpkKey > 2048 || (int)tpkKey < 1 )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tpkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter tpkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tpkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter tpkKey Invalid, 'int' or 'String'.");
        }

        if(pvkKey != null){
            if( pvkKey instanceof Integer &&
                    ( (int)pvkKey > 2048 || (int)pvkKey < 1 )){
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                        "Value of parameter pvkKey Invalid, between '1' and '2048'");
            }
        }else{
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Type of parameter pvkKey Invalid, 'int' or 'String'.");
        }

        // As in transferPinTpkToZpk, only the value 12 is accepted.
        if( maxPinLength != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    new Object[]{maxPinLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter maxPinLength <%d> Invalid",
                    maxPinLength);
        }

        //检查pinCipher的长度是否符合要求，16H或32H
        if( pinCipher.length() != 16 && pinCipher.length() != 32 ){
            // The PIN cipher here follows the 16-or-32 rule of transferPinTpkToZpk, not the 5 to
            // 13 range of produceIbmPinOffset.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    new Object[]{pinCipher.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCipher <%d> Invalid",
                    pinCipher.length());
        }

        //检查pinBlockAlg的值是否正确，不大于99
        if( pinBlockAlg > 99 ){
            // The algorithm code has an upper bound only, the same as in the other methods.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    new Object[]{pinBlockAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinBlockAlg <%d> Invalid",
                    pinBlockAlg);
        }

        //检查pinCheckLength，4-12整数
        if( pinCheckLength > 12 || pinCheckLength < 4 ){
            // The check length must be in 4 to 12 inclusive, the same as in produceIbmPinOffset
            // and ibmGetPin.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    new Object[]{pinCheckLength});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
                    "Value of parameter pinCheckLength <%d> Invalid",
                    pinCheckLength);
        }

        //检查用户ID，必须为12位
        if( userId == null || userId.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    new Object[]{userId.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter userId <%d> Invalid",
                    userId.length());
        }

        if( transferTable.length() != 16 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    new Object[]{transferTable.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter transferTable <%d> Invalid",
                    transferTable.length());
        }

        if( pinCheckData.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    new Object[]{pinCheckData.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinCheckData <%d> Invalid",
                    pinCheckData.length());
        }

        // pinOffset is checked last. A call with several bad arguments reports only the earliest
        // one in this order.
        if( pinOffset.length() != 12 ){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    new Object[]{pinOffset.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter pinOffset <%d> Invalid",
                    pinOffset.length());
        }

        // All ten arguments go to the device call in the order of this method's parameters. The
        // result string is returned unchanged.
        return this.hardLib.checkIbmTerminalPin_DA(
                tpkKey,
                pvkKey,
                maxPinLength,
                pinCipher,
                pinBlockAlg,
                pinCheckLength,
                userId,
                transferTable,
                pinCheckData,
                pinOffset);
    }
}
