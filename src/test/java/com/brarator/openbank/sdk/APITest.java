/*
 * Exercises the SDK through API's static methods: signing, checking the platform's signature, SM2
 * encryption and decryption, the HTTP call and loading of configuration and keys. The other side
 * is played by OpenPlatformStub, whose key files are read from stubs/platform-keys relative to the
 * working directory, so the tests run from the project root. The configuration from
 * getConfigurationFromFile and the CiticSdk instance are shared across tests: the remote-call test
 * changes the public URL, and the password test sets the signing key again.
 */
package com.brarator.openbank.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brarator.openbank.configuration.OpenBankSdkConfiguration;
import com.citic.ifop.OpenPlatformStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * 经由 API 门面 (与 API.main 相同的初始化) 测试 SDK, 平台一方用 stubs/ 中的开放平台替身及其密钥
 */
public class APITest {

    /**
     * Runs SM2 through the BouncyCastle provider, which must already be registered when
     * getInstance looks it up.
     */
    private static byte[] sm2(int mode, Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("SM2", "BC");
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }

    /**
     * Builds the data/sign envelope that validateSignature parses.
     */
    private static String message(String data, String sign) {
        JSONObject message = new JSONObject();
        message.put("data", data);
        message.put("sign", sign);
        return message.toJSONString();
    }

    @Test
    public void signatureVerifiesWithMerchantPublicKey() throws Exception {
        // API signs with the merchant private key, and the platform side checks the result with
        // the matching public key.
        String sign = API.signature("商户数据");
        assertTrue(OpenPlatformStub.verify(OpenPlatformStub.publicKey("merchant-signature.pub.key"), "商户数据", sign));
    }

    @Test
    public void validateSignatureReturnsDataOnlyWhenPlatformSigned() throws Exception {
        String data = "{\"retCode\":\"000000\"}";
        String sign = OpenPlatformStub.sign(OpenPlatformStub.privateKey("signature.priv.key"), data);
        // The data comes back unchanged only when the platform signature matches it.
        assertEquals(data, API.validateSignature(message(data, sign)));

        // Replacing every 0 with 1 alters the signed text, so the same signature no longer
        // verifies and the SDK reports IF01013.
        AppException e = assertThrows(AppException.class, () -> API.validateSignature(message(data.replace('0', '1'), sign)));
        assertEquals("IF01013", e.getMessage());
    }

