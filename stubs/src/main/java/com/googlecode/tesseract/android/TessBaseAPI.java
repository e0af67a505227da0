// Stand-in for tess-two's TessBaseAPI (com.googlecode.tesseract.android), whose native code is Android's:
// only the members the SDK calls, handing the recognition on to Debian's tesseract.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.cylerex.stubs.ocr.Tesseract;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class TessBaseAPI {

    /** Levels of the page layout that an iterator walks. */
    public static final class PageIteratorLevel {
        public static final int RIL_BLOCK = 0;
        public static final int RIL_PARA = 1;
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
    }

    private String mLanguage;
    private int mPageSegMode = 3;
    private Bitmap mImage;
    private List<Tesseract.Word> mWords;
    private volatile boolean mStopped;
    private boolean mEnded;

    /** The data path is where an app keeps tessdata; Debian's tesseract brings its own. */
    public boolean init(String datapath, String language) {
        if (datapath == null || language == null || mEnded) {
            return false;
        }
        mLanguage = language;
        return true;
    }

    public void setPageSegMode(int mode) {
        mPageSegMode = mode;
    }

    public void setImage(Bitmap bmp) {
        mImage = bmp;
        mWords = null;
        mStopped = false;
    }

    /** Recognizes the image set last and returns its text, lines separated by '\n'. */
    public String getUTF8Text() {
        if (mLanguage == null || mImage == null) {
            throw new IllegalStateException("init and setImage must come first");
        }
        List<Tesseract.Word> words = recognize();
        StringBuilder text = new StringBuilder();
        Tesseract.Word last = null;
        for (Tesseract.Word word : words) {
            if (last != null) {
                boolean sameLine = last.block == word.block && last.par == word.par && last.line == word.line;
                text.append(sameLine ? ' ' : '\n');
            }
            text.append(word.text);
            last = word;
        }
        return text.toString();
    }

    /** Walks the result of the last getUTF8Text; null before any recognition. */
    public ResultIterator getResultIterator() {
        return mWords == null ? null : new ResultIterator(mWords);
    }

    /** Cancels the recognition in progress: its words are dropped when tesseract returns. */
    public void stop() {
        mStopped = true;
    }

    public void clear() {
        mImage = null;
        mWords = null;
    }

    public void end() {
        clear();
        mEnded = true;
        mLanguage = null;
    }

    private List<Tesseract.Word> recognize() {
        try {
            List<Tesseract.Word> words = Tesseract.run(out -> mImage.compress(Bitmap.CompressFormat.PNG, 100, out),
                    mLanguage, mPageSegMode);
            mWords = mStopped ? Collections.<Tesseract.Word>emptyList() : words;
        } catch (IOException e) {
            mWords = Collections.emptyList();
        }
        return mWords;
    }
}
