// Stand-in for com.google.android.gms.vision.text.TextRecognizer of Google's play-services-vision:
// the on-device recogniser needs Play services, which this machine has not. This one hands the
// frame's bitmap (its real pixels, written as PNG) to Debian's tesseract-ocr ("tesseract <png>
// stdout tsv") and builds the text blocks and lines, with their bounds, from what it reads.

package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Recognises text in a frame. A tesseract paragraph becomes a TextBlock, a tesseract line a Line
 * (its words joined by single spaces); the blocks are keyed 0, 1, ... in reading order.
 * Not operational when no tesseract program is on the PATH.
 */
public class TextRecognizer {

    private static final String PROGRAM = "tesseract";

    private TextRecognizer() {
    }

    public boolean isOperational() {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, PROGRAM).canExecute()) {
                return true;
            }
        }
        return false;
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ProcessBuilder builder = new ProcessBuilder(PROGRAM, png.getAbsolutePath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            // one thread: tesseract's OpenMP threads only slow it down on a busy machine
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            Map<String, TextBlock> byParagraph = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                readTsv(reader, byParagraph);
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            int key = 0;
            for (TextBlock block : byParagraph.values()) {
                if (!block.isEmpty()) {
                    blocks.put(key++, block);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (png != null) {
                png.delete();
            }
        }
        return blocks;
    }

    /** Each detect runs and ends its own tesseract process, so there is nothing left to free. */
    public void release() {
    }

    /**
     * TSV columns: level, page_num, block_num, par_num, line_num, word_num, left, top, width,
     * height, conf, text. Level 4 rows are lines (with their bounds), level 5 rows their words.
     */
    private static void readTsv(BufferedReader reader, Map<String, TextBlock> byParagraph) throws IOException {
        String header = reader.readLine();
        if (header == null) {
            return;
        }
        String lineKey = null;
        Rect lineBounds = null;
        StringBuilder words = new StringBuilder();
        String row;
        while ((row = reader.readLine()) != null) {
            String[] f = row.split("\t", -1);
            if (f.length < 11) {
                continue;
            }
            int level = Integer.parseInt(f[0]);
            String paragraph = f[1] + "/" + f[2] + "/" + f[3];
            if (level == 4) {
                addLine(byParagraph, lineKey, lineBounds, words);
                lineKey = paragraph;
                int left = Integer.parseInt(f[6]);
                int top = Integer.parseInt(f[7]);
                lineBounds = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
                words.setLength(0);
            } else if (level == 5 && f.length > 11 && !f[11].trim().isEmpty()) {
                if (words.length() > 0) {
                    words.append(' ');
                }
                words.append(f[11].trim());
            }
        }
        addLine(byParagraph, lineKey, lineBounds, words);
    }

    private static void addLine(Map<String, TextBlock> byParagraph, String paragraph, Rect bounds, StringBuilder words) {
        if (paragraph == null || words.length() == 0) {
            return;
        }
        TextBlock block = byParagraph.get(paragraph);
        if (block == null) {
            block = new TextBlock();
            byParagraph.put(paragraph, block);
        }
        block.add(new Line(words.toString(), bounds));
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
