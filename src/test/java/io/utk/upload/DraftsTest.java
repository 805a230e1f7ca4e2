/*
 * Checks that upload drafts are kept per type. The test types into the map form and the type-3
 * form, leaves the upload screen, then reopens both forms. Each form must get back only its own
 * fields.
 */
package io.utk.upload;

import static io.utk.upload.Uploads.text;
import static io.utk.upload.Uploads.type;
import static org.junit.Assert.assertEquals;

import android.view.View;

import io.utk.AppRunner;
import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What was typed in an upload form is kept per type and is there again when the upload screen is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest {
    @Test
    public void eachTypesFormGetsBackWhatWasTypedInIt() throws Exception {
        UTKActivity activity = Uploads.startLoggedIn();
        // The number is the content type; the map form is 1, and type 3's form has a seed field.
        View mapForm = Uploads.openForm(activity, 1);
        type(mapForm, R.id.layout_add_content_name, "Draft castle");
        type(mapForm, R.id.layout_add_content_description, "Half written");
        View seedForm = Uploads.openForm(activity, 3);
        type(seedForm, R.id.layout_add_content_name, "Draft seed");
        type(seedForm, R.id.layout_add_content_seed, "42");
        // Going back leaves the upload screen, so reopening the forms below builds them anew and
        // any text must come from the saved drafts.
        activity.onBackPressed();
        AppRunner.idle();

        mapForm = Uploads.openForm(activity, 1);
        assertEquals("Draft castle", text(mapForm, R.id.layout_add_content_name));
        assertEquals("Half written", text(mapForm, R.id.layout_add_content_description));
        seedForm = Uploads.openForm(activity, 3);
        assertEquals("Draft seed", text(seedForm, R.id.layout_add_content_name));
        // The description was filled only in the map form; it stays empty here, which shows that
        // drafts do not leak from one type to another.
        assertEquals("", text(seedForm, R.id.layout_add_content_description));
        assertEquals("42", text(seedForm, R.id.layout_add_content_seed));
    }
}
