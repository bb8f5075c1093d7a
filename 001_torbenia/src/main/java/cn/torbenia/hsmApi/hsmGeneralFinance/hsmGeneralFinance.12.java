package cn.torbenia.hsmApi.hsmGeneralFinance;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.SJJ1310.devices.KeyUtil;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

/**
 * Each method checks its arguments against the chosen plan and mode, then passes them to HardLib.
 * Every rejection is logged with Logger.appendError before the TAException with the same message
 * is thrown. The native call runs only after all checks pass.
 */
public class hsmGeneralFinance
{

    // 加解密卡类
    private HardLib hardLib = null;

    // EMV磁条卡交易验证ARQC
    public String[] eMVchackingARQC(int modelAlg, // 模式算法标识
            int planId, // EMV方案
            Object MKAC, // AC主密钥
            String IVAC, // AC主密钥密文的IV
            String PANOrder, // 卡帐号序号
            String parameteBH, // PAR参数包含AIP
            String ATC, // 应用交易计数器
            String transctionsData, // 交易数据
            String applicationCipher, // 卡片计算的密文
            String ARC, // 授权响应码
            String CSU, // CSU
            String data) throws TAException
    {
        // 1.判断入参是否正确
        if (modelAlg > 4)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter modelAlg <%d> Invalid.",
                    new Object[]{modelAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter modelAlg <%d> Invalid.", modelAlg);
        }
        // planId values up to 3 pass, including negatives, and 9 is also allowed. Values from 4 to
        // 8 and from 10 upward are rejected.
        if (planId > 3 && planId != 9)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter planId <%d> Invalid.",
                    new Object[]{planId});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter planId <%d> Invalid.", planId);
        }

        // 判断工作密钥是否符合规定
        if (MKAC != null)
        {
            // 判断MKAC 类型
            if (MKAC instanceof Integer)
            {
                // An Integer key is taken as an index and must be 1 to 2048. Any other non-null
                // object, such as a String key name, passes to the native layer without checks
                // here. Only null is rejected.
                if ((Integer) MKAC > 2048 || (Integer) MKAC < 1)
                {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter MKAC Invalid, between '1' and '2048'", new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter MKAC Invalid, between '1' and '2048'");
                }
            }
        } else
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter MKAC Invalid, 'int' or 'String'.", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter MKAC Invalid, 'int' or 'String'.");
        }

        // IVAC must be non-null when planId is 0 or 1. A null here throws NullPointerException
        // from length() instead of TAException. The same holds for the other String fields checked
        // with length() below.
        if ((planId == 0 || planId == 1) && IVAC.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IVAC <%s> Invalid.",
                    new Object[]{IVAC});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter IVAC <%s> Invalid.", IVAC);
        }
        // Plans 1 and 3 need a PANOrder of 8 to 99 characters. This rejection carries only a
        // message, with no ErrorCodes value.
        if ((planId == 1 || planId == 3) && !(PANOrder.length() <= 99 && PANOrder.length() >= 8))
        {
            Logger.appendError("Length of parameter PANOrder <%d> Invalid.", Integer.valueOf(PANOrder.length()));
            throw new TAException("Length of parameter PANOrder <%d> Invalid.", PANOrder.length());
        }
        // Only null is rejected here, so an empty parameteBH passes for plans 0 and 1.
        if ((planId == 0 || planId == 1) && parameteBH == null)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter parameteBH <%s> Invalid.",
                    new Object[]{parameteBH});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter parameteBH <%s> Invalid.",
                    parameteBH);
        }
        // ATC and applicationCipher must be non-empty for every plan.
        if (ATC.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ATC <%s> Invalid.",
                    new Object[]{ATC});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ATC <%s> Invalid.", ATC);
        }
        // Plans 0, 1 and 3 need transaction data. Plan 2 needs ARC instead.
        if ((planId == 0 || planId == 1 || planId == 3) && transctionsData.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter transctionsData <%s> Invalid.", new Object[]{transctionsData});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter transctionsData <%s> Invalid.", transctionsData);
        }
        if (applicationCipher.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter applicationCipher <%s> Invalid.", new Object[]{applicationCipher});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter applicationCipher <%s> Invalid.", applicationCipher);
        }
        if ((planId == 1 || planId == 2) && ARC.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ARC <%s> Invalid.",
                    new Object[]{ARC});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ARC <%s> Invalid.", ARC);
        }
        // CSU and data must both be non-empty for plan 3.
        if (planId == 3 || planId == 4)
        {
            if (CSU.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter CSU <%s> Invalid.",
                        new Object[]{CSU});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter CSU <%s> Invalid.", CSU);
            }
            if (data.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter data <%s> Invalid.",
                        new Object[]{data});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter data <%s> Invalid.", data);
            }
        }

        // 2.调用本地接口
        String[] resule = hardLib.KW_EMVchackingARQC(modelAlg, planId, MKAC, IVAC, PANOrder, parameteBH, ATC,
                transctionsData, applicationCipher, ARC, CSU, data);
        // The native result array is returned as it is, with no check on its length or content.
        return resule;
    }

    // EMV磁条卡交易联机PIN验证
    public String[] eMVchackingPIN(int modelAlg, int planId, Object mksmi, String ivsmi, String panOrder,
            String parameteBH, String atc, String ac, String proData, Object mksmc, String ivsmc, Object tk, int offset,
            String cipherData, int srcPINType, Object srcPINEncKey, int srcPinblockAlg, int tarPinblockAlg, String id,
            Object mkac) throws TAException
    {
        // 判断密钥类型
        String mksmiStr = null;
        // This method has no range check on modelAlg or planId. Only the plan-dependent field
        // checks below apply.
        if (mksmi instanceof Integer)
        {
            if ((Integer) mksmi > 2048 || (Integer) mksmi < 1)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter mksmi Invalid, between '1' and '2048'", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter mksmi Invalid, between '1' and '2048'");
            }
            // An Integer index becomes a fixed-width name, so 7 becomes "K0007" and 2048 becomes
            // "K2048". The native call always receives a String for mksmi. The other key
            // parameters go through as the original Object.
            mksmiStr = String.format("K%04d", (Integer) mksmi);
        } else if (mksmi instanceof String)
        {
            mksmiStr = (String) mksmi;
        } else
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mksmi Invalid, 'int' or 'String'.",
                    new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mksmi Invalid, 'int' or 'String'.");
        }
        // modelAlg 0 makes ivsmi required for every plan. Otherwise it is required only for plans
        // 0, 1 and 4. The same rule decides whether parameteBH and atc are required.
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) && ivsmi.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ivsmi <%s> Invalid.",
                    new Object[]{ivsmi});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter ivsmi <%s> Invalid.", ivsmi);
        }
        // Only plans 4 and 7 need a non-empty panOrder.
        if ((planId == 7 || planId == 4) && panOrder.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    new Object[]{panOrder.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    panOrder.length());
        }
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) && parameteBH.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter parameteBH <%d> Invalid.",
                    new Object[]{parameteBH.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter parameteBH <%d> Invalid.",
                    parameteBH.length());
        }
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4 || planId == 9) && atc.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    new Object[]{atc.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    atc.length());
        }
        // Plans 5, 6 and 7 need the AC value.
        if ((planId == 5 || planId == 6 || planId == 7) && ac.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ac <%d> Invalid.",
                    new Object[]{ac.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ac <%d> Invalid.",
                    ac.length());
        }
        // mksmc is checked only when modelAlg is 2 or 4. For other modes it is passed on
        // unchecked, and may be null.
        if (modelAlg == 2 || modelAlg == 4)
        {
            if (mksmc != null)
            {
                // 判断密钥类型
                if (mksmc instanceof Integer)
                {
                    if ((Integer) mksmc > 2048 || (Integer) mksmc < 1)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter mksmc Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter mksmc Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mksmc Invalid, 'int' or 'String'.",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter mksmc Invalid, 'int' or 'String'.");
            }
        }

        // modelAlg cannot be 0 and also 2 or 4, so this applies only when modelAlg is 2 or 4 and
        // planId is 0, 1 or 4. For example, modelAlg 2 with planId 1 requires ivsmc, but modelAlg
        // 2 with planId 5 does not.
        if ((modelAlg == 0 || planId == 0 || planId == 1 || planId == 4) && (modelAlg == 2 || modelAlg == 4))
        {
            if (ivsmc.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ivsmc <%d> Invalid.",
                        new Object[]{ivsmc.length()});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter ivsmc <%d> Invalid.",
                        ivsmc.length());
            }
        }
        // 判断密钥是否符合标准
        if (modelAlg == 2)
        {
            if (tk != null)
            {
                // 判断密钥类型
                if (tk instanceof Integer)
                {
                    if ((Integer) tk > 2048 || (Integer) tk < 1)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter tk Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter tk Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter tk Invalid, 'int' or 'String'.",
                        new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Type of parameter tk Invalid, 'int' or 'String'.");
            }
        }
        // modelAlg 4 requires srcPINType to be 0 or 1 and srcPINEncKey to be non-null. An Integer
        // srcPINEncKey must be 1 to 2048.
        if (modelAlg == 4)
        {
            if (srcPINType != 0 && srcPINType != 1)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINType <%d> Invalid.",
                        new Object[]{srcPINType});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter srcPINType <%d> Invalid.",
                        srcPINType);
            }
            if (srcPINEncKey != null)
            {
                // 判断密钥类型
                if (srcPINEncKey instanceof Integer)
                {
                    if ((Integer) srcPINEncKey > 2048 || (Integer) srcPINEncKey < 1)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
            }
            // The length is halved with integer division, so up to 37 characters pass and 38 or
            // more fail. An empty id also passes this check.
            if (id.length() / 2 > 18)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter id Invalid, between '1' and '18'", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter id Invalid, between '1' and '18'");

            }
            // Compared in decimal, so 41 and 42 here are 0x29 and 0x2a. mkac is checked only when
            // modelAlg is 4 and one of these formats is used. Otherwise mkac goes to the native
            // call unchecked, and may be null.
            if ((srcPinblockAlg == 41 || srcPinblockAlg == 42))
            {
                if (mkac != null)
                {
                    // 判断密钥类型
                    if (mkac instanceof Integer)
                    {
                        if ((Integer) mkac > 2048 || (Integer) mkac < 1)
                        {
                            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                    "Value of parameter mkac Invalid, between '1' and '2048'", new Object[0]);
                            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                    "Value of parameter mkac Invalid, between '1' and '2048'");
                        }
                    }
                } else
                {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Type of parameter mkac Invalid, 'int' or 'String'.",
                            new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Type of parameter mkac Invalid, 'int' or 'String'.");
                }
            }
        }

        // 调用本地接口
        String[] result = hardLib.KY_EMVchackingPIN(modelAlg, planId, mksmiStr, ivsmi, panOrder, parameteBH, atc, ac,
                proData, mksmc, ivsmc, tk, offset, cipherData, srcPINType, srcPINEncKey, srcPinblockAlg, tarPinblockAlg,
                id, mkac);
        return result;
    }

    // PBOC借贷分离将PIN从应用密钥转加密到终端密钥
    public String pbocchackingPIN(int planId, String appKeyType, // 应用主密钥类型
            Object applicationMainKey, // 应用主密钥
            String panOrder, // 卡帐号序号
            String atc, // 应用交易计数器
            int pinblockFormat1, // 应用密钥算法模式标识
            int pinInputAlg, // PIN输入方式密钥算法模式标识
            String proPINNew, // 应用密钥密文PIN
            String proPINOld, // 应用密钥密文PIN
            Object srcPINEncKey, // 工作区密钥
            int pinblockFormat2, // 工作区密钥算法模式标识
            String newPinCipher, // 终端密钥密文PIN
            String oldPinCipher, // 终端密钥密文PIN
            String id // 帐号或卡识别码
    ) throws TAException
    {

        // 转换应用主密钥类型
        appKeyType = KeyUtil.getKeyType(appKeyType);
        // The application master key must be non-null. An Integer value must be 1 to 2048.
        if (applicationMainKey != null)
        {
            // 判断应用主密钥类型
            if (applicationMainKey instanceof Integer)
            {
                if ((Integer) applicationMainKey > 2048 || (Integer) applicationMainKey < 1)
                {
                    Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter applicationMainKey Invalid, between '1' and '2048'", new Object[0]);
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                            "Value of parameter applicationMainKey Invalid, between '1' and '2048'");
                }
            }

        } else
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter applicationMainKey Invalid, 'int' or 'String'.", new Object[0]);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Type of parameter applicationMainKey Invalid, 'int' or 'String'.");
        }

        // panOrder must be non-empty. No upper length is checked here.
        if (panOrder.length() == 0)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    new Object[]{panOrder.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter panOrder <%d> Invalid.",
                    panOrder.length());
        }
        // Integer division means both 4 and 5 characters pass, since 4/2 and 5/2 are both 2.
        // Lengths 0 to 3 and 6 or more are rejected.
        if (atc.length() / 2 != 2)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    new Object[]{atc.length()});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, "Length of parameter atc <%d> Invalid.",
                    atc.length());
        }

        // 判断入参是否正确
        if (pinblockFormat1 != 0x22 && pinblockFormat1 != 0x23
                && pinblockFormat1 != 0x29 && pinblockFormat1 != 0x2a)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter pinblockFormat1 <%d> Invalid.", new Object[]{pinblockFormat1});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                    "Value of parameter pinblockFormat1 <%d> Invalid.", pinblockFormat1);
        }
        if (pinInputAlg > 3 && pinInputAlg < 1)
        {
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER, "Value of parameter pinInputAlg <%d> Invalid.",
                    new Object[]{pinInputAlg});
            throw new TAException(ErrorCodes.FRMERR_PARAMETER, "Value of parameter pinInputAlg <%d> Invalid.",
                    pinInputAlg);
        }
        // A pinInputAlg of 1 takes the application-key ciphertext path. Any other value takes the
        // terminal-key path and requires srcPINEncKey, pinblockFormat2 and newPinCipher instead.
        if (pinInputAlg == 1)
        {
            if (proPINNew.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINNew <%s> Invalid.", new Object[]{proPINNew});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINNew <%s> Invalid.", proPINNew);
            }

            // Format 0x2a (42) is the only one that also needs the old PIN ciphertext. This holds
            // on both branches.
            if (pinblockFormat1 == 0x2a && proPINOld.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINOld <%s> Invalid.", new Object[]{proPINOld});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter proPINOld <%s> Invalid.", proPINOld);
            }
        } else
        {
            // 判断工作区密钥类型
            if (srcPINEncKey != null)
            {
                if (srcPINEncKey instanceof Integer)
                {
                    if ((Integer) srcPINEncKey > 2048 || (Integer) srcPINEncKey < 1)
                    {
                        Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'", new Object[0]);
                        throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                                "Value of parameter srcPINEncKey Invalid, between '1' and '2048'");
                    }
                }
            } else
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.", new Object[0]);
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Type of parameter srcPINEncKey Invalid, 'int' or 'String'.");
            }
            // Only an upper bound applies, so negative formats pass.
            if (pinblockFormat2 > 99)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter pinblockFormat2 <%d> Invalid.", new Object[]{pinblockFormat2});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter pinblockFormat2 <%d> Invalid.", pinblockFormat2);
            }
            if (newPinCipher.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter newPinCipher <%s> Invalid.", new Object[]{newPinCipher});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter newPinCipher <%s> Invalid.", newPinCipher);
            }
            if (pinblockFormat1 == 0x2a && oldPinCipher.length() == 0)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter oldPinCipher <%s> Invalid.", new Object[]{oldPinCipher});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER,
                        "Value of parameter oldPinCipher <%s> Invalid.", oldPinCipher);
            }
        }
        // pinblockFormat2 is range-checked only on the terminal-key branch, but it decides the id
        // rule for both branches. Format 4 allows an id of 0 to 18 characters. Every other format
        // needs exactly 12.
        if (pinblockFormat2 == 4)
        {
            if (id.length() > 18)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", new Object[]{id.length()});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
            }
        } else
        {
            if (id.length() != 12)
            {
                Logger.appendError(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", new Object[]{id.length()});
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH,
                        "Length of parameter srcPINBLOCKId <%d> Invalid.", id.length());
            }
        }

        // 调用本地接口实现
        String result = hardLib.KX_PBOCchackingPIN(planId, Integer.parseInt(appKeyType, 16), applicationMainKey,
                panOrder, atc, pinblockFormat1, pinInputAlg, proPINNew, proPINOld, srcPINEncKey, pinblockFormat2,
                newPinCipher, oldPinCipher, id);
        // The native result string is returned unchanged.
        return result;
    }

}
