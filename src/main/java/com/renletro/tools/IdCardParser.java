/*
 * Decodes a fixed-layout block of identity-card fields into a map under ID_* keys. Each character
 * is a 2-byte unit read through ByteConverter and cast to char, so every field's character count
 * is half its byte length. The gender and nation codes are also looked up in two static tables to
 * add display names. The last field ends at byte 256, so that is the size of a complete block.
 */
package com.renletro.tools;

import com.renletro.util.ByteConverter;

import java.util.HashMap;
import java.util.Map;

public class IdCardParser {

    /**
     * Keys are two-character nation codes; any code not listed maps to null in the result.
     */
    private static Map nationNames = new HashMap();
    private static Map genderNames = new HashMap();

    static
    {
        nationNames.put("01","汉族");
        nationNames.put("02","蒙古族");
        nationNames.put("03","回族");
        nationNames.put("04","藏族");
        nationNames.put("05","维吾尔族");
        nationNames.put("06","苗族");
        nationNames.put("07","彝族");
        nationNames.put("08","壮族");
        nationNames.put("09","布依族");
        nationNames.put("10","朝鲜族");
        nationNames.put("11","满族");
        nationNames.put("12","侗族");
        nationNames.put("13","瑶族");
        nationNames.put("14","白族");
        nationNames.put("15","土家族");
        nationNames.put("16","哈尼族");
        nationNames.put("17","哈萨克族");
        nationNames.put("18","傣族");
        nationNames.put("19","黎族");
        nationNames.put("20","傈僳族");
        nationNames.put("21","佤族");
        nationNames.put("22","畲族");
        nationNames.put("23","高山族");
        nationNames.put("24","拉祜族");
        nationNames.put("25","水族");
        nationNames.put("26","东乡族");
        nationNames.put("27","纳西族");
        nationNames.put("28","景颇族");
        nationNames.put("29","柯尔克孜族");
        nationNames.put("30","土族");
        nationNames.put("31","达翰尔族");
        nationNames.put("32","仫佬族");
        nationNames.put("33","羌族");
        nationNames.put("34","布朗族");
        nationNames.put("35","撒拉族");
        nationNames.put("36","毛南族");
        nationNames.put("37","仡佬族");
        nationNames.put("38","锡伯族");
        nationNames.put("39","阿昌族");
        nationNames.put("40","普米族");
        nationNames.put("41","塔吉克族");
        nationNames.put("42","怒族");
        nationNames.put("43","乌孜别克族");
        nationNames.put("44","俄罗斯族");
        nationNames.put("45","鄂温克族");
        nationNames.put("46","德昂族");
        nationNames.put("47","保安族");
        nationNames.put("48","裕固族");
        nationNames.put("49","京族");
        nationNames.put("50","塔塔尔族");
        nationNames.put("51","独龙族");
        nationNames.put("52","鄂伦春族");
        nationNames.put("53","赫哲族");
        nationNames.put("54","门巴族");
        nationNames.put("55","珞巴族");
        nationNames.put("56","基诺族");
        nationNames.put("57","其它");
        nationNames.put("98","外国人入籍");
    }
    static {
        genderNames.put("0","未知");
        genderNames.put("1","男");
        genderNames.put("2","女");
        genderNames.put("9","未说明");
    }

    /**
     * Reads one char per 2 bytes, and the trim removes padding spaces at either end. Every caller
     * passes an even length.
     */
    private static String readChars(byte[] data, int offset, int len) {
        String result = "";
        for (int i = offset; i < offset + len; i += 2) {
            int b = ByteConverter.readInt(false, i, 2, data);
            result += (char) b;
        }
        return result.trim();
    }

    /**
     * A null map is replaced by a new HashMap; otherwise the given map is filled in, overwriting
     * these keys, and returned. Byte ranges: name 0-29 (15 chars), gender 30-31, nation 32-35,
     * birthday 36-51, address 52-121, number 122-157 (18 chars), issuing org 158-187, valid from
     * 188-203, valid to 204-219, new address 220-255.
     */
    public static Map parseIdCard(byte[] idCardData, Map idCardInfo) {
        idCardInfo = idCardInfo == null ? new HashMap() : idCardInfo;
        idCardInfo.put("ID_NAME", readChars(idCardData, 0, 30));
        String genderCode = readChars(idCardData, 30, 2);
        idCardInfo.put("ID_GENDER_CODE", genderCode);
        // The gender code is a single character, and only 0, 1, 2 and 9 have names.
        idCardInfo.put("ID_GENDER_NAME", (String) genderNames.get(genderCode));
        String nationCode = readChars(idCardData, 32, 4);
        idCardInfo.put("ID_NATION_CODE", nationCode);
        idCardInfo.put("ID_NATION_NAME", (String) nationNames.get(nationCode));
        String s = readChars(idCardData, 36, 16);
        idCardInfo.put("ID_BIRTHDAY", s.trim());
        s = readChars(idCardData, 52, 70);
        idCardInfo.put("ID_ADDRESS", s.trim());
        s = readChars(idCardData, 122, 36);
        idCardInfo.put("ID_NUMBER", s.trim());
        s = readChars(idCardData, 158, 30);
        idCardInfo.put("ID_ASSIGN_ORG", s.trim());
        s = readChars(idCardData, 188, 16);
        idCardInfo.put("ID_VALID_FROM", s.trim());
        s = readChars(idCardData, 204, 16);
        idCardInfo.put("ID_VALID_TO", s.trim());
        s = readChars(idCardData, 220, 36);
        idCardInfo.put("ID_ADDRESS_NEW", s.trim());
        return idCardInfo;
    }
}
