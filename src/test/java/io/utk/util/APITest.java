/*
 * Checks how API's URL constants are built and rewritten: getUrl drops or keeps a nocache path
 * segment according to its boolean, and it lower-cases formatted paths. HOST takes its scheme
 * prefix from a real constant, so the expectations hold whatever protocol API loaded with.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class APITest
{
    // whatever Constants.PROTOCOL was when API loaded
    private static final String HOST = API.URL_USER_LOGIN.substring(0, API.URL_USER_LOGIN.indexOf("api.contenthub"));

    @Test
    public void stripsOrKeepsTheNocacheSegment()
    {
        assertEquals(HOST + "api.contenthub.example/user/login", API.getUrl(API.URL_USER_LOGIN, true));
        assertEquals(HOST + "api.contenthub.example/nocache/user/login", API.getUrl(API.URL_USER_LOGIN, false));
        // The third argument leaves the nocache choice as the second sets it, and an asset-host
        // URL without a nocache segment comes back unchanged.
        assertEquals(HOST + "api.contenthub.example/nocache/user/update/bio", API.getUrl(API.URL_USER_UPDATE_BIO, false, true));
        assertEquals(HOST + "api.contenthub.example/user/update/bio", API.getUrl(API.URL_USER_UPDATE_BIO, true, true));
        assertEquals(HOST + "s.assethub.example/user/5/avatar", API.getUrl(String.format(API.URL_USER_AVATAR, 5), false, true));
    }

    @Test
    public void formatsAndLowerCases()
    {
        assertEquals(HOST + "api.contenthub.example/user/42/rank/get", String.format(API.URL_USER_GET_RANK, 42));
        assertEquals(HOST + "s.assethub.example/skins/7/preview/3.png", String.format(API.URL_GET_SKIN_PREVIEW, 7, 3));
        // getUrl lower-cases the path, so a formatted name "Steve" ends as "steve".
        assertEquals(HOST + "api.contenthub.example/user/search/steve", API.getUrl(String.format(API.URL_USER_SEARCH, "Steve"), false));
    }
}
