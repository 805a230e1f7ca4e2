/*
 * Every call goes straight to the file, with nothing cached between calls. getOption(key)
 * therefore rereads the whole file each time, while getOption(list, key) searches a list read
 * earlier. setOption reads the current lines, changes or appends one line, then truncates the file
 * and writes every line back in UTF-8 with '\n' endings.
 */
package io.utk.tools.optionseditor.util;

import io.utk.tools.optionseditor.model.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the game's options.txt (Option.MCPE_OPTIONS), one "key:value" a line. The type
 * of each option comes from the key lists in Option: 1 text, 2 switch, 3 whole number, 4 decimal,
 * 0 unknown. A missing file throws FileNotFoundException.
 */
public final class OptionUtils {

    private OptionUtils() {
    }

    /**
     * All options in file order. Lines without a ':' are skipped.
     */
    public static ArrayList<Option> getOptions() throws IOException {
        ArrayList<Option> options = new ArrayList<>();
        for (String line : readLines(Option.MCPE_OPTIONS)) {
            int separator = line.indexOf(':');
            // Only the first ':' splits the line, so a value may itself hold colons: "a:b:c" gives
            // key "a" and value "b:c".
            if (separator < 0) continue;
            String key = line.substring(0, separator);
            // Keys and values are kept exactly as written, with no trimming; a line that starts
            // with ':' still becomes an option with an empty key.
            options.add(new Option(getType(key), key, line.substring(separator + 1)));
        }
        return options;
    }

    /**
     * Reads the file and returns the option with this key, or null.
     */
    public static Option getOption(String key) throws IOException {
        return getOption(getOptions(), key);
    }

    /**
     * Looks the key up in an already read list; null when it isn't there.
     */
    public static Option getOption(ArrayList<Option> options, String key) {
        if (options == null) return null;
        for (Option option : options) {
            // The first match wins when the file repeats a key; that is the same line setOption
            // would replace.
            if (option.getKey().equals(key)) return option;
        }
        return null;
    }

    public static void setOption(Option option, String value) throws IOException {
        setOption(option.getKey(), value);
    }

    /**
     * Replaces the line of this key, or appends one when the key is new. Every other line is
     * written back unchanged.
     */
    public static void setOption(String key, String value) throws IOException {
        File file = Option.MCPE_OPTIONS;
        List<String> lines = readLines(file);
        String newLine = key + ":" + value;
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            // Matching on the key plus ':' keeps key "a" from hitting a line "ab:1". Only the
            // first matching line is changed; later duplicates stay as they are.
            if (lines.get(i).startsWith(key + ":")) {
                lines.set(i, newLine);
                replaced = true;
                break;
            }
        }
        // A key not found in the file is added as a new last line.
        if (!replaced) lines.add(newLine);

        // FileOutputStream truncates the file first, so the lines read above are all that remain;
        // every line, the last included, is written with a trailing '\n'.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        }
    }

    private static int getType(String key) {
        // Because the arrays are checked in this order, a key listed in two of them gets the
        // earlier type; a key in both STRING_OPTIONS and BOOLEAN_OPTIONS gets 1.
        if (Arrays.asList(Option.STRING_OPTIONS).contains(key)) return 1;
        if (Arrays.asList(Option.BOOLEAN_OPTIONS).contains(key)) return 2;
        if (Arrays.asList(Option.INTEGER_OPTIONS).contains(key)) return 3;
        if (Arrays.asList(Option.FLOAT_OPTIONS).contains(key)) return 4;
        return 0;
    }

    /**
     * If the file does not exist, this fails with FileNotFoundException, so setOption cannot
     * create the file either.
     */
    private static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
