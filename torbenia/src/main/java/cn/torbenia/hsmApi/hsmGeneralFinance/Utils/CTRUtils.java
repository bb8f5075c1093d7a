/*
 * Updates data in place and returns the same array; a carry out of byte 0 is discarded, so FF FF
 * plus 1 with max 2 wraps to 00 00.
 */
package cn.torbenia.hsmApi.hsmGeneralFinance.Utils;

public class CTRUtils {
    // 将IV的前max字节视为大端计数器，加上step并逐字节进位
    public  static byte[] handlerIV(int max, byte[] data,int step){
        int carry = step ;
        do {
            max--;
            carry += data[max] & 0xFF;
            data[max] = (byte) (carry & 0xFF);

            carry >>= 8;
        }
        while (max != 0);

        return data;
    }


}
