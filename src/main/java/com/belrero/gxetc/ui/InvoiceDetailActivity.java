/*
 * Downloads an invoice file from the URL in the "url" extra and shows it in a PDFView once the
 * download ends. onCreate derives a file name from the URL, builds one okdownload task that writes
 * into a fixed folder under external storage, and enqueues it with a listener. That listener's
 * taskEnd either reports a failure or loads the file and shows its path. The task is kept in a
 * field so onDestroy can cancel it, and the listener ignores that CANCELED end. fileIntent and
 * getMIMEType build a VIEW intent for a local file, with a type chosen by its extension.
 */
package com.belrero.gxetc.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.lidroid.xutils.util.LogUtils;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.belrero.gxetc.R;

import java.io.File;
import java.text.SimpleDateFormat;

public class InvoiceDetailActivity extends Activity {

    /**
     * Download folder, set in onCreate and read again in taskEnd to rebuild the full path of the
     * downloaded file.
     */
    File file;
    /**
     * Passed to the download task and reused in taskEnd, so both places must see the same value or
     * the existence check fails.
     */
    String fileName = null;
    DownloadTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_detail);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // An empty or missing URL stops setup here: the spinner is hidden, a toast is shown and no
        // task is built, so task stays null for onDestroy.
        String url = getIntent().getStringExtra("url");
        if(TextUtils.isEmpty(url)){
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            ToastUtils.showShort("无效的下载地址");
            return;
        }
        //aa.bb.cc/id=xxx
        if(url.contains("?id=")){
            Uri mUri = Uri.parse(url);
            fileName = mUri.getQueryParameter("id");
        }else {
            // path part of the url, without the query string
            int queryIndex = url.indexOf("?");
            String substring = queryIndex < 0 ? url : url.substring(0, queryIndex);
            if(!TextUtils.isEmpty(substring))
               fileName = substring.substring(substring.lastIndexOf("/"),substring.length());
        }
        // Fallback when the URL gave no name: a timestamp to the millisecond plus ".pdf".
        if(TextUtils.isEmpty(fileName))
            fileName = TimeUtils.getNowString(new SimpleDateFormat("yyyyMMddHHmmssSSS"))+".pdf";
        // The suffix test is case-sensitive and appends ".pdf" to anything else, so "42" becomes
        // "42.pdf" and "scan.png" becomes "scan.png.pdf".
        if (!fileName.endsWith(".pdf") && !fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg"))
            fileName = fileName + ".pdf";
        // The folder is the external storage root, then the package name, then "fapiao"; writing
        // there depends on the storage permission that the failure toast mentions.
        file = new File(Environment.getExternalStorageDirectory() + "/" + AppUtils.getAppPackageName() + "/fapiao");
        task = new DownloadTask.Builder(url, file)
                .setFilename(fileName)
                // the minimal interval millisecond for callback progress
                .setMinIntervalMillisCallbackProcess(30)
                // skip the download if the task has already been completed in the past.
                .setPassIfAlreadyCompleted(true)
                .build();
        // enqueue runs the download asynchronously; of the callbacks, only taskEnd does any work.
        task.enqueue(new DownloadListener1() {
            @Override
            public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {

            }

            @Override
            public void retry(DownloadTask task, ResumeFailedCause cause) {

            }

            @Override
            public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {

            }

            @Override
            public void progress(DownloadTask task, long currentOffset, long totalLength) {
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
                // This runs for every end cause except a cancel. Success needs a completed end
                // cause and an existing dir/fileName, and realCause is logged otherwise.
                if (cause == EndCause.CANCELED) return;
                // The spinner is hidden on both success and failure.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                File download_file = new File(file.getAbsolutePath()+"/" + fileName);
                // Success needs both a COMPLETED cause and the file present at folder plus
                // fileName; anything else shows the permission toast and logs realCause.
                if(cause != EndCause.COMPLETED || !download_file.exists()){
                    ToastUtils.showShort("下载失败,请检查应用是否有读写手机存储权限");
                    LogUtils.e("下载失败", realCause);
                }else {
                    PDFView pdfView = (PDFView) findViewById(R.id.pdfView);
                    // Renders the file vertically from page 0 with no password; a downloaded .jpg
                    // or .jpeg is also handed to this PDF viewer.
                    pdfView.fromFile(download_file)
                            .enableSwipe(true)
                            .swipeHorizontal(false)
                            .enableDoubletap(true)
                            .defaultPage(0)
                            .enableAnnotationRendering(false)
                            .password(null)
                            .scrollHandle(null)
                            .enableAntialiasing(true)
                            .spacing(0)
                            .invalidPageColor(-1)
                            .load();
                    TextView savePath = (TextView) findViewById(R.id.savePath);
                    savePath.setText("发票保存路径：\n" + download_file.getAbsolutePath());
                    savePath.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // task is null when onCreate returned early for an empty URL; cancelling ends a running
        // download with CANCELED, which taskEnd skips.
        if (task != null) task.cancel();
        super.onDestroy();
    }

    public void fileIntent(File file) {

        Uri uri = Uri.fromFile(file);
        String type = getMIMEType(file);
        Log.i("tag", "type=" + type);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        startActivity(intent);
    }

    /**
     * 根据文件后缀名获得对应的MIME类型。
     */
    private String getMIMEType(File file) {

        String type = "*/*";
        String fName = file.getName();
        //获取后缀名前的分隔符"."在fName中的位置。
        int dotIndex = fName.lastIndexOf(".");
    /* 获取文件的后缀名 */
        String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase();
        //在MIME和文件类型的匹配表中找到对应的MIME类型。
        if (end.equals("pdf")) {
            type = "application/pdf";
        } else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
                end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
            type = "audio/*";
        } else if (end.equals("3gp") || end.equals("mp4")) {
            type = "video/*";
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png") ||
                end.equals("jpeg") || end.equals("bmp")) {
            type = "image/*";
        } else if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        }
        else {
            type = "*/*";
        }
        return type;
    }

}
