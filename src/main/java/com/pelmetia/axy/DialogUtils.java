/*
 * Shows an update prompt built from an Updata object and, when the user accepts, downloads a new
 * APK on a worker thread and hands it to the package installer before ending the process.
 * versionUpdata fills the layout through formatDes and gets its progress dialog from update. An F
 * value of 1 marks a forced update, where cancelling exits the app. The static ok flag is written
 * by the download thread and read by the click handler.
 */
package com.pelmetia.axy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DialogUtils {

    /**
     * Cleared by the download thread when the reported size is too small; the update button's
     * handler checks it to show a retry message.
     */
    static boolean ok = true;

    /**
     * Turns a pipe-separated description into lines: "a|b" becomes "a" and "b", each followed by a
     * newline, the last part included, and an empty input gives a single newline.
     */
    public static String formatDes(String des){
        String[] split = des.split("\\|");

        String str = "";
        for (int i = 0 ; i<split.length; i++){
            str+=split[i]+"\n";
        }
        return str;
    }

    public static Dialog versionUpdata(final Context context, final Updata updata) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dlg = builder.create();
        dlg.setCancelable(false);
        dlg.show();
        dlg.getWindow().setContentView(R.layout.syqb_dlg_version_update);
        Button cancel =  dlg.findViewById(R.id.cancelBtn);
        if (updata.getF() == 1) {
            //强制更新，修改“取消”为“退出程序”
            cancel.setText("退出程序");
        }
        TextView des = dlg.findViewById(R.id.dlgTV);

        des.setText(formatDes(updata.getD()));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // In a forced update the dismiss is followed by a process exit, so the old version
                // cannot keep running.
                if (updata.getF() == 1) {
                    System.exit(0);
                }
            }
        });
        Button upDate =  dlg.findViewById(R.id.upDateBtn);
        upDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true means pressing back on the progress dialog also exits the process.
                final ProgressDialog progressDialog = (ProgressDialog) update(context, true);
                final String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/axy_update/";
                File savePath = new File(saveDir);
                if (!savePath.exists()) {
                    savePath.mkdir();
                }

                // The file name is fixed, so each download overwrites the last one; the mkdir
                // above creates only the final folder level.
                final File apkFile = new File(saveDir + "updata.apk");
                progressDialog.setProgress(0);
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        URL url = null;
                        try {
                            url = new URL(updata.getU());
                            try {
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                int length = conn.getContentLength();
                                // 200 * 1024 is 204800 bytes. A length of -1, which
                                // HttpURLConnection reports when the size is unknown, also lands
                                // here, so the download is abandoned and ok is cleared.
                                if (length < 200 * 1024) {
                                    ok = false;
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    return;
                                }
                                progressDialog.setMax(length);
                                InputStream is = conn.getInputStream();
                                FileOutputStream fos = new FileOutputStream(apkFile);
                                double pro = 0;
                                int prolen = 0;
                                int read;
                                byte[] buffer = new byte[1024];
                                conn.connect();
                                if (conn.getResponseCode() < 400) {
                                    // pro stays 0, so the loop ends only when read returns 0 or
                                    // less. prolen grows by a full 1024 each pass, even for
                                    // shorter reads, so progress is counted in bytes against the
                                    // content length.
                                    while (pro <= 100 && is != null) {
                                        prolen += 1024;
                                        progressDialog.setProgress(prolen);
                                        read = is.read(buffer);
                                        if (read <= 0) {
                                            break;
                                        }
                                        fos.write(buffer, 0, read);
                                    }
                                } else {
                                    Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
                                }
                                dlg.dismiss();
                                progressDialog.dismiss();

                                conn.disconnect();
                                fos.close();
                                is.close();
                                Intent it = new Intent(Intent.ACTION_VIEW);
                                // From Android N, a content URI from FileProvider with a read
                                // grant is used instead of a file URI. The authority must match a
                                // provider declared in the manifest.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri contentUri = FileProvider.getUriForFile(context,  "com.pelmetia.axy.fileprovider", apkFile);
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    it.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                } else {
                                    it.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                }
                                context.startActivity(it);
                                System.exit(0);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // This catch runs on the worker thread, so the Toast is posted to
                                // the UI thread through the button view.
                                upDate.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "下载失败,请稍后重试!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                progressDialog.dismiss();
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // This runs on the UI thread right after start(), so it sees ok as false only if a
                // download thread has already cleared it.
                if (!ok) {
                    Toast.makeText(context, "服务器正在努力生成包中,请稍后重试!", Toast.LENGTH_SHORT).show();
                    upDate.setText("稍后重试");
                }
            }
        });
        return dlg;
    }

    /**
     * Builds but does not show a horizontal bar starting at max 100 and progress 50, which
     * versionUpdata replaces with the content length and 0.
     */
    public static Dialog update(Context context, final boolean forcus) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Because the dialog is not cancelable, this listener handles back itself;
                // returning false leaves the key event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    if (forcus) {
                        //强制更新，退出程序;
                        System.exit(0);
                    }
                }
                return false;
            }
        });
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(50);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progressDialog;
    }

}
