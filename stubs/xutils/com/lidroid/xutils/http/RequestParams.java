// Stand-in for xUtils 2's RequestParams: form fields, file parts or a raw entity, encoded by HttpUtils.
package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestParams {
    private final String charset;
    private final List<String[]> fields = new ArrayList<String[]>();
    private final List<Object[]> files = new ArrayList<Object[]>();
    private HttpEntity bodyEntity;
    private String contentType;

    public RequestParams() { this("UTF-8"); }

    public RequestParams(String charset) { this.charset = charset == null ? "UTF-8" : charset; }

    public void addBodyParameter(String name, String value) { fields.add(new String[]{name, value}); }

    public void addBodyParameter(String name, File file) { files.add(new Object[]{name, file}); }

    /** Content-Type sent with the body; overrides the body entity's own type. */
    public void setContentType(String contentType) { this.contentType = contentType; }

    public void setBodyEntity(HttpEntity bodyEntity) { this.bodyEntity = bodyEntity; }

    public String getCharset() { return charset; }

    /** The form fields as an application/x-www-form-urlencoded string (used for GET queries and form posts). */
    public String toQueryString() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String[] f : fields) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(f[0], charset)).append('=');
            if (f[1] != null) sb.append(URLEncoder.encode(f[1], charset));
        }
        return sb.toString();
    }

    /** Builds the request body; returns {contentType, byte[] body}. Entity wins, then multipart if files were added, else a form. */
    public Object[] buildBody() throws IOException {
        // The whole body, file contents included, is buffered in memory here, whereas xUtils 2
        // hands HttpUtils an entity that streams its content.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String type;
        if (bodyEntity != null) {
            bodyEntity.writeTo(out);
            Header h = bodyEntity.getContentType();
            type = contentType != null ? contentType : h != null ? h.getValue() : "application/octet-stream";
        } else if (!files.isEmpty()) {
            String boundary = "----xu" + UUID.randomUUID().toString().replace("-", "");
            type = "multipart/form-data; boundary=" + boundary;
            for (String[] f : fields) {
                part(out, boundary, "Content-Disposition: form-data; name=\"" + f[0] + "\"\r\n"
                        + "Content-Type: text/plain; charset=" + charset + "\r\n");
                if (f[1] != null) out.write(f[1].getBytes(charset));
                out.write("\r\n".getBytes(charset));
            }
            for (Object[] f : files) {
                File file = (File) f[1];
                // Here a file part's type is guessed from its name, while xUtils 2's FileBody
                // defaults to application/octet-stream.
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                part(out, boundary, "Content-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: " + (mime != null ? mime : "application/octet-stream") + "\r\n");
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes(charset));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(charset));
        } else {
            type = contentType != null ? contentType : "application/x-www-form-urlencoded; charset=" + charset;
            out.write(toQueryString().getBytes(charset));
        }
        return new Object[]{type, out.toByteArray()};
    }

    private void part(ByteArrayOutputStream out, String boundary, String headers) throws IOException {
        out.write(("--" + boundary + "\r\n" + headers + "\r\n").getBytes(charset));
    }
}
