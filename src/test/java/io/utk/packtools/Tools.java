/*
 * Test helpers for the pack and options tools. They cover opening a tool from the home screen,
 * clearing its storage folders between tests, making PNG bytes and solid bitmaps, building zips in
 * the storage's top folder, reading and writing UTF-8 text, walking the file picker and reading a
 * view's text. `clear` deletes the folders that `open` and `zip` fill, so tests that call it
 * before and after do not see each other's files.
 */
package io.utk.packtools;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import io.utk.AppRunner;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the pack and options tools' tests share: the way to a tool, files in the storage, zips, dialogs. */
final class Tools {
    private Tools() {
    }

    /** The app started past the age gate, then the home screen's entry of the tool. */
    static UTKActivity open(int homeEntry) {
        // Starts the app at its first screen, taps the home entry by id, then lets pending work
        // run so the returned activity already shows the tool.
        UTKActivity activity = AppRunner.start();
        activity.findViewById(homeEntry).performClick();
        AppRunner.idle();
        return activity;
    }

    /** The external storage as the app sees it now. */
    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** Empties the storage folders the tools use (the app's statics keep one path for all tests of the JVM). */
    static void clear() {
        // Deletes each folder and its contents. The resource packs and options folders come from
        // the app's own constants, so this follows wherever the app points them.
        for (File dir : new File[]{new File(storage(), "UTK"), new File(storage(), "games"),
                ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, Option.MCPE_OPTIONS.getParentFile()}) {
            FileUtils.deleteRecursive(dir);
        }
        // Removes zips left at the top level by `zip`. `listFiles` returns null when the storage
        // folder does not exist yet, hence the check.
        File[] files = storage().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".zip")) {
                    file.delete();
                }
            }
        }
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Bitmap filled(int size, int color) {
        // ARGB_8888 keeps the colour's alpha, and `eraseColor` sets every pixel, so a 16 with red
        // gives 256 red pixels.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A zip in the storage's top folder with these entries (path to bytes or text). */
    static File zip(String name, Map<String, ?> entries) throws IOException {
        File file = new File(storage(), name);
        // The storage folder may not exist yet in a fresh test, and the stream would fail without
        // it.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are written in the map's iteration order, so a LinkedHashMap gives a fixed
            // order inside the zip.
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                Object value = entry.getValue();
                // Byte arrays go in unchanged. Any other value is written as its `toString` in
                // UTF-8, and a null value throws here.
                out.write(value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        // Creates missing parent folders first, so a path deep in a fresh storage can be written
        // directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Goes through the file picker's folders from the storage's top folder and taps the file. */
    static void pick(String... path) {
        // Names are chosen one after another, folders top down and ending with the file. An empty
        // path chooses nothing.
        for (String name : path) {
            AppRunner.choose(name);
        }
    }

    static String text(View view, int id) {
        // Throws if the id is missing from the view or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
