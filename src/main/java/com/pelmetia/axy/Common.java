/*
 * Finds the install channel by scanning the app's own APK as a zip for the first entry whose name
 * starts with a fixed META-INF prefix. It returns the text after the first underscore in that
 * name, or a fixed default.
 */
package com.pelmetia.axy;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 基础公共类
 */
public class Common {
    /** 从Apk中获取渠道信息 */
    public static String getChannelFromApk(Context context) {
        //从apk包中获取包信息
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;

        String ret = "";

        String key = "META-INF/cychannel";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith(key)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no match, ret stays empty and split yields one element, so the default is kept.
        // "META-INF/cychannel_" also keeps it, because split drops trailing empty strings.
        String[] split = ret.split("_");
        String channel = "9777";

        // 渠道为条目名中第一个"_"之后的部分
        if (split != null && split.length >= 2) {
            // For example, "META-INF/cychannel_abc_2" has split[0] of length 18, so the substring
            // from 19 is "abc_2" and later underscores are kept.
            channel = ret.substring(split[0].length() + 1);
        }
        return channel;
    }
}
