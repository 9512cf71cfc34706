/*
 * Exposes the SDK through static methods that set it up on first use. Each public operation first
 * calls initAPI. Under a lock, initAPI takes the CiticSdk instance and installs two
 * password-protected private keys and two public keys from citic/key on the classpath. It then
 * copies every configuration value into the sdk and marks setup as done. Any setup failure reaches
 * the caller as an AppException coded IF01009; after setup each call goes straight to the shared
 * sdk. A static block registers the Bouncy Castle provider before any of this runs.
 */
package com.brarator.openbank.sdk;

import com.brarator.openbank.configuration.OpenBankSdkConfiguration;
import com.lsy.baselib.crypto.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class API {

    /**
     * Records go under CiticSdk's logger name, so logging for this class is configured through
     * that name.
     */
    private static Logger logger = LoggerFactory.getLogger(CiticSdk.class);

    /**
     * 读出 classpath 资源的全部内容, 资源可在目录或 jar 中
     */
    private static byte[] readResource(URL url) throws IOException {
        // try-with-resources closes the stream even if reading fails; Streams.readAll reads to the
        // end of the stream, so the whole file is returned, including any trailing newline.
        try (InputStream in = url.openStream()) {
            return Streams.readAll(in);
        }
    }

    /**
     * Reads the decryption key's Base64 text and its password file and installs both on sdk; it is
     * protected static so same-package code can set up an sdk by hand.
     */
    protected static void setPrivateKeyDecryptWithPwd(CiticSdkInterface sdk) throws Exception {

        URL keyFileUrl = API.class.getClassLoader().getResource("citic/key/decrypt.priv.key");
        if(keyFileUrl == null) {
            logger.error("classpath 下未能找到 citic/key/decrypt.priv.key");
            throw new RuntimeException("classpath 下未能找到 citic/key/decrypt.priv.key");
        }


        byte[] base64EncodedPrivatekey = readResource(keyFileUrl);

        URL pwdFileUrl = API.class.getClassLoader().getResource("citic/key/decrypt.priv.pwd");
        if(pwdFileUrl == null) {
            logger.error("classpath 下未能找到 citic/key/decrypt.priv.pwd");
            throw new RuntimeException("classpath 下未能找到 citic/key/decrypt.priv.pwd");
        }
        // The password bytes reach sdk exactly as stored and are not decoded, so a trailing
        // newline in the file becomes part of the password.
        byte[]  pwd = readResource(pwdFileUrl);

        // Only the key is Base64-decoded, from the raw bytes of the file.
        sdk.setPrivateKeyDecryptWithPwd(Base64.decode(base64EncodedPrivatekey), pwd);
    }

    /**
     * Same steps as the decryption key, using the signature.priv.key and signature.priv.pwd
     * resources.
     */
    protected static void setPrivateKeySignatureWithPwd(CiticSdkInterface sdk) throws Exception {
        URL keyFileUrl = API.class.getClassLoader().getResource("citic/key/signature.priv.key");
        if(keyFileUrl == null) {
            logger.error("classpath 下未能找到 citic/key/signature.priv.key");
            throw new RuntimeException("classpath 下未能找到 citic/key/signature.priv.key");
        }


        byte[] base64EncodedPrivatekey = readResource(keyFileUrl);

        URL pwdFileUrl = API.class.getClassLoader().getResource("citic/key/signature.priv.pwd");
        if(pwdFileUrl == null) {
            logger.error("classpath 下未能找到 citic/key/signature.priv.pwd");
            throw new RuntimeException("classpath 下未能找到 citic/key/signature.priv.pwd");
        }
        byte[]  pwd = readResource(pwdFileUrl);

         sdk.setPrivateKeySignatureWithPwd(Base64.decode(base64EncodedPrivatekey), pwd);
    }

    /**
     * A public key has no password, so only the Base64 key file is read and decoded.
     */
    protected static void setPublicKeyEncrypt(CiticSdkInterface sdk) throws Exception {
        URL keyFileUrl = API.class.getClassLoader().getResource("citic/key/encrypt.pub.key");
        if(keyFileUrl == null) {
            logger.error("classpath 下未能找到 citic/key/encrypt.pub.key");
            throw new RuntimeException("classpath 下未能找到 citic/key/encrypt.pub.key");
        }

        byte[] base64EncodedPublickey = readResource(keyFileUrl);

        sdk.setPublicKeyEncrypt(Base64.decode(base64EncodedPublickey));
    }

    protected static void setPublicKeyValidateSignature(CiticSdkInterface sdk) throws Exception {
        URL keyFileUrl = API.class.getClassLoader().getResource("citic/key/validate-signature.pub.key");
        if(keyFileUrl == null) {
            logger.error("classpath 下未能找到 citic/key/validate-signature.pub.key");
            throw new RuntimeException("classpath 下未能找到 citic/key/validate-signature.pub.key");
        }

        byte[] base64EncodedPublickey = readResource(keyFileUrl);

        sdk.setPublicKeyValidateSignature(Base64.decode(base64EncodedPublickey));
    }

    static {
        //自动加载 bouncycastle
        if (Security.getProvider("BC") == null) {
            // Runs once, when the class is initialized, so the provider is registered before any
            // sdk call.
            Security.addProvider(new BouncyCastleProvider());
        }
    }


    /**
     * Set by initAPI and read by every public method; null until the first setup reaches
     * CiticSdk.getInstance.
     */
    private static CiticSdkInterface sdk;
    /**
     * The unlocked read skips the lock once setup is done; the second read inside the lock stops a
     * thread that waited on the lock from running setup again.
     */
    private static boolean hasInit = false;
    private static Object syncInitObj = new Object();

    private static void initAPI() throws Exception {
        if(hasInit) {
            return;
        }
        synchronized (syncInitObj) {
            if(hasInit){
                return;
            }

            // Keys are installed before the configuration is read, so a missing key file fails
            // setup before config.properties is ever opened.
            sdk = CiticSdk.getInstance();
            setPrivateKeyDecryptWithPwd(sdk);
            setPrivateKeySignatureWithPwd(sdk);
            setPublicKeyEncrypt(sdk);
            setPublicKeyValidateSignature(sdk);
            OpenBankSdkConfiguration configuration = OpenBankSdkConfiguration.getConfigurationFromFile();

            sdk.setConnectionTimeout(configuration.getConnectionTimeout());
            sdk.setOpenBusiType(configuration.getOpenBusiType());
            sdk.setOpenMerCode(configuration.getOpenMerCode());
            sdk.setOpenMerName(configuration.getOpenMerName());
            sdk.setOpenVer(configuration.getOpenVer());
            sdk.setPublicUrl(configuration.getPublicUrl());
            sdk.setTransferEncode(configuration.getTransferEncode());

            // Set last, only after every step succeeds; if any step throws, it stays false and the
            // next public call runs the whole sequence again.
            hasInit = true;
        }
    }

    /**
     * @param input 待签名的字符串
     */
    public static String signature(String input) throws AppException {
        try {
            initAPI();
        } catch (Exception e) {
            logger.error("Init App error", e);
            // Example: if config.properties is absent, the RuntimeException's message is not a
            // seven-character code, so the error list holds only IF01009 and getMessage returns
            // it; the original exception stays available through getException.
            throw new AppException("IF01009", e);
        }
        // Reached only after setup succeeds, so sdk is non-null here.
        return sdk.signature(input);
    }

    /**
     * 到响应数据带的密文数据
     * @throws AppException
     */
    public static String decryptDataFromBusiness(String encryptBusinessData) throws AppException {
        try {
            initAPI();
        } catch (Exception e) {
            logger.error("Init App error", e);
            throw new AppException("IF01009", e);
        }
        return sdk.decryptDataFromBusiness(encryptBusinessData);
    }

    /**
     * 发送请求
     * @param header json 请求头
     * @param reqBody json 请求体
     * @return 返回业务方需要的数据
     * @throws AppException
     */
    public static String remoteCall(RequestHeader header, String reqBody) throws AppException {
        try {
            initAPI();
        } catch (Exception e) {
            logger.error("Init App error", e);
            throw new AppException("IF01009", e);
        }
        // The header needs only per-request fields; initAPI has already passed version, merchant
        // code and name, business type, URL, timeout and encoding to sdk.
        return sdk.remoteCall(header, reqBody);
    }



    /**
      验证签名
     **/
    public static String validateSignature(String input) throws AppException {
        try {
            initAPI();
        } catch (Exception e) {
            logger.error("Init App error", e);
            throw new AppException("IF01009", e);
        }
        return sdk.validateSignature(input);
    }


    /**
     * 对需要发往中信银行的敏感信息进行加密
     */
    public static String encryptBusiness(String data) throws AppException {
        try {
            initAPI();
        } catch (Exception e) {
            logger.error("Init App error", e);
            throw new AppException("IF01009", e);
        }
        return sdk.encryptBusiness(data);
    }

    /*************************************************
     *
     *
     *               测试代码
     *
     *
     *************************************************/
    static String json1 = "{\n" +
            "\n" +
            "  \"serviceCode\":\"I0015050\",\n" +
            "  \"PLATFORMID\":\"PLKH\",\n" +
            "  \"SUBNUMBER\":\"0001\",\n" +
            "  \"SUBNAME\":\"商机名称1\",\n" +
            "  \"ISBSNSPCSCUST\":\"0\",\n" +
            "  \"CRENTP\":\"\",\n" +
            "  \"CRENTPBRANCH\":\"\",\n" +
            "  \"CHNLID\":\"IFOP\",\n" +
            "  \"OPENID\":\"\",\n" +
            "  \"RSRVTNMBLNBR\":\"18888888888\",\n" +
            "  \"VEOBATNUM\":\"TESTVIDEO0001\",\n" +
            "  \"BOPENBR\":\"724100\",\n" +
            "  \"BOPENET\":\"724151\",\n" +
            "  \"DEPNAME\":\"123456\",\n" +
            "  \"DEPNAMEFROM\":\"1\",\n" +
            "  \"ISIOTEIO\":\"1\",\n" +
            "  \"ACCCHAR\":\"1\",\n" +
            "  \"SIGNBSNCODES\":\"P01001001007||P01001001001\",\n" +
            "  \"DAYLMT\":\"99999999\",\n" +
            "  \"YEARLMT\":\"99999999\",\n" +
            "  \"YEARNBR\":\"99999999\",\n" +
            "  \n" +
            "  \n" +
            "  \"IDINFLIST\":[\n" +
            "    {\n" +
            "      \"RELPTYPE\":\"1\",\n" +
            "      \"NAME\":\"\",\n" +
            "      \"ISOWNER\":\"\",\n" +
            "      \"UNITPNPTP\":\"\",\n" +
            "      \"RELINFTYPE\":\"1\",\n" +
            "      \"NATION\":\"\",\n" +
            "      \"IDTYPE\":\"\",\n" +
            "      \"IDNO\":\"\",\n" +
            "      \"STDATE\":\"\",\n" +
            "      \"ENDATE\":\"\",\n" +
            "      \"MOBILE\":\"\",\n" +
            "      \"PHONE\":\"\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \n" +
            "  \"ADDINFLIST\":[\n" +
            "    {\n" +
            "      \"ADDTYPE\":\"105\",\n" +
            "      \"STATE\":\"\",\n" +
            "      \"PROV\":\"\",\n" +
            "      \"CITY\":\"\",\n" +
            "      \"COUNTRY\":\"\",\n" +
            "      \"POSTCODE\":\"\",\n" +
            "      \"ADDINF\":\"\",\n" +
            "      \"RELINFTYPE\":\"1\",\n" +
            "      \"ADDSEQ\":\"\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"SIGNINFLIST\":[\n" +
            "    {\n" +
            "      \"SIGNTYPE\":\"0\",\n" +
            "      \"SIGNSTT\":\"1\",\n" +
            "      \"HASPSD\":\"\",\n" +
            "      \"ISADDTOPSD\":\"\",\n" +
            "      \"PSDNO\":\"\"\n" +
            "  \n" +
            "    }\n" +
            "  ],\n" +
            "  \"SIGNOPRINFLIST\":[\n" +
            "    {\n" +
            "      \"FLOWTYPE\":\"1\",\n" +
            "      \"PSTLVL\":\"\",\n" +
            "      \"RELINFTYPE\":\"1\",\n" +
            "      \"SIGNCODE\":\"\",\n" +
            "      \"OPRNM\":\"\",\n" +
            "      \"OPRPYNM\":\"\",\n" +
            "      \"OPRIDTYPE\":\"\",\n" +
            "      \"OPRIDNO\":\"\",\n" +
            "      \"OPRMOBILE\":\"\",\n" +
            "      \"OPRTEL\":\"\"\n" +
            "  \n" +
            "    }\n" +
            "  ], \n" +
            "  \"FILELIST\": [\n" +
            "    {\n" +
            "      \"FILETYPE\":\"0\",\n" +
            "      \"FILEDATA\":\"iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw-eHBhY2tldCBiZWdpbj0i77u-IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+I\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"FILETYPE\":\"1\",\n" +
            "      \"FILEDATA\":\"iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw-eHBhY2tldCBiZWdpbj0i77u-IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+I\"\n" +
            "    }\n" +
            "  ]\n" +
            "}\n";

    static String json2 = "";
    static String json3 = "";

    /**
     * Prints the classpath and working directory because every key and configuration file is
     * looked up on the classpath.
     */
    public static void main(String[] args) {
        logger.info("==========================================");
        System.out.println(System.getProperty("java.class.path"));
        System.out.println(System.getProperty("user.dir"));

        try {
            RequestHeader header = new RequestHeader();
            // Only the flow id and the transaction code are set; the other header fields stay
            // null.
            header.setOpenMerFlowId("ABCD123456");
            header.setOpenTransCode("IFOPI001");
            String json = json1;
            // This first call triggers initAPI; the result is discarded and any failure is only
            // printed.
            remoteCall(header, json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
