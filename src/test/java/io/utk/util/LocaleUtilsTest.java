/*
 * Checks that LocaleUtils reports language id 2 when Robolectric runs the test with the pt-rBR
 * qualifier, that is, a Brazilian Portuguese device locale.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest
{
    // userLanguage is computed once per class loader: its own instrumentation gives this test a sandbox of its own
    @Test
    @Config(qualifiers = "pt-rBR", instrumentedPackages = "io.utk.util")
    public void aPortugueseDeviceSendsLanguageTwo()
    {
        assertEquals(2, LocaleUtils.getUserLanguage().getId());
    }
}
