/*
 * Shows a PDF file whose path is given relative to the external storage root, using PDFView. The
 * file name and host activity come from the two-argument constructor. The no-argument constructor
 * leaves the name empty, so the path then resolves to the storage root itself. When no file exists
 * at the path, it shows a toast and closes the host activity. Otherwise it loads the document.
 */
package com.belrero.gxetc.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ToastUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.belrero.gxetc.R;
import com.belrero.gxetc.ui.WebViewForInvoiceActivity;

import java.io.File;

/**
 * 显示本地 PDF 文件。
 */
public class PdfRendererBasicFragment extends Fragment {
    /**
     * Path relative to Environment.getExternalStorageDirectory(), for example "inv/a.pdf" resolves
     * to "<storage root>/inv/a.pdf".
     */
    private String FILENAME="";
    private PDFView pdfView;
    private WebViewForInvoiceActivity activity;

    public PdfRendererBasicFragment() {
    }

    public PdfRendererBasicFragment(String filename, WebViewForInvoiceActivity activity) {
        this.FILENAME = filename;
        this.activity = activity;
    }

    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_renderer_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pdfView = (PDFView) view.findViewById(R.id.pdfView);

        File pdfFile = new File(Environment.getExternalStorageDirectory(), FILENAME);
        // A missing file finishes the whole host activity, not only this fragment.
        if (!pdfFile.exists()) {
            ToastUtils.showShort("加载失败，稍后再试");
            getActivity().finish();
        } else {
            // All pages show in order. The document opens with no password and no scroll handle.
            pdfView.fromFile(pdfFile) //根据file文件来显示
                    .enableSwipe(true) //是否允许滑动
                    .swipeHorizontal(false)//垂直滑动
                    .enableDoubletap(true)//双击放大
                    .defaultPage(0)//默认显示的页
                    .enableAnnotationRendering(false)
                    .password(null)//密码
                    .scrollHandle(null)
                    .enableAntialiasing(true)//抗锯齿
                    .spacing(0)//每页的间距
                    .invalidPageColor(Color.WHITE)//页面显示出问题时应显示的颜色
                    .load();
        }
    }
}
