/*
 * Drives GetContent against the service that AppRunner provides and against a local HTTP server,
 * and records which listener callback each load ends in. Every call builds a fresh GetContent,
 * hands it a fresh Answer and starts the load, then blocks in await until a callback has fired, so
 * the assertions always read a finished answer. The first test sweeps the type and sort-mode grid,
 * then checks the fields of one item per type. The second reads the feed of followed users. The
 * third serves hand-written bodies to reach the empty, refusal, HTML and parse-failure branches.
 */
package io.utk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.utk.AppRunner;
import io.utk.content.model.Content;
import io.utk.content.model.Mod;
import io.utk.content.model.Server;
import io.utk.content.model.Skin;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.contentlist.model.interaction.LikedByFriendInteraction;
import io.utk.ui.features.contentlist.model.interaction.UploadInteraction;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GetContentTest {

    /** What a load hands its listener: "list" with the items, "empty", or "error <code> <message>". */
    private static final class Answer implements GetContentListener {
        /**
         * Null until any callback runs; await polls for it to become non-null.
         */
        String what;
        /**
         * Only loadFinished fills this, and items() casts it to a content list.
         */
        Object result;
        /**
         * Only error fills this, so a test can check which exception lay behind a failure.
         */
        Exception exception;

        /**
         * Records "list" whatever e holds; an empty list also lands here, as the /empty case
         * shows.
         */
        @Override
        public void loadFinished(Exception e, Object result) {
            what = "list";
            this.result = result;
        }

        /**
         * Folds code and message into what, so code 403 with "You are suspended." reads "error 403
         * You are suspended.".
         */
        @Override
        public void error(Exception e, int code, String message) {
            what = "error " + code + " " + message;
            exception = e;
        }

        @Override
        public void empty() {
            what = "empty";
        }

        @SuppressWarnings("unchecked")
        List<Content> items() {
            return (List<Content>) result;
        }
    }

    /**
     * Fails the test unless AppRunner.waitFor sees a callback set what, then returns the same
     * answer so calls can chain.
     */
    private static Answer await(Answer answer) {
        assertTrue(AppRunner.waitFor(() -> answer.what != null));
        return answer;
    }

    /** Every type's sort modes and tag list ask the service for that type's uploads and read each type's fields. */
    @Test
    public void eachTypeAndSortModeReadsItsUploadsFromTheService() {
        UTKActivity activity = AppRunner.start();
        // Types 1 to 6 each run through all five sort modes, 30 loads in all, and every item
        // returned must carry the type that was asked for.
        for (int type = 1; type <= 6; type++) {
            for (int sortMode : new int[]{1001, 1002, 1003, 1004, 1}) {
                Answer answer = new Answer();
                new GetContent().setLoadListener(answer).getContentList(activity, type, sortMode, 24, 0);
                assertEquals(type + "/" + sortMode, "list", await(answer).what);
                assertTrue(type + "/" + sortMode, !answer.items().isEmpty());
                for (Content content : answer.items()) {
                    assertEquals(type, content.getContentType());
                }
            }
        }
        // Type 9 lies outside the swept range and must end in the error branch with code 6551
        // rather than in a list or empty().
        Answer unknown = new Answer();
        new GetContent().setLoadListener(unknown).getContentList(activity, 9, 1001, 24, 0);
        assertTrue(unknown.what, unknown.what.startsWith("error 6551"));

        // the fields of each type, from the top lists
        Answer servers = new Answer();
        // The first server of type 4 under sort mode 1003 is read field by field, down to the
        // nested server status.
        new GetContent().setLoadListener(servers).getContentList(activity, 4, 1003, 24, 0);
        Server server = (Server) await(servers).items().get(0);
        assertEquals("Blocky Survival", server.getName());
        assertEquals("moderator", server.getCreatorName());
        assertEquals("play.blocky.example", server.getIp());
        assertEquals(19132, server.getPort());
        assertEquals(3, server.getServerStatus().getPlayersOnline());
        Answer mods = new Answer();
        new GetContent().setLoadListener(mods).getContentList(activity, 2, 1003, 24, 0);
        Mod mod = (Mod) await(mods).items().get(0);
        assertEquals("More Ores", mod.getName());
        assertEquals("1.16", mod.getTargetVersion());
        assertEquals(800, mod.getViews());
        // The creation time must lie more than four days back: 4 * 24 * 3600 * 1000L is
        // 345,600,000 ms, computed as a long because of the final L.
        assertTrue(System.currentTimeMillis() - mod.getTimeCreated() > 4 * 24 * 3600 * 1000L);
        Answer skins = new Answer();
        new GetContent().setLoadListener(skins).getContentList(activity, 5, 1001, 24, 0);
        Skin skin = (Skin) await(skins).items().get(0);
        // Skin screenshots come back as full URLs, and the third must end in the preview path
        // numbered 3.
        assertEquals(3, skin.getScreenshots().size());
        assertTrue(skin.getScreenshots().get(2).endsWith("s.assethub.example/skins/501/preview/3.png"));
    }

    /** A signed-in user's map feed is the interactions of followed users: their uploads and their likes. */
    @Test
    public void theMapFeedReadsWhatFollowedUsersDid() {
        UTKActivity activity = AppRunner.start();
        Answer feed = new Answer();
        // alice (3) follows bob (4) and carol (5)
        new GetContent().setLoadListener(feed).getContentListFeed(activity, 3, 1, 1);
        // Keying by name keeps the checks free of feed order; a duplicate name would keep only the
        // last entry.
        Map<String, Content> byName = new java.util.HashMap<>();
        for (Content content : await(feed).items()) {
            byName.put(content.getName(), content);
        }
        assertTrue(byName.get("Parkour Valley").getInteraction() instanceof UploadInteraction);
        LikedByFriendInteraction liked = (LikedByFriendInteraction) byName.get("Sky Castle").getInteraction();
        // Either followed user may be the liker the interaction records.
        assertTrue(liked.getLikerUid() == 4 || liked.getLikerUid() == 5);
        // This upload must not appear in alice's feed at all.
        assertNull(byName.get("Desert Temple Hunt"));
    }

    /** An empty list, "nothing found", a refusal, an HTML error page and a broken answer each take their branch. */
    @Test
    public void errorAnswersTakeTheirBranches() throws Exception {
        UTKActivity activity = AppRunner.start();
        // Port 0 lets the system pick a free loopback port, which is read back from getAddress
        // when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Map<String, String> bodies = Map.of(
                "/empty", "{\"success\":1,\"code\":200,\"message\":\"OK\",\"content\":{}}",
                "/missing", "{\"success\":0,\"code\":404,\"message\":\"Nothing found\"}",
                "/refused", "{\"success\":0,\"code\":403,\"message\":\"You are suspended.\"}",
                "/html", "<!DOCTYPE html><html><body><h1>Down for maintenance</h1></body></html>",
                "/broken", "{\"success\":1,");
        // One handler serves every path from bodies and always answers HTTP 200, so GetContent
        // must tell the cases apart by the body alone.
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte length makes the server send a fixed Content-Length rather
            // than chunked output.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            List<Answer> answers = new ArrayList<>();
            // The loads run one after another and each is awaited, so the index in answers matches
            // this path order.
            for (String path : new String[]{"/empty", "/missing", "/refused", "/html", "/broken"}) {
                Answer answer = new Answer();
                new GetContent().setLoadListener(answer).getContentList(activity, base + path);
                answers.add(await(answer));
            }
            assertEquals("list", answers.get(0).what);
            // A success with an empty content object still takes the list branch, with no items in
            // it.
            assertTrue(answers.get(0).items().isEmpty());
            // success 0 with code 404 goes to empty(), not to error().
            assertEquals("empty", answers.get(1).what);
            assertEquals("error 403 You are suspended.", answers.get(2).what);
            // An HTML page instead of JSON is reported with code 928 and this fixed message.
            assertEquals("error 928 They are trying to show you a HTML Site.", answers.get(3).what);
            // the page is shown to the user
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The truncated JSON fails to parse, giving code 0 and a message that ends with the
            // raw body that arrived.
            assertTrue(answers.get(4).what, answers.get(4).what.startsWith("error 0 ")
                    && answers.get(4).what.endsWith("Server Response: {\"success\":1,"));
            assertTrue(answers.get(4).exception instanceof JSONException);
        } finally {
            // Stops at once even after a failed assertion, which frees the port.
            server.stop(0);
        }
    }
}
