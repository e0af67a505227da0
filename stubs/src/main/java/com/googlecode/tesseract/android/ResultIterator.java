// Stand-in for tess-two's ResultIterator (com.googlecode.tesseract.android): walks the words that the
// TessBaseAPI stand-in got from Debian's tesseract, at block, paragraph, line or word level.
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import com.cylerex.stubs.ocr.Tesseract;

import java.util.List;

public class ResultIterator {

    private final List<Tesseract.Word> mWords;
    private int mIndex;

    ResultIterator(List<Tesseract.Word> words) {
        mWords = words;
    }

    public void begin() {
        mIndex = 0;
    }

    /** Moves to the first word of the next element of the level; false when there is none. */
    public boolean next(int level) {
        int end = endOf(level);
        if (end >= mWords.size()) {
            return false;
        }
        mIndex = end;
        return true;
    }

    /** Bounds of the current element of the level; an empty Rect on an empty page. */
    public Rect getBoundingRect(int level) {
        Rect rect = new Rect();
        for (int i = mIndex; i < endOf(level); i++) {
            Tesseract.Word w = mWords.get(i);
            rect.union(w.left, w.top, w.left + w.width, w.top + w.height);
        }
        return rect;
    }

    public void delete() {
    }

    // index after the last word that belongs to the current element of the level
    private int endOf(int level) {
        if (mIndex >= mWords.size()) {
            return mWords.size();
        }
        Tesseract.Word first = mWords.get(mIndex);
        int i = mIndex + 1;
        while (i < mWords.size() && level != TessBaseAPI.PageIteratorLevel.RIL_WORD) {
            Tesseract.Word w = mWords.get(i);
            if (w.block != first.block
                    || (level >= TessBaseAPI.PageIteratorLevel.RIL_PARA && w.par != first.par)
                    || (level >= TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE && w.line != first.line)) {
                break;
            }
            i++;
        }
        return i;
    }
}
