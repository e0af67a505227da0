package com.google.firebase.ml.vision.text;

import android.graphics.Point;
import android.graphics.Rect;
import com.cylerex.stubs.ocr.Tesseract;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase ML Vision's FirebaseVisionText (not served): the recognised text as
 * blocks of lines of elements (words), built from tesseract's word rows; boxes in image pixels.
 */
public class FirebaseVisionText {

    private final List<TextBlock> textBlocks = new ArrayList<>();

    FirebaseVisionText(List<Tesseract.Word> words) {
        // tesseract's paragraphs become blocks, its lines lines and its words elements
        Map<String, Map<Integer, List<Element>>> blocks = new LinkedHashMap<>();
        for (Tesseract.Word w : words) {
            blocks.computeIfAbsent(w.block + "/" + w.par, k -> new LinkedHashMap<>())
                    .computeIfAbsent(w.line, k -> new ArrayList<>())
                    .add(new Element(w.text, new Rect(w.left, w.top, w.left + w.width, w.top + w.height)));
        }
        for (Map<Integer, List<Element>> block : blocks.values()) {
            List<Line> lines = new ArrayList<>();
            for (List<Element> elements : block.values()) lines.add(new Line(elements));
            textBlocks.add(new TextBlock(lines));
        }
    }

    /**
     * Firebase ML's FirebaseVisionText also has getText for the whole result; this stub has none,
     * so callers join the blocks' texts.
     */
    public List<TextBlock> getTextBlocks() {
        return Collections.unmodifiableList(textBlocks);
    }

    /** Text with its bounding box and the box's corners (clockwise from top-left). */
    public abstract static class Part {
        /**
         * Parts here carry only text and box, while Firebase ML's blocks, lines and elements also
         * report their recognized languages.
         */
        private final String text;
        private final Rect boundingBox;

        Part(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            Rect r = boundingBox;
            return new Point[]{new Point(r.left, r.top), new Point(r.right, r.top),
                    new Point(r.right, r.bottom), new Point(r.left, r.bottom)};
        }

        static Rect union(List<? extends Part> parts) {
            Rect box = new Rect(parts.get(0).getBoundingBox());
            for (Part part : parts) box.union(part.getBoundingBox());
            return box;
        }

        static String join(String separator, List<? extends Part> parts) {
            List<String> texts = new ArrayList<>();
            for (Part part : parts) texts.add(part.getText());
            return String.join(separator, texts);
        }
    }

    public static class TextBlock extends Part {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            super(join("\n", lines), union(lines));
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line extends Part {
        private final List<Element> elements;

        Line(List<Element> elements) {
            super(join(" ", elements), union(elements));
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element extends Part {
        Element(String text, Rect boundingBox) {
            super(text, boundingBox);
        }
    }
}
