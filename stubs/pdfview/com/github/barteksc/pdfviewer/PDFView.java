// Stand-in for barteksc PDFView: renders nothing; load() remembers the file and shows its name.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

public class PDFView extends TextView {
    private File file;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The file last loaded, or null. */
    public File getFile() {
        return file;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The option chain; the options are accepted and have no effect on this stand-in. */
    public class Configurator {
        private final File source;

        Configurator(File source) {
            this.source = source;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(Object scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator invalidPageColor(int color) {
            return this;
        }

        /**
         * Unlike the library's load(), which opens the document and renders its pages, this one
         * never reads the file: it only records it and shows its name as the view's text.
         */
        public void load() {
            file = source;
            setText(source.getName());
        }
    }
}
