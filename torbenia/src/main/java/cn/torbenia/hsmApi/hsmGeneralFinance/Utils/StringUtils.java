package cn.torbenia.hsmApi.hsmGeneralFinance.Utils;

public class StringUtils {
	//十六进制字符串异或
    public static String hexStrXOR(String hex1, String hex2)
    {
        String temp1=hex1;
        String temp2=hex2;
        String temp3="",temp4="",temp5="";
        int bb1=0,bb2=0,bb3=0;
        // The output has hex1's length and is upper case; hex2 must be at least that long. For
        // example, A5 and 0F give AA.
        for(int i=0;i<temp1.length();i++)
        {
            temp3=temp1.substring(i,i+1);
            temp4=temp2.substring(i,i+1);
            bb1=Integer.parseInt(temp3,16);
            bb2=Integer.parseInt(temp4,16);
            bb3=bb1^bb2;
            temp5+=Integer.toHexString(bb3).toUpperCase();
        }
        return temp5;
    }
}
