/*
 * Checks how Common.getChannelFromApk reads a channel name from entry names in the app's own apk,
 * by pointing sourceDir at tiny zips built in a temporary folder.
 */
package com.pelmetia.axy;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** 以给定条目做应用自身的apk */
    private void apkWith(String entry) throws Exception {
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
        }
        // With sourceDir redirected, getChannelFromApk opens this zip instead of the real package,
        // so each test controls which entries it finds.
        context.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void channelIsTextAfterFirstUnderscore() throws Exception {
        apkWith("META-INF/cychannel_huawei");
        // META-INF/cychannel_huawei yields huawei, the text after the first underscore.
        assertEquals("huawei", Common.getChannelFromApk(context));
    }

    @Test
    public void channelDefaultsWithoutEntryOrApk() throws Exception {
        apkWith("META-INF/MANIFEST.MF");
        assertEquals("9777", Common.getChannelFromApk(context));
        // A path to a file that was never created covers an unreadable apk, and it falls back to
        // the same 9777.
        context.getApplicationInfo().sourceDir = tmp.getRoot() + "/none.apk";
        assertEquals("9777", Common.getChannelFromApk(context));
    }
}
