/*
 * Plain data holder for one identity-card read: a result code, text fields, photo and fingerprint
 * byte buffers, and raw responses, plus two helpers that turn compact eight-digit date strings
 * into display form.
 */
package com.renletro.icardreader.model;

/***
 * 读取到的身份证信息
 */
public class IdentityCardZ {
    /**返回码*/
    public int resCode;

    /**姓名*/
    public String name;

    /**性别*/
    public String sex;

    /**民族*/
    public String ethnicity;

    /**原始的出生日期*/
    public String birthPrim;

    /**出生日期*/
    public String birth;

    /**地址*/
    public String address;

    /**身份证号*/
    public String cardNo;

    /**签发机关*/
    public String authority;

    /**原生有效期*/
    public String periodPrim;

    /**有效期*/
    public String period;

    /**有效开始日期*/
    public String periodStart;

    /**有效结束日期*/
    public String periodEnd;

    /**获取证件头像信息*/
    public byte[] avatar = new byte[1024];

    /**返回的证件信息*/
    public byte[] originalBytes;

    /**返回的原始证件信息*/
    public String originalString;

    /**返回的证件信息*/
    public byte[] originalBytesNotDecode;

    /**返回的原始证件信息*/
    public String originalStringNotDecode;

    public String UUID;

    /**时间标记**/
    public String timeTag;

    public String dn;

    /**NFC签名**/
    public String nfcSignature;

    /**指纹***/
    public byte[] Fingerprint = new byte[2048];

    /**
     * Splits the string into 4-2-2 characters, e.g. "12345678" gives "1234年56月78日"; a string
     * shorter than eight characters throws StringIndexOutOfBoundsException.
     */
    public String formatBirth(String birth) {
        return birth.substring(0, 4) + "年" + birth.substring(4, 6) +
                "月" + birth.substring(6, 8) + "日";
    }

    /**
     * Start is always dotted; end is dotted unless it contains "长期", e.g. ("12345678", "长期") gives
     * "1234.56.78-长期".
     */
    public String formatPeriod(String start, String end) {
        String startTemp = start.substring(0, 4) + "." +
                start.substring(4, 6) + "." + start.substring(6, 8);
        String endTemp = end;
        if (!endTemp.contains("长期")) {
            endTemp = endTemp.substring(0, 4) + "." +
                    endTemp.substring(4, 6) + "." + endTemp.substring(6, 8);
        }
        return startTemp + "-" + endTemp;
    }
}
