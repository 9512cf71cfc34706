/*
 * Plain holder for the fields of one request header, with a getter and a setter for each and no
 * checks. Callers in API and test1 set only openMerFlowId and openTransCode, for example
 * ABCD123456 with IFOPI001, and pass the header to remoteCall with every other field still null.
 */
package com.brarator.openbank.sdk;

/**
 * Citic SDK 请求头数据
 *
 * 不包含依赖系统不能自动获取的数据, 如
 *
 * openVer (SDK中初始化提供)
 * openMerCode(同 openVer)
 * openMerName(同 openVer)
 * openBusiType(同 openVer)
 *
 */
public class RequestHeader {
    /**
     * Version, merchant code and name, and business type repeat settings that API.initAPI puts on
     * the sdk from config.properties; no caller here fills them in the header.
     */
    private String openVer;             //版本号
    private String openTransCode;       //接口码
    private String openMerCode;         //商户号
    private String openMerName;         //商户所属机构名
    private String openBusiType;        //业务类型
    /**
     * Neither API nor test1 sets the launch date or time.
     */
    private String openLaunchDate;      //请求日期
    private String openLaunchTime;      //请求时间
    private String openMerFlowId;       //商户流水号

    public String getOpenVer() {
        return openVer;
    }

    public void setOpenVer(String openVer) {
        this.openVer = openVer;
    }

    public String getOpenTransCode() {
        return openTransCode;
    }

    public void setOpenTransCode(String openTransCode) {
        this.openTransCode = openTransCode;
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


    public String getOpenLaunchDate() {
        return openLaunchDate;
    }

    public void setOpenLaunchDate(String openLaunchDate) {
        this.openLaunchDate = openLaunchDate;
    }

    public String getOpenLaunchTime() {
        return openLaunchTime;
    }

    public void setOpenLaunchTime(String openLaunchTime) {
        this.openLaunchTime = openLaunchTime;
    }

    public String getOpenMerFlowId() {
        return openMerFlowId;
    }

    public void setOpenMerFlowId(String openMerFlowId) {
        this.openMerFlowId = openMerFlowId;
    }
}
