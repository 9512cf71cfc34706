/*
 * Hand-run check that builds the sdk step by step instead of through API.initAPI, then sends one
 * request. It installs the four keys through API's protected helpers, which it can reach because
 * both classes are in the same package. It loads and overwrites the configuration, then calls
 * remoteCall on the sdk directly with transaction code IFOPI002.
 */
package com.brarator.openbank.sdk;

import com.brarator.openbank.configuration.OpenBankSdkConfiguration;

public class test1 {


    public static void main(String[] args) {

        try {
            CiticSdkInterface sdk = CiticSdk.getInstance();
            API.setPrivateKeyDecryptWithPwd(sdk);
            API.setPrivateKeySignatureWithPwd(sdk);
            API.setPublicKeyEncrypt(sdk);
            API.setPublicKeyValidateSignature(sdk);


            // Loading must succeed first: a missing or incomplete config.properties throws here,
            // before the values below are applied.
            OpenBankSdkConfiguration configuration = OpenBankSdkConfiguration.getConfigurationFromFile();

            // These setters change the cached instance, so any later getConfigurationFromFile call
            // in this JVM returns these values.
            configuration.setConnectionTimeout(30000);
            configuration.setOpenBusiType("999");
            configuration.setOpenMerCode("CITICIFOP9999997");
            configuration.setOpenMerName("中信e注册");
            configuration.setOpenVer("1.0.0");
            configuration.setPublicUrl("http://localhost:8080/IFOPPRE/1.api");
            configuration.setTransferEncode("utf-8");

            RequestHeader header = new RequestHeader();
            header.setOpenMerFlowId("ABCD123456");
            header.setOpenTransCode("IFOPI002");

            String json = json1;
            // Called on sdk directly, so there is no IF01009 wrapping; the result is discarded and
            // errors are only printed.
            sdk.remoteCall(header, json);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    static String json1 = "{\n" +
            "  \"serviceCode\":\"I0015003\",\n" +
            "  \"PLATFORMID\":\"PLKH\",\n" +
            "  \"CHNLID\":\"IFOP\",\n" +
            "  \"STARTNO\":\"1\",\n" +
            "  \"RCDNUM\":\"10\",\n" +
            "  \"ENQRINSTTP\":\"\",\n" +
            "  \"ENQRINSTNUM\":\"\",\n" +
            "  \"BSNTP\":\"\",\n" +
            "  \"ACCTP\":\"\",\n" +
            "  \"RSRVTNMBLNBR\":\"\",\n" +
            "  \"ACPTID\":\"\",\n" +
            "  \"ACCNUM\":\"\",\n" +
            "  \"DEPNM\":\"\",\n" +
            "  \"PRCSSTATID\":\"\",\n" +
            "  \"LASTRGSTPER\":\"\",\n" +
            "  \"BEGDT\":\"\",\n" +
            "  \"EXPDT\":\"\",\n" +
            "  \"SUBNAME\":\"商机名称1\"\n" +
            "}\n";

    static String json2 = "";
    static String json3 = "";

}
