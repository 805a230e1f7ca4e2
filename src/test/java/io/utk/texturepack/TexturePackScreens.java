package io.utk.texturepack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.ui.activity.UTKActivity;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragment;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.util.API;
import io.utk.util.FileUtils;
import io.utk.widget.EaselView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** What the texture-pack tools' tests share: the way to the tools, the shown screen, dialogs. */
final class TexturePackScreens {
    static final File PROJECTS = ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS;

    private TexturePackScreens() {
    }

    /** Empties the texture-pack folders (the app's statics keep one path for all tests of the JVM). */
    static void clear() {
        FileUtils.deleteRecursive(ContentUtil.TEXTUREPACK_DIRECTORY);
        FileUtils.deleteRecursive(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.getParentFile());
    }

    /** The app started past the age gate, then the home screen's texture-pack creator entry. */
    static UTKActivity openProjectList() {
        return openProjectList(AppRunner.start());
    }

    /** The home screen's texture-pack creator entry on the started app. */
    static UTKActivity openProjectList(UTKActivity activity) {
        activity.findViewById(R.id.layout_home_btn_texture_pack_creator).performClick();
        AppRunner.idle();
        return activity;
    }

    /** New on the project list, the name, then the editor once the template is loaded. */
    static void newProject(UTKActivity activity, String name) {
        shown(activity).getView().findViewById(R.id.layout_create_texturepack_list_new).performClick();
        AppRunner.idle();
        AppRunner.enterAndConfirm(name);
        waitLoaded(activity);
    }

    /** Waits until the texture-pack editor is shown with its pack loaded. */
    static void waitLoaded(UTKActivity activity) {
        if (!AppRunner.waitFor(() -> shown(activity) instanceof TexturePackCreatorFragment
                && ((TextView) shown(activity).getView().findViewById(R.id.layout_create_texturepack_resolution)).length() > 0)) {
            throw new AssertionError("The editor did not load: " + AppRunner.texts(AppRunner.dialog().getWindow().getDecorView()));
        }
    }

    /** The app started, the project list, then a new project from the template, loaded in the editor. */
    static UTKActivity openEditor(String name) {
        UTKActivity activity = openProjectList();
        newProject(activity, name);
        return activity;
    }

    static void click(UTKActivity activity, int id) {
        shown(activity).getView().findViewById(id).performClick();
        AppRunner.idle();
    }

    /** The easel the pixel editor shows: its single one, or the pager's current face. */
    static EaselView easel(UTKActivity activity) {
        View editor = shown(activity).getView();
        EaselView single = editor.findViewById(R.id.layout_pixel_editor_easel_single);
        if (single.isShown()) {
            return single;
        }
        ViewPager pager = editor.findViewById(R.id.layout_pixel_editor_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX() && child.getVisibility() == View.VISIBLE) {
                return (EaselView) child;
            }
        }
        throw new AssertionError("no face shown");
    }

    /** A tap with the brush on the pixel x, y of the easel's w x h bitmap, unzoomed. */
    static void paint(EaselView easel, int w, int h, int x, int y) {
        float cell = Math.min(easel.getWidth() / (float) w, easel.getHeight() / (float) h);
        float px = (easel.getWidth() - w * cell) / 2 + (x + 0.5f) * cell;
        float py = (easel.getHeight() - h * cell) / 2 + (y + 0.5f) * cell;
        AppRunner.touch(easel, px, py);
    }

    static Bitmap read(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /** A pixel of the image file; 0 while the file cannot be read (the app may be writing it). */
    static int pixelOf(File file, int x, int y) {
        Bitmap image = read(file);
        return image == null ? 0 : image.getPixel(x, y);
    }

    /** The service's texture-pack template, as a zip file here. */
    static File templateZip(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(String.format(API.URL_GET_TEMPLATE_TEXTUREPACK, 2)).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    static void back(UTKActivity activity) {
        activity.onBackPressed();
        AppRunner.idle();
    }

    static Fragment shown(UTKActivity activity) {
        return AppRunner.top(activity);
    }

}
