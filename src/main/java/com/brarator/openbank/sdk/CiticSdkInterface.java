/*
 * Contract for the SDK implementation: install two private keys with passwords and two public
 * keys, as bytes or as strings, set the connection values, then sign, verify, encrypt, decrypt and
 * send requests. API.initAPI calls the four byte-array key setters and every value setter before
 * any operation runs.
 */
package com.brarator.openbank.sdk;

/**
 * 初始化中信开放平台 SDK
 */

public interface CiticSdkInterface {

    /**
     * API passes the key already Base64-decoded and the password as the raw bytes of its file.
     */
    public void setPrivateKeyDecryptWithPwd(byte[] key, byte[] pwd) throws AppException;

    public void setPrivateKeySignatureWithPwd(byte[] key, byte[] pwd) throws AppException;

    public void setPrivateKeyDecryptWithPwdUseStr(String key, String pwd) throws AppException;

    public void setPrivateKeySignatureWithPwdUseStr(String key, String pwd) throws AppException;

    public void setPublicKeyEncrypt(byte[] key) throws AppException;

    public void setPublicKeyValidateSignature(byte[] key) throws AppException;

    public void setPublicKeyEncryptUseStr(String key) throws AppException;

    public void setPublicKeyValidateSignatureUseStr(String key) throws AppException;

    /**
     * @param input 待签名的字符串
     */
    public String signature(String input) throws AppException;

    /**
     * 到响应数据带的密文数据
     * @throws AppException
     */
    public String decryptDataFromBusiness(String encryptBusinessData) throws AppException;

    /**
     * 发送请求
     * @param header json 请求头
     * @param reqBody json 请求体
     * @return 返回业务方需要的数据
     * @throws AppException
     */
    public String remoteCall(RequestHeader header, String reqBody) throws AppException;



    /**
     * 验证签名
     **/
    public String validateSignature(String input) throws AppException;


    /**
     * 对需要发往中信银行的敏感信息进行加密
     */
    public String encryptBusiness(String data) throws AppException;

    /**
     * Each value setter matches the same-named field of OpenBankSdkConfiguration, and initAPI
     * copies that field into it.
     */
    public void setOpenVer(String openVer);

    public void setOpenMerCode(String openMerCode);

    public void setOpenMerName(String openMerName);

    public void setOpenBusiType(String openBusiType);

    public void setConnectionTimeout(int connectionTimeout);

    public void setPublicUrl(String publicUrl);

    public void setTransferEncode(String transferEncode);


}
