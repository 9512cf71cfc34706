/*
 * Client for an open-banking platform that signs, sends and checks messages, and encrypts or
 * decrypts single fields, all with SM2 keys. It holds two private keys, taken from
 * password-protected PKCS#8 data, and two public keys, taken from X.509 data. remoteCall fills the
 * request header from configuration and wraps header and body as JSON. It signs that text, POSTs
 * {"data","sign"} to the configured URL, checks the reply's signature and returns the reply's
 * data. Each key must be set before any method that uses it. Every configuration read and setter
 * goes through getConfigurationFromFile() on each call.
 */
package com.brarator.openbank.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brarator.openbank.configuration.OpenBankSdkConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中信开放平台 SDK
 *
 * 国密 SM2 密钥 (曲线 sm2p256v1), SM3withSM2 签名, 由 API 注册的 BouncyCastle 提供.
 * 配置项保存在 OpenBankSdkConfiguration.getConfigurationFromFile() 返回的对象中, 使用时读取.
 */
public class CiticSdk implements CiticSdkInterface {

    private static Logger logger = LoggerFactory.getLogger(CiticSdk.class);

    private static final String SIGN_ALGORITHM = "SM3withSM2";

    /**
     * Created eagerly; the keys are instance fields, so every caller of getInstance shares and
     * overwrites the same four keys.
     */
    private static final CiticSdk instance = new CiticSdk();

    /**
     * Each key stays null until its setter succeeds; require() then turns a null into an
     * IllegalStateException, which the calling method wraps in its AppException.
     */
    private PrivateKey privateKeyDecrypt;       //解密私钥
    private PrivateKey privateKeySignature;     //签名私钥
    private PublicKey publicKeyEncrypt;         //加密公钥 (开放平台)
    private PublicKey publicKeyValidateSignature; //验签公钥 (开放平台)

    private CiticSdk() {
    }

    public static CiticSdk getInstance() {
        return instance;
    }

    /**
     * Nothing is cached here: configuration, the charset and the setters below all fetch the
     * object again through this call.
     */
    private static OpenBankSdkConfiguration configuration() {
        return OpenBankSdkConfiguration.getConfigurationFromFile();
    }

    /**
     * One charset serves both encoding and decoding everywhere, so both directions use the
     * transfer encoding; an unknown or null name throws from Charset.forName.
     */
    private static Charset charset() {
        return Charset.forName(configuration().getTransferEncode());
    }

    /**
     * Returns its argument so the check can sit inline inside initSign, initVerify and the cipher
     * calls.
     */
    private static <K> K require(K key, String name) {
        if (key == null) {
            throw new IllegalStateException("未设置" + name);
        }
        return key;
    }

