/*
 * Holds one update notice from the server; the values are set in the constructor and read back
 * through the three getters.
 */
package com.pelmetia.axy;

/**
 * 服务器下发的版本更新信息
 */
public class Updata {
    /** 1为强制更新 */
    private int f;
    /** 更新说明，各条以"|"分隔 */
    private String d;
    /** 新版apk下载地址 */
    private String u;

    public Updata(int f, String d, String u) {
        this.f = f;
        this.d = d;
        this.u = u;
    }

    public int getF() {
        return f;
    }

    public String getD() {
        return d;
    }

    public String getU() {
        return u;
    }
}
