package com.lsy.baselib.crypto.util;

/**
 * 替身: 代替 com.lsy.baselib 库中的 Base64 (该库不在任何公共仓库中).
 * 只有 API 调用的 decode, 交给 JDK 的 MIME Base64 解码器完成.
 */
public class Base64 {

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
