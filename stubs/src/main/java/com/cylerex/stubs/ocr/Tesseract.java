package com.cylerex.stubs.ocr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Stand-in helper shared by the OCR stand-ins (Firebase ML Vision, TessBaseAPI) and the stub server:
 * runs Debian's tesseract command line on an image file and returns its recognised words.
 * Plain Java, no Android types.
 */
public final class Tesseract {

    /** One level-5 row of tesseract's TSV output: a word and its box in image pixels. */
    public static final class Word {
        public final int block, par, line, left, top, width, height;
        public final float conf;
        public final String text;

        Word(int block, int par, int line, int left, int top, int width, int height, float conf, String text) {
            this.block = block;
            this.par = par;
            this.line = line;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.conf = conf;
            this.text = text;
        }

        @Override
        public String toString() {
            return text + "@" + left + "," + top + "," + width + "x" + height;
        }
    }

    /** ISO 639-1 codes (as the SDK names languages) to tesseract's language codes. */
    private static final String ISO_TO_TESS = "af:afr ar:ara be:bel bg:bul bn:ben ca:cat cs:ces da:dan de:deu el:ell"
            + " en:eng es:spa et:est fa:fas fi:fin fil:fil fr:fra gu:guj he:heb iw:heb hi:hin hr:hrv hu:hun hy:hye"
            + " id:ind in:ind is:isl it:ita ja:jpn ka:kat km:khm kn:kan ko:kor lo:lao lt:lit lv:lav mk:mkd ml:mal"
            + " mr:mar ms:msa ne:nep nl:nld no:nor nb:nor pa:pan pl:pol pt:por ro:ron ru:rus sk:slk sl:slv sq:sqi"
            + " sr:srp sv:swe sw:swa ta:tam te:tel th:tha tl:tgl tr:tur uk:ukr ur:urd vi:vie zh:chi_sim";
    private static final Map<String, String> LANGS = new HashMap<>();
    private static Set<String> installed;

    static {
        for (String pair : ISO_TO_TESS.split(" ")) {
            String[] kv = pair.split(":");
            LANGS.put(kv[0], kv[1]);
        }
    }

    private Tesseract() {
    }

    /** Languages tesseract has installed (`tesseract --list-langs`). */
    public static synchronized Set<String> installedLanguages() {
        if (installed == null) {
            installed = new HashSet<>();
            try {
                for (String row : exec("tesseract", "--list-langs")) {
                    if (!row.contains(" ") && !row.isEmpty()) installed.add(row.trim());
                }
            } catch (IOException e) {
                // no tesseract: run() reports the failure itself
            }
        }
        return installed;
    }

    /**
     * Maps an ISO code ("en", "zh-TW", ...) or a tesseract code to an installed tesseract language;
     * "eng" when the language is unknown or not installed.
     */
    public static String language(String lang) {
        if (lang == null) return "eng";
        String l = lang.trim().replace('_', '-');
        String tess;
        if (l.equalsIgnoreCase("zh-TW") || l.equalsIgnoreCase("zh-Hant") || l.equalsIgnoreCase("zh-HK")) {
            tess = "chi_tra";
        } else {
            String iso = l.split("-")[0].toLowerCase();
            tess = LANGS.containsKey(iso) ? LANGS.get(iso) : l;
        }
        return installedLanguages().contains(tess) ? tess : "eng";
    }

    /**
     * Runs `tesseract image stdout -l lang --psm psm tsv` and returns the words (level-5 rows with
     * text), in tesseract's reading order. An image without text gives an empty list.
     */
    public static List<Word> run(File image, String lang, int psm) throws IOException {
        List<String> rows = exec("tesseract", image.getAbsolutePath(), "stdout", "-l", language(lang),
                "--psm", String.valueOf(psm), "tsv");
        List<Word> words = new ArrayList<>();
        for (String row : rows) {
            // level page block par line word left top width height conf text
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
            words.add(new Word(Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]),
                    Integer.parseInt(c[6]), Integer.parseInt(c[7]), Integer.parseInt(c[8]), Integer.parseInt(c[9]),
                    Float.parseFloat(c[10]), c[11].trim()));
        }
        return words;
    }

    /** What writes an image (PNG, JPEG, ...) to a stream. */
    public interface Image {
        void writeTo(OutputStream out) throws IOException;
    }

    /** Writes the image to a temporary file, reads it as {@link #run(File, String, int)} does, then deletes the file. */
    public static List<Word> run(Image image, String lang, int psm) throws IOException {
        File file = File.createTempFile("ocr", ".img");
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                image.writeTo(out);
            }
            return run(file, lang, psm);
        } finally {
            file.delete();
        }
    }

    /**
     * Writes a PNG of black printed lines on white (for making test pictures without Android);
     * the text is sized to fill the width.
     */
    public static File writePng(File out, int width, int height, String... lines) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int rowHeight = height / Math.max(1, lines.length);
        int size = rowHeight / 2;
        for (String line : lines) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            while (size > 8 && g.getFontMetrics().stringWidth(line) > width * 9 / 10) {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, --size));
            }
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width / 20, rowHeight * i + (rowHeight + size) / 2);
        }
        g.dispose();
        if (!ImageIO.write(image, "png", out)) throw new IOException("no png writer");
        return out;
    }

    private static List<String> exec(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String row; (row = reader.readLine()) != null; ) rows.add(row);
        }
        try {
            int code = process.waitFor();
            if (code != 0) throw new IOException(String.join(" ", command) + " exited with " + code);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        return rows;
    }
}
