package com.citic.ifop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brarator.openbank.configuration.OpenBankSdkConfiguration;
import com.lsy.baselib.crypto.util.Base64;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身: 代替中信开放平台 (银行的服务端, 在此无法访问), 只供演示与测试, 不是平台的实现.
 *
 * 基于 JDK 的 com.sun.net.httpserver, 在本机 public_url 的端口与路径上接收 POST {"data", "sign"} (UTF-8):
 * 用商户的签名公钥验证 sign, 回送以平台签名私钥签名的 {"data", "sign"};
 * data 回显请求头的 openTransCode、openMerFlowId、openMerCode 与请求体的 serviceCode, 并给出应答码与应答信息.
 * 平台一方的演示密钥在 stubs/platform-keys/ (从项目根目录启动).
 */
public class OpenPlatformStub {

    private static Logger logger = LoggerFactory.getLogger(OpenPlatformStub.class);

    public static final String KEY_DIR = "stubs/platform-keys/";

    /** 读取 KEY_DIR 下 Base64 编码的未加密 PKCS#8 私钥 */
    public static PrivateKey privateKey(String name) throws Exception {
        return KeyFactory.getInstance("EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(read(name)));
    }

    /** 读取 KEY_DIR 下 Base64 编码的 X.509 公钥 */
    public static PublicKey publicKey(String name) throws Exception {
        return KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(read(name)));
    }

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private static byte[] read(String name) throws Exception {
        return Base64.decode(Files.readAllBytes(Paths.get(KEY_DIR + name)));
    }

    public static String sign(PrivateKey key, String data) throws Exception {
        Signature signer = Signature.getInstance("SM3withSM2", "BC");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return java.util.Base64.getEncoder().encodeToString(signer.sign());
    }

    public static boolean verify(PublicKey key, String data, String sign) throws Exception {
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        verifier.initVerify(key);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(java.util.Base64.getDecoder().decode(sign));
    }

    /**
     * 在本机 port 端口的 path 上启动替身, port 为 0 时由系统选一个空闲端口
     */
    public static HttpServer start(int port, String path) throws Exception {
        PrivateKey platformKey = privateKey("signature.priv.key");
        PublicKey merchantKey = publicKey("merchant-signature.pub.key");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JSONObject answer = new JSONObject();
            try {
                JSONObject request = JSON.parseObject(new String(Streams.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String data = request.getString("data");
                JSONObject message = JSON.parseObject(data);
                JSONObject header = message.getJSONObject("header");
                answer.put("openTransCode", header.getString("openTransCode"));
                answer.put("openMerFlowId", header.getString("openMerFlowId"));
                answer.put("openMerCode", header.getString("openMerCode"));
                answer.put("serviceCode", message.getJSONObject("body").getString("serviceCode"));
                boolean signed = verify(merchantKey, data, request.getString("sign"));
                answer.put("retCode", signed ? "000000" : "E00001");
                answer.put("retMsg", signed ? "交易成功" : "验签失败");
            } catch (Exception e) {
                logger.error("请求报文无法解析", e);
                answer.put("retCode", "E00002");
                answer.put("retMsg", "请求报文无法解析");
            }
            String answerData = answer.toJSONString();
            JSONObject response = new JSONObject();
            response.put("data", answerData);
            try {
                response.put("sign", sign(platformKey, answerData));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        URL url = new URL(OpenBankSdkConfiguration.getConfigurationFromFile().getPublicUrl());
        start(url.getPort(), url.getPath());
        logger.info("开放平台替身已启动: {}", url);
    }
}
