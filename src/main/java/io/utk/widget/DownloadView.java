/*
 * Shows one version of an upload and, on download(), streams it from the content service with Ion
 * into a file chosen by content type, updating the progress bar as bytes arrive. When Ion
 * finishes, a background thread checks the file against the version's MD5, unpacks it into the map
 * directory for type 1, and posts the result back to the UI thread. The downloading flag blocks a
 * second start; it is set in download() and cleared by the success post or by showError, which the
 * failure paths shown call. setContentAndVersion must run before download(), or download() only
 * shows a toast.
 */
package io.utk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.analytics.ContentType;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.model.Content;
import io.utk.content.model.Mod;
import io.utk.content.model.Version;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Downloads the latest version of a map, mod, skin or texture pack to the place the app and the
 * game look for it, showing the progress. Maps are unpacked into the game's worlds folder.
 */
public class DownloadView extends LinearLayout {
    /**
     * Shows the version's name and size, then the running download, then where the file went or
     * the error message.
     */
    private final TextView tvStatus;
    private final ProgressBar progressBar;
    private Content content;
    private Version version;
    /**
     * True from the start of a transfer until the success post or showError runs, so taps during
     * the hash check or unpacking are ignored too.
     */
    private boolean downloading;

    public DownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        tvStatus = new TextView(context);
        // The horizontal style attribute makes a determinate bar that can show a percentage; the
        // default ProgressBar is an endless spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        addView(tvStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBar.setVisibility(GONE);
    }

    /**
     * The size is formatted by NumberUtils with its flag set to true.
     */
    public void setContentAndVersion(Content content, Version version) {
        this.content = content;
        this.version = version;
        tvStatus.setText(String.format("%s (%s)", version.getVersionName(),
                NumberUtils.getHumanReadableByteCount(version.getSize(), true)));
    }

    /**
     * Starts the download unless one is running; without a version (not loaded yet) it only says
     * so.
     */
    public void download() {
        if (content == null || version == null) {
            Toast.makeText(getContext(), "No version to download yet, please try again in a moment.", Toast.LENGTH_LONG).show();
            return;
        }
        if (downloading) {
            return;
        }
        // The directory must exist before Ion writes into it; isDirectory is checked first because
        // mkdirs returns false for a folder that already exists.
        final File target = getTargetFile();
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            showError("Could not create " + dir.getAbsolutePath(), null);
            return;
        }
        // Set only after the folder check, so a failure there leaves a retry possible.
        downloading = true;
        progressBar.setProgress(0);
        progressBar.setVisibility(VISIBLE);
        tvStatus.setText(String.format("Downloading %s...", version.getVersionName()));

        // The version code in the URL picks which version the service sends, along with the
        // content's type and id.
        String url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_DOWNLOAD,
                content.getContentType(), content.getId(), version.getVersionCode());
        Ion.with(getContext())
                .load(url)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // If the response has no length (total 0 or less), the version's known
                        // size is used instead: 134 of 268 bytes gives 50. With neither, the bar
                        // is left as it is, which avoids a division by zero.
                        long size = total > 0 ? total : version.getSize();
                        if (size > 0) {
                            // The multiplication is done in long before the division, so large
                            // files don't overflow before the result is cast to int.
                            progressBar.setProgress((int) (downloaded * 100 / size));
                        }
                    }
                })
                .write(target)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        progressBar.setVisibility(GONE);
                        if (e != null || file == null) {
                            // Deletes the partial file so a truncated archive is not left in the
                            // download folder.
                            target.delete();
                            showError("Failed to download " + content.getName(), e);
                            return;
                        }
                        // Hashing and unpacking a whole archive take long: they run off the UI
                        // thread, and the download counts as running until they are done.
                        new Thread(() -> finishDownload(file)).start();
                    }
                });
    }

    /** Runs off the UI thread; what it shows is posted back to it. */
    private void finishDownload(File file) {
        // Posting through the main looper is needed because views may only be touched on the UI
        // thread.
        Handler ui = new Handler(Looper.getMainLooper());
        try {
            String md5 = version.getMd5();
            // A missing or empty hash skips the check. md5() returns lowercase hex, so the
            // comparison ignores case.
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5(file))) {
                file.delete();
                ui.post(() -> showError("The download of " + content.getName() + " is damaged, please try again.", null));
                return;
            }
            File result = file;
            if (content.getContentType() == 1) {
                // The archive's name minus a final ".zip" names the map folder: "castle.zip"
                // unpacks into MAP_DIRECTORY/castle. The regex is anchored, so a ".zip" inside the
                // name stays, and the downloaded archive itself is kept.
                result = new File(MapUtil.MAP_DIRECTORY, file.getName().replaceAll("\\.zip$", ""));
                new ZipFile(file).extractAll(result.getAbsolutePath());
            }
            // A separate variable is needed because the lambda can only capture an effectively
            // final value, and result is reassigned.
            File saved = result;
            ui.post(() -> {
                downloading = false;
                tvStatus.setText(String.format("Downloaded to %s", saved.getAbsolutePath()));
                Toast.makeText(getContext(), String.format("%s downloaded", content.getName()), Toast.LENGTH_LONG).show();
                ContentType type = ContentUtil.getContentType(content.getContentType());
                // The download is tracked only when the numeric type maps to a ContentType.
                if (type != null) {
                    UTKApplication.getInstance().getAnalytics2().trackDownload(type);
                }
            });
        } catch (IOException | ZipException e) {
            ui.post(() -> showError("Failed to save " + content.getName(), e));
        }
    }

    /**
     * Maps: UTK/maps/name.zip (then unpacked); mods: UTK/mods/name/name.ext; skins: UTK/skins/name.png;
     * texture packs: UTK/texturepacks/name.zip.
     */
    private File getTargetFile() {
        String name = Helper.clean(content.getName());
        switch (content.getContentType()) {
            case 1:
                return new File(ContentUtil.MAP_DOWNLOADS_DIRECTORY, name + ".zip");
            case 2:
                // The mod's format indexes this array: format 2 gives "apk", while a negative
                // format or 7 falls back to "zip". Each mod gets a folder of its own name.
                String[] extensions = {"js", "zip", "apk", "mod", "mcaddon"};
                int format = ((Mod) content).getFormat();
                String extension = format >= 0 && format < extensions.length ? extensions[format] : "zip";
                return new File(new File(ContentUtil.MOD_DIRECTORY, name), name + "." + extension);
            case 5:
                return new File(ContentUtil.SKIN_DIRECTORY, name + ".png");
            // Any type not listed, not only texture packs, lands here.
            default:
                return new File(ContentUtil.TEXTUREPACK_DIRECTORY, name + ".zip");
        }
    }

    /**
     * Reads in 8 KB chunks, so a large archive is never held in memory whole. The 16-byte digest
     * becomes 32 lowercase hex characters, and a negative byte such as -1 prints as "ff".
     */
    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Clears the flag so the user can retry. It touches views, so it must run on the UI thread,
     * which is why finishDownload posts it.
     */
    private void showError(String message, Exception e) {
        downloading = false;
        LogUtils.log(DownloadView.class, message, e);
        tvStatus.setText(message);
        Helper.showErrorAlert(getContext(), message, e, e != null);
    }
}
