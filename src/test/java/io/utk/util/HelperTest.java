/*
 * Checks Helper's small input and text utilities at the edges of each rule. Robolectric is needed
 * because isEmpty reads an Android EditText. Length bounds are inclusive, and an email needs text
 * after the at sign and no space. clean drops characters that file names refuse, and content types
 * map from a URL segment. JSON arrays become string lists, and duplicates are removed in
 * first-seen order.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelperTest
{
    @Test
    public void inputChecksKeepTheirBounds()
    {
        // With bounds 4 and 32 both ends are inclusive: 3 characters fail, 4 and 32 pass, and 33
        // fail.
        assertFalse(Helper.checkLength("abc", 4, 32));
        assertTrue(Helper.checkLength("abcd", 4, 32));
        assertTrue(Helper.checkLength("12345678901234567890123456789012", 4, 32));
        assertFalse(Helper.checkLength("123456789012345678901234567890123", 4, 32));
        assertFalse("the text is not trimmed", Helper.checkLength("  ab  ", 1, 5));
        // null fails even with a minimum of 0.
        assertFalse(Helper.checkLength(null, 0, 10));

        assertTrue(Helper.isValidEmail("steve@mail.example"));
        assertFalse(Helper.isValidEmail("steve@"));
        assertFalse(Helper.isValidEmail("steve mail.example"));
        assertFalse(Helper.isValidEmail(""));

        final EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText("   ");
        // Unlike checkLength, isEmpty ignores surrounding whitespace: blank text counts as empty,
        // and one character between spaces does not.
        assertTrue(Helper.isEmpty(editText));
        editText.setText(" x ");
        assertFalse(Helper.isEmpty(editText));
    }

    @Test
    public void cleanDropsWhatFileNamesRefuseAndIsStable()
    {
        final String cleaned = Helper.clean("My: \"Pack\" <v2>/a\\b|c?*\n");
        // Colons, quotes, angle brackets, slashes, backslashes, pipes, question marks, asterisks
        // and the newline are dropped rather than replaced, while the spaces between words stay.
        assertEquals("My Pack v2abc", cleaned);
        // Cleaning already clean text changes nothing, so a name can be cleaned more than once.
        assertEquals(cleaned, Helper.clean(cleaned));
        // Letters outside ASCII, dashes, underscores and dots are kept.
        assertEquals("Ünïcode-name_1.0", Helper.clean("Ünïcode-name_1.0"));
        // Text made only of refused characters becomes empty.
        assertEquals("", Helper.clean("///"));
    }

    @Test
    public void contentTypeComesFromTheUrlSegment()
    {
        final String[] plural = {"maps", "mods", "seeds", "servers", "skins", "texturepacks", "blogs"};
        // Types 1 to 7 follow the array's order, and each is found from the plural, the singular
        // (last letter cut) and upper case; for example "blog" gives 7.
        for (int type = 1; type <= plural.length; type++)
        {
            final String name = plural[type - 1];
            assertEquals(name, type, Helper.getContentTypeFromString(name));
            assertEquals(name, type, Helper.getContentTypeFromString(name.substring(0, name.length() - 1)));
            assertEquals(name, type, Helper.getContentTypeFromString(name.toUpperCase()));
        }
        // Only those names match: other path words, a longer word, an empty string and null all
        // give 0.
        assertEquals(0, Helper.getContentTypeFromString("user"));
        assertEquals(0, Helper.getContentTypeFromString("reset"));
        assertEquals(0, Helper.getContentTypeFromString("mapsx"));
        assertEquals(0, Helper.getContentTypeFromString(""));
        assertEquals(0, Helper.getContentTypeFromString(null));
    }

    @Test
    public void jsonArrayBecomesAListOfStrings() throws Exception
    {
        // Non-string elements take their string form, so 3 becomes "3"; a null array gives an
        // empty list.
        assertEquals(Arrays.asList("pvp", "survival", "3"),
                Helper.jsonArrayToArrayList(new JSONArray("[\"pvp\",\"survival\",3]")));
        assertEquals(Collections.emptyList(), Helper.jsonArrayToArrayList(null));
    }

    @Test
    public void removeDuplicatesKeepsTheFirstOfEachInOrder()
    {
        final List<String> list = new ArrayList<>(Arrays.asList("c", "a", "c", "b", "a", "c"));
        Helper.removeDuplicates(list);
        // Later copies are removed, and the list passed in is changed in place.
        assertEquals(Arrays.asList("c", "a", "b"), list);
    }
}
