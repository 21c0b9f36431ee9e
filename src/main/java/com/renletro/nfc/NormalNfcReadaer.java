/*
 * Wraps an Android NfcB tag and sends raw commands to it, shaping the response according to an int
 * flag.
 */
package com.renletro.nfc;

import android.nfc.tech.NfcB;

import java.io.IOException;

public class NormalNfcReadaer {

    private int flag = 0;

	private NfcB nfcB;

	public NormalNfcReadaer(NfcB nfcB) {
		this.nfcB = nfcB;
	}

	 /** nfc是否已连接 */
    private boolean isConnected()  {
        return nfcB.isConnected();
    }

    /**
     * 修改nfc操作标志
     * @param flag 操作标志
     */
    public void changeFlagByTest(int flag) {
        // The flag decides how transceive shapes its result: -1 appends a byte, 0 passes the
        // response through.
        this.flag = flag;
    }


    /**
     * 公版NFC读卡
     * @param cmd 指令
     * @return 响应数据，失败返回null
     */
    public byte[] transceive(byte[] cmd) {
        try {
        	byte[] response = nfcB.transceive(cmd);
        	if (response == null){
                return null;
            }
            // With flag -1 a 3-byte response becomes 4 bytes, the last being 0x00; any flag other
            // than -1 or 0 gives null.
            if (flag == -1){
                byte[] extended = new byte[response.length + 1];
                System.arraycopy(response, 0, extended, 0, response.length);
                extended[response.length] = 0X00;
                return extended;
            } else if (flag == 0X00){
        		return response;

        	}
        } catch (IOException e) {
            // An IOException from the tag is printed and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

}
