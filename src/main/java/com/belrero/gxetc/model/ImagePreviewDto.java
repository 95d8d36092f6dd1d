/*
 * Describes one image to preview, either a local file or a web address as chosen by type, plus the
 * address the server returns after upload.
 */
package com.belrero.gxetc.model;

import java.io.File;
import java.io.Serializable;

/**
 * @Description: 图片预览Dto
 */
public class ImagePreviewDto implements Serializable {
    private int type;// 1:本地文件 3:网络地址
    private File file;// 本地图片文件
    private String urlString;// 图片网址
    /**
     * Stays null until set, so an image that has not been uploaded has no value here.
     */
    private String uploadString;// 上传后服务器返回的地址

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getUploadString() {
        return uploadString;
    }

    public void setUploadString(String uploadString) {
        this.uploadString = uploadString;
    }
}
