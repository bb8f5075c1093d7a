package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * PIN block encryption entry points, which check their arguments and then pass
 * the call to the hardware library.
 */
public class hsmGeneralFinance {
    /** Hardware interface object. */
    private HardLib hardLib = null;

    /**
     * Re-encrypt a number PIN block; keys may be integer indices or strings, and all arguments are validated before dispatch.
     *
     * @param srcKey             source key (Integer index or String)
     * @param srcKeyDisperSeries source key dispersion series
     * @param srcKeyDisperFactor source key dispersion factor
     * @param srcKeySessionAlg   source key session algorithm code
     * @param srcKeySessionFactor source key session factor
     * @param tarKey             target key (Integer index or String)
     * @param tarKeyDisperSeries target key dispersion series
     * @param tarKeyDisperFactor target key dispersion factor
     * @param tarKeySessionAlg   target key session algorithm code
     * @param tarKeySessionFactor target key session factor
     * @param maxPINLength   maximum PIN length
     * @param srcPINBLOCKCipher source PIN block ciphertext
     * @param srcPINBLOCKFormat source PIN block format
     * @param srcId              source id
     * @param tarPINBLOCKFormat  target PIN block format
     * @param tarId              target id
     * @return re-encrypted PIN block
     */
    public String numberPINBLOCKEnc(Object srcKey,
                                    int srcKeyDisperSeries, String srcKeyDisperFactor, int srcKeySessionAlg,
                                    String srcKeySessionFactor, Object tarKey, int tarKeyDisperSeries, String tarKeyDisperFactor,
                                    int tarKeySessionAlg, String tarKeySessionFactor, int maxPINLength, String srcPINBLOCKCipher,
                                    int srcPINBLOCKFormat, String srcId, int tarPINBLOCKFormat, String tarId)
            throws TAException {

        // to check the value of incoming parameter srcKey
        if (srcKey != null) {
            // Only a null key is refused. An Integer must lie in 1..2048, while a String or any
            // other non-null object goes on to the hardware call unchecked.
            if (srcKey instanceof Integer) {
                // Both bounds are inclusive: 1 and 2048 pass, 0 and 2049 fail.
                if (((Integer) srcKey > 2048) || ((Integer) srcKey < 1)) {
                    // Every check logs first and then throws with the same code and message, so
                    // each rejected call leaves exactly one log entry.
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");

                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            // Reached only when srcKey is null. The message names the accepted types, but no type
            // test leads here.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter srcKey Invalid, 'int' or 'String'.");

            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        // to check the value of incoming parameter srcKeyDisperSeries
        if (srcKeyDisperSeries > 8) {
            // Only the upper bound is tested, so negative series values reach the hardware call.
            // The source side allows up to 8, while tarKeyDisperSeries below allows only up to 3.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeyDisperSeries <%d> Invalid.",
                    srcKeyDisperSeries);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeyDisperSeries <%d> Invalid.",
                    srcKeyDisperSeries);
        }
        // to check the length of incoming parameter srcKeyDisperFactor
        if (srcKeyDisperFactor.length() != 8 * 2 && srcKeyDisperFactor.length() != 0) {
            // A dispersion factor is either empty or exactly 16 characters (8 * 2). A null factor
            // throws NullPointerException from length() instead of TAException.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());
        }
        // to check the value of incoming parameter srcKeySessionAlg
        if (srcKeySessionAlg > 4) {
            // Codes above 4 are refused; negative codes are not.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeySessionAlg <%d> Invalid.",
                    srcKeySessionAlg);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcKeySessionAlg <%d> Invalid.",
                    srcKeySessionAlg);
        }
        // to check the length of incoming parameter srcKeySessionFactor
        if ((srcKeySessionAlg == 1 || srcKeySessionAlg == 2) && srcKeySessionFactor.length() / 2 != 2) {
            // Integer division lets both 4 and 5 characters pass: 4/2 and 5/2 are 2, while 3/2 is
            // 1 and 6/2 is 3. The factor is read only when the session algorithm is 1 or 2, so for
            // any other code it may be null.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
        }
        // The target key follows the srcKey rule: null is refused, an Integer must be 1..2048, and
        // other objects pass unchecked.
        if (tarKey != null) {
            // to check the value of incoming parameter tarKey
            if (tarKey instanceof Integer) {
                if (((Integer) tarKey > 2048) || ((Integer) tarKey < 1)) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarKey Invalid, between '1' and '2048'");

                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter tarKey Invalid, 'int' or 'String'.");

            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter tarKey Invalid, 'int' or 'String'.");
        }
        // to check the value of incoming parameter tarKeyDisperSeries
        if (tarKeyDisperSeries > 3) {
            // The limit here is 3, not the 8 allowed for srcKeyDisperSeries; negative values still
            // pass.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeyDisperSeries <%d> Invalid.",
                    tarKeyDisperSeries);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeyDisperSeries <%d> Invalid.",
                    tarKeyDisperSeries);
        }
        // to check the length of incoming parameter tarKeyDisperFactor
        if (tarKeyDisperFactor.length() != 8 * 2 && tarKeyDisperFactor.length() != 0) {
            // Same rule as the source factor: empty or exactly 16 characters.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
        }
        // to check the value of incoming parameter tarKeySessionAlg
        if (tarKeySessionAlg > 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeySessionAlg <%d> Invalid.",
                    tarKeySessionAlg);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarKeySessionAlg <%d> Invalid.",
                    tarKeySessionAlg);
        }
        // to check the length of incoming parameter tarKeySessionFactor
        if ((tarKeySessionAlg == 1 || tarKeySessionAlg == 2) && tarKeySessionFactor.length() / 2 != 2) {
            // Same integer-division rule as the source factor: lengths 4 and 5 pass, 6 does not.
            // The factor is read only for algorithms 1 and 2.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
        }
        // to check the value of incoming parameter maxPINLength
        if (maxPINLength != 12) {
            // 12 is the only accepted maximum PIN length.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter maxPINLength <%d> Invalid.",
                    maxPINLength);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter maxPINLength <%d> Invalid.",
                    maxPINLength);
        }
        // to check the length of incoming parameter srcPINBLOCKCipher
        if (srcPINBLOCKCipher.length() % 16 != 0) {
            // Any multiple of 16 characters passes, including an empty string, since 0 % 16 is 0.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());

            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                    "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length());
        }
        // to check the value of incoming parameter srcPINBLOCKFormat
        if (srcPINBLOCKFormat > 99) {
            // The format is checked before srcId because it decides which length rule applies to
            // the id.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                    srcPINBLOCKFormat);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                    srcPINBLOCKFormat);
        }
        // to check the length of incoming parameter srcId
        if (srcPINBLOCKFormat == 4) {
            // Format 4 accepts an id of 0 to 18 characters, including an empty one. Every other
            // format needs exactly 12.
            if (srcId.length() > 18) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());
            }
        } else {
            if (srcId.length() != 12) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter srcId <%d> Invalid.",
                        srcId.length());
            }
        }
        // to check the value of incoming parameter tarPINBLOCKFormat
        if (tarPINBLOCKFormat > 99) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarPINBLOCKFormat <%d> Invalid.",
                    tarPINBLOCKFormat);

            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter tarPINBLOCKFormat <%d> Invalid.",
                    tarPINBLOCKFormat);
        }
        // to check the length of incoming parameter tarId
        if (tarPINBLOCKFormat == 4) {
            // Same rule as srcId: format 4 allows up to 18 characters, any other format needs
            // exactly 12.
            if (tarId.length() > 18) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());
            }
        } else {
            if (tarId.length() != 12) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());

                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter tarId <%d> Invalid.",
                        tarId.length());
            }
        }

        // Reached only after every check above passes. The hardware result is returned as given.
        String retData = hardLib.D7_numberPINBLOCKEnc(srcKey, srcKeyDisperSeries, srcKeyDisperFactor, srcKeySessionAlg,
                srcKeySessionFactor, tarKey, tarKeyDisperSeries, tarKeyDisperFactor, tarKeySessionAlg,
                tarKeySessionFactor, maxPINLength, srcPINBLOCKCipher, srcPINBLOCKFormat, srcId, tarPINBLOCKFormat,
                tarId);

        return retData;
    }
    /**
     * Same re-encryption as numberPINBLOCKEnc, but each key also carries a key type. The type
     * string is replaced by what KeyUtil.getKeyType returns, then sent to the hardware as an int
     * read in base 16. The argument checks match numberPINBLOCKEnc rule for rule.
     */
    public String s7_numberPINBLOCKEnc(String srcKeyType, Object srcKey, 
            int srcKeyDisperSeries, String srcKeyDisperFactor,
            int srcKeySessionAlg, String srcKeySessionFactor,
            String tarKeyType, Object tarKey, 
            int tarKeyDisperSeries, String tarKeyDisperFactor,
            int tarKeySessionAlg, String tarKeySessionFactor,
            int maxPINLength, String srcPINBLOCKCipher,
            int srcPINBLOCKFormat, String srcId,
            int tarPINBLOCKFormat, String tarId)
            throws TAException
    {

        // 检查srcKeyType参数
        srcKeyType = KeyUtil.getKeyType(srcKeyType);
        // 检查srcKey参数
        if(srcKey != null) {
            // Same key rule as numberPINBLOCKEnc: null is refused, an Integer must be 1..2048,
            // other objects pass unchecked.
            if(srcKey instanceof Integer) {
                if( ((Integer) srcKey > 2048) ||  
                    ((Integer) srcKey < 1)) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter srcKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            // Reached only for a null srcKey.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        // 检查srcKeyDisperSeries参数
        if (srcKeyDisperSeries > 8) {
            // The upper limit is 8 and negative values pass, as in numberPINBLOCKEnc.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                        "Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter srcKeyDisperSeries <%d> Invalid.", srcKeyDisperSeries);
        }        
       // 检查srcKeyDisperFactor参数长度
        if (srcKeyDisperFactor.length() != 16) {
            // Reached only when the length is not 16, so an empty factor is the one other length
            // accepted.
            if (srcKeyDisperFactor.length() != 0) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                       "Length of parameter srcKeyDisperFactor <%d> Invalid.", srcKeyDisperFactor.length());
            }
        }
        // 检查srcKeySessionAlg参数
        if(srcKeySessionAlg > 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
            "Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter srcKeySessionAlg <%d> Invalid.", srcKeySessionAlg);
        } 
        // 检查srcKeySessionFactor参数
        if ((srcKeySessionAlg == 1) || (srcKeySessionAlg == 2)){
            // Lengths 4 and 5 both pass because 5/2 is 2 in integer division. Other algorithm
            // codes never read the factor.
            if (srcKeySessionFactor.length() / 2 != 2) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcKeySessionFactor <%d> Invalid.", srcKeySessionFactor.length());
            }
        }    

        // 检查tarKeyType参数
        tarKeyType = KeyUtil.getKeyType(tarKeyType);
        // 检查tarKey参数
        if(tarKey != null)
        {
            // The target key follows the same rule as srcKey. Its type was already converted
            // above, so KeyUtil.getKeyType runs before this check.
            if(tarKey instanceof Integer) {
                if( ((Integer) tarKey > 2048) ||  
                    ((Integer) tarKey < 1)) {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                            "Value of parameter tarKey Invalid, between '1' and '2048'");
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter tarKey Invalid, between '1' and '2048'");
                }
            }
        } else {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter tarKey Invalid, 'int' or 'String'.");
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Type of parameter tarKey Invalid, 'int' or 'String'.");
        }
        // 检查tarKeyDisperSeries参数
        if (tarKeyDisperSeries > 3) {
            // The target limit is 3, lower than the source limit of 8.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                        "Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarKeyDisperSeries <%d> Invalid.", tarKeyDisperSeries);
        }        
       // 检查tarKeyDisperFactor参数长度
        if (tarKeyDisperFactor.length() !=0) {
            // The same empty-or-16 rule as the source factor, with the two tests nested in the
            // other order.
            if (tarKeyDisperFactor.length() != 16) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                       "Length of parameter tarKeyDisperFactor <%d> Invalid.", tarKeyDisperFactor.length());
            }
        }

        // 检查tarKeySessionAlg参数
        if(tarKeySessionAlg > 4) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
            "Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarKeySessionAlg <%d> Invalid.", tarKeySessionAlg);
        } 
        // 检查tarKeySessionFactor参数
        if ((tarKeySessionAlg == 1) || (tarKeySessionAlg == 2)){
            // Same 4-or-5-character rule as srcKeySessionFactor.
            if (tarKeySessionFactor.length()/2 != 2) {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter tarKeySessionFactor <%d> Invalid.", tarKeySessionFactor.length());
            }
        }  
    
        // 检查maxPINLength参数
        if(maxPINLength != 12) {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                        "Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter maxPINLength <%d> Invalid.", maxPINLength);
        }  
    
        // 检查srcPINBLOCKCipher参数
        if(srcPINBLOCKCipher.length() % 16 != 0) {                    
            // An empty cipher string passes, since 0 % 16 is 0.
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length()); 
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                "Length of parameter srcPINBLOCKCipher <%d> Invalid.", srcPINBLOCKCipher.length()); 
        }    
        // 检查srcPINBLOCKFormat参数 
        if(srcPINBLOCKFormat > 99)   
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                 srcPINBLOCKFormat); 
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINBLOCKFormat <%d> Invalid.",
                    srcPINBLOCKFormat); 
         }    
        // 检查srcId参数
        if(srcPINBLOCKFormat == 4) {
            // Format 4 takes an id of 0 to 18 characters. Any other format needs exactly 12.
            if(srcId.length() > 18) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
            }
        } 
        else {
            if(srcId.length() != 12) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter srcId <%d> Invalid.", srcId.length()); 
            }
        }
    
        // 检查tarPINBLOCKFormat参数 
        if(tarPINBLOCKFormat > 99)   
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat); 
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, 
                    "Value of parameter tarPINBLOCKFormat <%d> Invalid.", tarPINBLOCKFormat); 
         }    
 
         // 检查tarId参数
        if(tarPINBLOCKFormat == 4){
            // Same format-dependent id rule as srcId.
            if(tarId.length() > 18) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
            }
        } 
        else {
            if(tarId.length() != 12) {                    
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, 
                        "Length of parameter tarId <%d> Invalid.", tarId.length()); 
            }
        }    
        // Both types are parsed only after all argument checks pass. A type string that is not
        // hexadecimal throws NumberFormatException, not TAException. For example, "1F" becomes 31.
        int srcKeyTypeValue = Integer.parseInt(srcKeyType,16);
        int tarKeyTypeValue = Integer.parseInt(tarKeyType,16);        
        String retData = hardLib.S7_numberPINBLOCKEnc(srcKeyTypeValue, srcKey, srcKeyDisperSeries,
                srcKeyDisperFactor, srcKeySessionAlg, srcKeySessionFactor, tarKeyTypeValue, tarKey,  
                tarKeyDisperSeries, tarKeyDisperFactor, tarKeySessionAlg, tarKeySessionFactor, 
                maxPINLength, srcPINBLOCKCipher, srcPINBLOCKFormat, srcId, tarPINBLOCKFormat, tarId);

        return retData;
    }    
}
