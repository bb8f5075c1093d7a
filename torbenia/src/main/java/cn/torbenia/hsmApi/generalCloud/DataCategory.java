package cn.torbenia.hsmApi.generalCloud;

/**
 * <p>
 * 功能描述:对称加解密中的数据类型枚举类
 */
public enum DataCategory {

	/**
	 * 身份证号 0x11 国家标准(数字用1到9的16进制代替,X用F代替,x用E代替)
	 */
	DC_CARDID_CN  ( 17 ),
    DC_CARDID_EX  ( 31 ),
	/**
	 * 手机号 0x21
	 */
	DC_PHONE_NUM  ( 33 ),
	DC_PHONE_EX   ( 35 ),
	/**
	 * 账号 0x23
	 */
    DC_ACCOUNTNUM ( 35 ),
	/**
	 * 地址 0x41 数据格式，UTF-8
	 */
    DC_ADDRESS    ( 65 ),
    /**
	 * 密码 0x51
	 */
    DC_PIN        ( 81 );

	private int value = 0;

	private DataCategory(int dataType) {
		value = dataType;
	}

    public int getValue() {
        return value;
    }

    @Override
    public String toString(){
    	return value+"";
    }
    
}
