package io.utk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.content.ContentUtil;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.MessageType;
import io.utk.ui.features.messaging.viewholder.OutgoingImageMessageViewHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMessageTest {

    @Test
    public void aPickedImageIsUploadedShownDownloadedViewedFullAndSaved() throws Exception {
        UTKActivity activity = ChatTest.openChatWithBob();
        File picked = new File(activity.getCacheDir(), "castle.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);

        Chat.view(activity, R.id.layout_messaging_btn_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("luminous.ACTION_PICK", pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("single_path", picked.getPath()));
        assertTrue(AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the image message, from the service, in an outgoing image bubble
        RecyclerView list = (RecyclerView) Chat.view(activity, R.id.layout_messaging_recycler_view);
        assertTrue(AppRunner.waitFor(() -> list.getAdapter().getItemCount() == 3
                && list.findViewHolderForAdapterPosition(2) instanceof OutgoingImageMessageViewHolder));
        Message sent = Chat.realm().where(Message.class).equalTo("status", 10).findFirst();
        assertEquals(MessageType.IMAGE, sent.getType());
        JSONObject data = new JSONObject(sent.getText());
        assertEquals(300, data.getInt("width"));

        // downloaded to the app's folder, then shown full size from there
        File downloaded = new File(ContentUtil.UTK_DIRECTORY, "images/3/" + sent.getId());
        assertTrue(AppRunner.waitFor(() -> downloaded.length() > 0));
        View item = list.findViewHolderForAdapterPosition(2).itemView;
        item.findViewById(R.id.view_local_image_downloader_iv).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing() && !(full instanceof AlertDialog));
        full.dismiss();

        // the message menu: its time, and saving the downloaded image
        item.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("Save image", menu.getAdapter().getItem(1).toString());
        shadowOf(menu).performItemClick(1);
        File[] saved = new File(ContentUtil.UTK_DIRECTORY, "UTK.io Images").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IMG-\\d{8}-\\d{6}\\.jpg"));
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(downloaded.toPath()),
                java.nio.file.Files.readAllBytes(saved[0].toPath())));
    }
}
