/*
 * Loads the SDK's connection settings once from the classpath resource
 * citic/conf/config.properties and hands them out as one shared, cached object.
 * getConfigurationFromFile reads the file as UTF-8 and copies seven keys into a new instance
 * through its setters. It rejects any key that is missing or empty, and only then stores the
 * instance in a static field. Later calls return that same instance, so a setter called on it
 * changes what every later caller sees. After a failure nothing is cached, and the next call reads
 * the file again.
 */
package com.brarator.openbank.configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

/**
 * 配置信息
 * <p>
 * 配置文件位置: citic/conf/config.properties
 *
 * 需要加入到 classpath 中就好
 */
public class OpenBankSdkConfiguration {

    private String openVer;    //版本号
    private String openMerCode; //商户号
    private String openMerName; //商户所属机构名
    private String openBusiType; //业务类型
    /**
     * -1 marks the timeout as unset; the check after loading rejects it.
     */
    private int connectionTimeout = -1;    //远程连接超时时间 ms
    private String publicUrl;    //服务地址
    private String transferEncode; //json 字符串编码

    public String getOpenVer() {
        return openVer;
    }

    public void setOpenVer(String openVer) {
        this.openVer = openVer;
    }


    public String getOpenMerCode() {
        return openMerCode;
    }

    public void setOpenMerCode(String openMerCode) {
        this.openMerCode = openMerCode;
    }

    public String getOpenMerName() {
        return openMerName;
    }

    public void setOpenMerName(String openMerName) {
        this.openMerName = openMerName;
    }

    public String getOpenBusiType() {
        return openBusiType;
    }

    public void setOpenBusiType(String openBusiType) {
        this.openBusiType = openBusiType;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    /**
     * Shared cache, null until a load passes every check.
     */
    private static OpenBankSdkConfiguration configuration;

    public static OpenBankSdkConfiguration getConfigurationFromFile() {
        if(configuration == null) {
            // 校验全部通过后才存入静态字段, 失败时下次调用重新加载
            OpenBankSdkConfiguration configuration = new OpenBankSdkConfiguration();
            // Resolved through this class's class loader, so the path is relative to the classpath
            // root, has no leading slash and may point into a directory or a jar.
            URL file = OpenBankSdkConfiguration.class.getClassLoader().getResource("citic/conf/config.properties");
            if(file == null){
                throw new RuntimeException("未能加载配置文件, 请检查配置文件路径是否在 classpath 中");
            }
            try {
                InputStream inputStream = file.openStream();
                Properties props = new Properties();
                // A UTF-8 reader lets non-ASCII values, such as a merchant name in Chinese, load
                // intact; Properties reading a bare stream would decode it as ISO-8859-1.
                props.load(new InputStreamReader(inputStream, "utf-8"));

                configuration.setPublicUrl(props.getProperty("public_url"));
                // A missing or non-numeric connection_timeout makes Integer.valueOf throw
                // NumberFormatException, which neither catch below handles, so it reaches the
                // caller unwrapped.
                configuration.setConnectionTimeout(Integer.valueOf(props.getProperty("connection_timeout")));
                configuration.setTransferEncode(props.getProperty("transfer_encode"));
                configuration.setOpenVer(props.getProperty("open_ver"));
                configuration.setOpenBusiType(props.getProperty("open_busi_type"));
                configuration.setOpenMerCode(props.getProperty("open_mer_code"));
                configuration.setOpenMerName(props.getProperty("open_mer_name"));

                // The checks run in this order and stop at the first failure, so if several keys
                // are missing only the open_busi_type message appears; an empty value counts as
                // missing.
                if(configuration.getOpenBusiType() == null || "".equals(configuration.getOpenBusiType())){
                    throw new IllegalArgumentException("未设置 open_busi_type 变量");
                }
                if(configuration.getOpenVer() == null || "".equals(configuration.getOpenVer())){
                    throw new IllegalArgumentException("未设置 open_ver 变量");
                }
                if(configuration.getOpenMerCode() == null || "".equals(configuration.getOpenMerCode())){
                    throw new IllegalArgumentException("未设置 open_mer_code 变量");
                }
                if(configuration.getOpenMerName() == null || "".equals(configuration.getOpenMerName())){
                    throw new IllegalArgumentException("未设置 open_mer_name 变量");
                }
                if(configuration.getPublicUrl() == null || "".equals(configuration.getPublicUrl())){
                    throw new IllegalArgumentException("未设置 public_url 变量");
                }
                if(configuration.getTransferEncode() == null || "".equals(configuration.getTransferEncode())){
                    throw new IllegalArgumentException("未设置 transfer_encode 变量");
                }
                // The setter above always overwrites the default, so this fires only when the file
                // itself holds -1.
                if(configuration.getConnectionTimeout() == -1){
                    throw new IllegalArgumentException("未设置 connection_timeout 变量");
                }

                // The class name is required because the local variable above shadows the static
                // field; without it the cache would never be filled.
                OpenBankSdkConfiguration.configuration = configuration;
                return configuration;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return configuration;
    }

    public String getTransferEncode() {
        return transferEncode;
    }

    public void setTransferEncode(String transferEncode) {
        this.transferEncode = transferEncode;
    }
}
