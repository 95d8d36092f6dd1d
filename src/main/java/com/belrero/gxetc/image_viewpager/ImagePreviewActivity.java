/*
 * Shows one image full screen with zoom, taken from an ImagePreviewDto passed in the intent extras
 * under IMAGE_PREVIEW. onCreate finishes at once when no DTO is present; otherwise showImage
 * decodes a local file scaled to the screen width or loads a URL through Glide, depending on the
 * DTO type. Tapping the container closes the screen.
 */
package com.belrero.gxetc.image_viewpager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.model.ImagePreviewDto;
import com.belrero.gxetc.utils.GlideUtils;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

public class ImagePreviewActivity extends BaseActivity{

    //标志类型
    //1是本地,3是路径url
    public final static String IMAGE_PREVIEW = "IMAGE_PREVIEW";

    LinearLayout linearLayout;
    PhotoView pvImageView;

    ImagePreviewDto imagePreviewDto;

    /**
     * Values of the DTO type: 1 selects the local file, 3 the URL string; other positive values
     * show nothing.
     */
    public static final int TYPE_FILE = 1;
    public static final int TYPE_URL_STRING = 3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_image_preview);
        initView();
        imagePreviewDto = (ImagePreviewDto)getIntent().getExtras().getSerializable(IMAGE_PREVIEW);
        if(imagePreviewDto == null){
            finish();
            return;
        }
        showImage();
    }
    private void initView(){
        linearLayout = (LinearLayout)findViewById(R.id.layout_container_image);
        pvImageView = (PhotoView)findViewById(R.id.pv_image);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showImage(){
        int type = imagePreviewDto.getType();
        // A type of zero or less is treated as no image.
        if(type <= 0){
            showShortToastCenter("无效图片");
            return;
        }

        LogUtils.LogError("lenita","type = "+type);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display width is passed to GlideUtils.decodeFile for the local file case.
        int x = windowManager.getDefaultDisplay().getWidth();
        switch (type){
            case TYPE_FILE:
                File file = imagePreviewDto.getFile();
                if(file != null){
                    try {
                        Bitmap bitmap = GlideUtils.decodeFile(file,x);
                        pvImageView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showShortToastCenter("无法显示图片");
                    }
                }else {
                    showShortToastCenter("无法显示图片");
                }
                break;
            case TYPE_URL_STRING:
                String urlString = imagePreviewDto.getUrlString();
                LogUtils.LogError("lenita","url = "+urlString);
                if(!TextUtils.isEmpty(urlString)){
                    // Glide shows the loading drawable until the remote image arrives.
                    Glide.with(this).load(urlString).placeholder(R.drawable.icon_loading_big).into(pvImageView);
                }else {
                    showShortToastCenter("无法显示图片");
                }
                break;
        }
    }
}