    @Test
    public void encryptBusinessDecryptsWithPlatformKey() throws Exception {
        // encryptBusiness returns Base64 text; decoding it gives SM2 ciphertext that the
        // platform's decrypt private key turns back into the original UTF-8 text.
        byte[] encrypted = Base64.getDecoder().decode(API.encryptBusiness("6222020200112233"));
        byte[] plain = sm2(Cipher.DECRYPT_MODE, OpenPlatformStub.privateKey("decrypt.priv.key"), encrypted);
        assertEquals("6222020200112233", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void decryptDataFromBusinessReadsPlatformCiphertext() throws Exception {
        // The key argument is evaluated before sm2 runs, so OpenPlatformStub is loaded first and
        // its static block registers BouncyCastle for the cipher lookup.
        byte[] encrypted = sm2(Cipher.ENCRYPT_MODE, OpenPlatformStub.publicKey("merchant-decrypt.pub.key"),
                "张三".getBytes(StandardCharsets.UTF_8));
        assertEquals("张三", API.decryptDataFromBusiness(Base64.getEncoder().encodeToString(encrypted)));
    }

    @Test
    public void remoteCallReturnsPlatformAnswerAndFailsOnHttpError() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server
        // address.
        HttpServer server = OpenPlatformStub.start(0, "/IFOPPRE/1.api");
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // Points the shared configuration at the stub so that remoteCall posts there.
            OpenBankSdkConfiguration.getConfigurationFromFile().setPublicUrl(base + "/IFOPPRE/1.api");
            RequestHeader header = new RequestHeader();
            header.setOpenTransCode("IFOPI002");
            header.setOpenMerFlowId("FLOW0001");
            // remoteCall returns the platform's inner data string, which is why retCode is read at
            // the top level.
            JSONObject answer = JSON.parseObject(API.remoteCall(header, "{\"serviceCode\":\"I0015003\"}"));
            // 000000 means the stub verified the merchant signature; the remaining fields are
            // echoed from the request header and body.
            assertEquals("000000", answer.getString("retCode"));
            assertEquals("IFOPI002", answer.getString("openTransCode"));
            assertEquals("FLOW0001", answer.getString("openMerFlowId"));
            // openMerCode was never set on the header, so the SDK filled it in from its
            // configuration.
            assertEquals("CITICIFOP9999997", answer.getString("openMerCode"));
            assertEquals("I0015003", answer.getString("serviceCode"));

            // No context is registered at /other, so the JDK server answers 404 and remoteCall
            // fails with IF01017.
            OpenBankSdkConfiguration.getConfigurationFromFile().setPublicUrl(base + "/other");
            AppException e = assertThrows(AppException.class, () -> API.remoteCall(header, "{}"));
            assertEquals("IF01017", e.getMessage());
        } finally {
            // stop(0) shuts the server down at once, and the finally block frees its port even
            // when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * 类路径目录含空格时仍能读取配置与密钥; 配置不全时每次调用都报错, 改正后重新加载.
     * SDK 的类经由新的类加载器从带空格的目录加载, 以得到自己的静态状态.
     */
    @Test
    public void initLoadsFromPathWithSpaceAndRechecksConfig() throws Exception {
        API.signature("");
        // The temp directory name contains a space, and so do the conf dir and classes dir created
        // below it.
        Path dir = Files.createTempDirectory("citic sdk");
        Path classes = Paths.get("target/classes").toAbsolutePath();
        Path conf = Files.createDirectories(dir.resolve("conf dir/citic/conf")).resolve("config.properties");
        // This config file is placed on the class path ahead of target/classes and holds only
        // these keys, too few for the SDK, so initialization fails with IF01009.
        Files.write(conf, "public_url=http://localhost/\nconnection_timeout=1000\ntransfer_encode=utf-8\nopen_ver=1.0.0\nopen_busi_type=999\nopen_mer_name=x\n".getBytes(StandardCharsets.UTF_8));
        List<URL> urls = new ArrayList<>();
        urls.add(dir.resolve("conf dir").toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Paths.get(entry).toAbsolutePath();
            // The target/classes entry is replaced by a symbolic link inside the spaced directory,
            // so SDK classes and resources load from a path with spaces; other entries are kept as
            // they are.
            urls.add((path.equals(classes) ? Files.createSymbolicLink(dir.resolve("classes dir"), classes) : path).toUri().toURL());
        }
        // With the platform loader as parent, the application class path takes no part in
        // delegation, so API is loaded from these URLs.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            Method signature = loader.loadClass(API.class.getName()).getMethod("signature", String.class);
            for (int i = 0; i < 2; i++) {
                // Reflection wraps the SDK's AppException; failing on both calls shows that a
                // failed initialization is retried rather than remembered.
                InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> signature.invoke(null, "商户数据"));
                assertEquals("IF01009", e.getCause().getMessage());
            }
            // Once the spaced config is gone, the next call finds the complete one in
            // target/classes and succeeds.
            Files.delete(conf);
            String sign = (String) signature.invoke(null, "商户数据");
            assertTrue(OpenPlatformStub.verify(OpenPlatformStub.publicKey("merchant-signature.pub.key"), "商户数据", sign));
        }
    }

    @Test
    public void wrongKeyPasswordIsRejected() throws Exception {
        API.signature("");
        String key = new String(Files.readAllBytes(Paths.get("src/main/resources/citic/key/signature.priv.key")), StandardCharsets.UTF_8);
        CiticSdkInterface sdk = CiticSdk.getInstance();
        // A wrong password for the encrypted key file is reported as IF01010.
        AppException e = assertThrows(AppException.class, () -> sdk.setPrivateKeySignatureWithPwdUseStr(key, "wrong-pwd"));
        assertEquals("IF01010", e.getMessage());
        // Setting the key again with the right password leaves the shared instance able to sign
        // for later calls.
        sdk.setPrivateKeySignatureWithPwdUseStr(key, "sign-demo-pwd");
    }
}