    /**
     * 用口令解密 PKCS#8 加密私钥
     */
    private static PrivateKey toPrivateKey(byte[] key, byte[] pwd) throws AppException {
        try {
            // The password bytes are decoded with the configured charset, the same one the *UseStr
            // setters used to encode them, so the text survives the round trip.
            char[] password = new String(pwd, charset()).toCharArray();
            // key must be the DER bytes of an EncryptedPrivateKeyInfo, and the "BC" provider must
            // be available; any failure, including a wrong password, becomes IF01010.
            return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(new PKCS8EncryptedPrivateKeyInfo(key)
                    .decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password)));
        } catch (Exception e) {
            logger.error("私钥解密失败, 请检查私钥文件与口令", e);
            throw new AppException("IF01010", e);
        }
    }

    private static PublicKey toPublicKey(byte[] key) throws AppException {
        try {
            // Parses an X.509 SubjectPublicKeyInfo as an EC key, and the curve comes from the
            // encoded parameters.
            return KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(key));
        } catch (Exception e) {
            logger.error("公钥解析失败", e);
            throw new AppException("IF01011", e);
        }
    }

    private static byte[] decodeBase64(String text) throws AppException {
        try {
            // The MIME decoder skips line breaks, so wrapped base64 is accepted. PEM "-----BEGIN"
            // lines still contain alphabet letters, so callers must pass only the base64 body.
            return Base64.getMimeDecoder().decode(text);
        } catch (Exception e) {
            logger.error("Base64 解码失败", e);
            throw new AppException("IF01018", e);
        }
    }

    @Override
    public void setPrivateKeyDecryptWithPwd(byte[] key, byte[] pwd) throws AppException {
        // toPrivateKey throws before this assignment on failure, so a bad key or password leaves
        // the earlier key in place.
        privateKeyDecrypt = toPrivateKey(key, pwd);
    }

    @Override
    public void setPrivateKeySignatureWithPwd(byte[] key, byte[] pwd) throws AppException {
        privateKeySignature = toPrivateKey(key, pwd);
    }

    @Override
    public void setPrivateKeyDecryptWithPwdUseStr(String key, String pwd) throws AppException {
        setPrivateKeyDecryptWithPwd(decodeBase64(key), pwd.getBytes(charset()));
    }

    @Override
    public void setPrivateKeySignatureWithPwdUseStr(String key, String pwd) throws AppException {
        setPrivateKeySignatureWithPwd(decodeBase64(key), pwd.getBytes(charset()));
    }

    @Override
    public void setPublicKeyEncrypt(byte[] key) throws AppException {
        publicKeyEncrypt = toPublicKey(key);
    }

    @Override
    public void setPublicKeyValidateSignature(byte[] key) throws AppException {
        publicKeyValidateSignature = toPublicKey(key);
    }

    @Override
    public void setPublicKeyEncryptUseStr(String key) throws AppException {
        setPublicKeyEncrypt(decodeBase64(key));
    }

    @Override
    public void setPublicKeyValidateSignatureUseStr(String key) throws AppException {
        setPublicKeyValidateSignature(decodeBase64(key));
    }

    /**
     * @param input 待签名的字符串
     * @return Base64 编码的 SM3withSM2 签名
     */
    @Override
    public String signature(String input) throws AppException {
        try {
            // A new Signature for each call, so concurrent callers share no signer state.
            Signature signer = Signature.getInstance(SIGN_ALGORITHM, "BC");
            signer.initSign(require(privateKeySignature, "签名私钥"));
            // The signature covers the input's bytes in the configured charset, so the verifier
            // must encode the same text the same way.
            signer.update(input.getBytes(charset()));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            logger.error("签名失败", e);
            throw new AppException("IF01012", e);
        }
    }

    /**
     * 验证开放平台的签名
     * @param input 开放平台报文 {"data": 数据, "sign": 数据的签名}
     * @return 验签通过的数据
     */
    @Override
    public String validateSignature(String input) throws AppException {
        try {
            // The message must be a JSON object with string "data" and base64 "sign". If "data" is
            // missing, update gets null and fails, which becomes IF01013.
            JSONObject message = JSON.parseObject(input);
            String data = message.getString("data");
            Signature verifier = Signature.getInstance(SIGN_ALGORITHM, "BC");
            verifier.initVerify(require(publicKeyValidateSignature, "验签公钥"));
            verifier.update(data.getBytes(charset()));
            // Throwing inside the try means a bad signature is reported as IF01013, the same code
            // as a parse failure; data is returned only after verify passes.
            if (!verifier.verify(Base64.getMimeDecoder().decode(message.getString("sign")))) {
                throw new SignatureException("开放平台报文签名不符");
            }
            return data;
        } catch (Exception e) {
            logger.error("验证签名失败", e);
            throw new AppException("IF01013", e);
        }
    }

    /**
     * A fresh BC "SM2" cipher for each call. The ciphertext layout is whatever that provider
     * produces, so the other side must use the same layout.
     */
    private static byte[] sm2(int mode, Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("SM2", "BC");
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    @Override
    public String encryptBusiness(String data) throws AppException {
        try {
            byte[] encrypted = sm2(Cipher.ENCRYPT_MODE, require(publicKeyEncrypt, "加密公钥"), data.getBytes(charset()));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            logger.error("敏感信息加密失败", e);
            throw new AppException("IF01014", e);
        }
    }

    @Override
    public String decryptDataFromBusiness(String encryptBusinessData) throws AppException {
        try {
            byte[] encrypted = Base64.getMimeDecoder().decode(encryptBusinessData);
            // The plaintext is decoded with the configured charset. If the sender encoded it
            // differently, the result is garbled text, not an exception.
            return new String(sm2(Cipher.DECRYPT_MODE, require(privateKeyDecrypt, "解密私钥"), encrypted), charset());
        } catch (Exception e) {
            logger.error("密文数据解密失败", e);
            throw new AppException("IF01015", e);
        }
    }

    /**
     * 发送请求: 补全请求头, 签名后发往开放平台, 验证应答的签名
     * @param header 请求头, 调用方给出 openTransCode 与 openMerFlowId
     * @param reqBody json 请求体
     * @return 应答中验签通过的数据
     */
    @Override
    public String remoteCall(RequestHeader header, String reqBody) throws AppException {
        // Read once so the header fields and post() use the same configuration object.
        OpenBankSdkConfiguration configuration = configuration();
        String data;
        try {
            // A single Date feeds both fields. With two Dates, a call at 23:59:59.999 could get
            // date day1 and time 000000 of day2.
            Date now = new Date();
            // Changes the caller's header object in place.
            header.setOpenVer(configuration.getOpenVer());
            header.setOpenMerCode(configuration.getOpenMerCode());
            header.setOpenMerName(configuration.getOpenMerName());
            header.setOpenBusiType(configuration.getOpenBusiType());
            header.setOpenLaunchDate(new SimpleDateFormat("yyyyMMdd").format(now));
            header.setOpenLaunchTime(new SimpleDateFormat("HHmmss").format(now));

            JSONObject message = new JSONObject();
            message.put("header", JSON.toJSON(header));
            // reqBody must parse as a JSON object; otherwise the exception here is reported as
            // IF01016.
            message.put("body", JSON.parseObject(reqBody));
            // This exact string is both logged and signed, and the platform checks the signature
            // over these bytes.
            data = message.toJSONString();
        } catch (Exception e) {
            logger.error("请求报文组装失败", e);
            throw new AppException("IF01016", e);
        }
        logger.info("发送数据: {}", data);

        JSONObject request = new JSONObject();
        request.put("data", data);
        // signature() sits outside the try above, so its failures keep code IF01012.
        request.put("sign", signature(data));
        // The reply must itself be a signed {"data","sign"} message, and only its data is
        // returned.
        String result = validateSignature(post(configuration, request.toJSONString()));
        logger.info("返回数据: {}", result);
        return result;
    }

    private static String post(OpenBankSdkConfiguration configuration, String message) throws AppException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(configuration.getPublicUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The same value in milliseconds limits both connecting and each read; 0 means no
            // limit.
            connection.setConnectTimeout(configuration.getConnectionTimeout());
            connection.setReadTimeout(configuration.getConnectionTimeout());
            connection.setRequestProperty("Content-Type", "application/json;charset=" + configuration.getTransferEncode());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message.getBytes(charset()));
            }
            // Any status other than 200, even another 2xx, becomes IF01017 without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("开放平台应答 HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(Streams.readAll(in), charset());
            }
        } catch (Exception e) {
            logger.error("请求开放平台失败: " + configuration.getPublicUrl(), e);
            throw new AppException("IF01017", e);
        }
    }

    /**
     * These setters write into whatever object getConfigurationFromFile() returns. remoteCall
     * reads the header values from that call, and charset() and post() read the encoding, URL and
     * timeout from it.
     */
    @Override
    public void setOpenVer(String openVer) {
        configuration().setOpenVer(openVer);
    }

    @Override
    public void setOpenMerCode(String openMerCode) {
        configuration().setOpenMerCode(openMerCode);
    }

    @Override
    public void setOpenMerName(String openMerName) {
        configuration().setOpenMerName(openMerName);
    }

    @Override
    public void setOpenBusiType(String openBusiType) {
        configuration().setOpenBusiType(openBusiType);
    }

    @Override
    public void setConnectionTimeout(int connectionTimeout) {
        configuration().setConnectionTimeout(connectionTimeout);
    }

    @Override
    public void setPublicUrl(String publicUrl) {
        configuration().setPublicUrl(publicUrl);
    }

    @Override
    public void setTransferEncode(String transferEncode) {
        configuration().setTransferEncode(transferEncode);
    }
}
