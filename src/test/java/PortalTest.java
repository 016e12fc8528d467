/*
 * Drives the Blackjack and Demo MIDlets through the Phone helper by key presses, commands and menu
 * picks, then checks the screens they show, the record stores they write and the requests the
 * portal servers log. Small helpers build on each other: focusNext moves focus one step, type
 * fills the focused text field, and signIn uses both to submit the sign-in form, first with an
 * empty name and then with a real one. Each test begins with Phone.start before it touches a
 * screen. Tests that redirect http.proxyPort put the old value back in a finally block, so later
 * tests still reach the servers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The suite from each MIDlet's start, against the stand-in servers. */
public class PortalTest {
    /**
     * JAD attributes in "key: value" form. With sub_id, hash and username present, the MIDlet
     * stores the account itself and skips the sign-in form.
     */
    private static final String[] ACCOUNT = {"sub_id: 1000", "hash: h", "username: bob"};

    /**
     * Presses and releases DOWN with 50 ms pauses around each, so one focus step is taken, not a
     * held-key repeat.
     */
    private static void focusNext() {
        Phone.press(Canvas.DOWN);
        Phone.pause(50);
        Phone.release(Canvas.DOWN);
        Phone.pause(50);
    }

    /**
     * FIRE on a focused text field opens a TextBox. The text is set there and "Done" brings the
     * browser back, so the next step sees the BrowserCanvas again.
     */
    private static void type(String text) {
        Phone.press(Canvas.FIRE);
        Phone.screen(TextBox.class).setString(text);
        Phone.fire("Done");
        Phone.screen(BrowserCanvas.class);
    }

    /**
     * Fails when no request has been logged yet, because size() - 1 is then -1.
     */
    private static String lastRequest() {
        return Phone.servers.requests.get(Phone.servers.requests.size() - 1);
    }

    /**
     * The empty name makes PortalServerStub answer "A name is needed." (the name is present but
     * blank after trim), and no user id may be stored at that point. The real name then gets the
     * page whose hovr tags write the account records.
     */
    private static void signIn(String name) throws Exception {
        Phone.start("XingBlackjackMIDlet");
        Phone.await("sign-in form", () -> Phone.pageText().contains("Choose a player name"));
        focusNext();
        type("");
        focusNext();
        Phone.press(Canvas.FIRE);
        Phone.await("name refused", () -> Phone.pageText().contains("A name is needed"));
        assertNull(BrowserCanvas.loadUserId());

        focusNext();
        type(name);
        focusNext();
        Phone.press(Canvas.FIRE);
        Phone.fire("Continue");
        Phone.startPage();
    }

    private static GameCanvas startGame() {
        return startGameFrom("Start Game");
    }

    /**
     * Phone.key takes a key code, so the game action is first mapped to this canvas's own code.
     */
    private static void keyOn(GameCanvas game, int gameAction) {
        Phone.key(game, game.getKeyCode(gameAction));
    }

    @Test
    public void signInStoresTheAccountThenStartGameOpensTheGame() throws Exception {
        signIn("alice");
        // The form posts its fields in page order, so the typed name comes right before the hidden
        // gameid.
        assertTrue(lastRequest().contains("username=alice&gameid=1420061016023839"));
        assertEquals("alice", BrowserCanvas.loadUserId());
        startGame();
        // The login info handed to the game must carry the stored sub id at index 1.
        assertEquals(BrowserCanvas.loadSubId(), Settings.getLoginInfo()[1]);
    }

    @Test
    public void anAccountInTheJadSkipsSignIn() throws Exception {
        Phone.start("XingBlackjackMIDlet", ACCOUNT);
        Phone.startPage();
        assertEquals("bob", BrowserCanvas.loadUserId());
        assertEquals("1000", BrowserCanvas.loadSubId());
        assertEquals("h", BrowserCanvas.loadHash());
    }

    @Test
    public void cachedAdsDownloadOnFirstStartShowNextTimeAndOnQuit() throws Exception {
        // The account is passed field by field because "AdCaching: true" has to go in the same
        // argument list.
        Phone.start("XingBlackjackMIDlet", "AdCaching: true", ACCOUNT[0], ACCOUNT[1], ACCOUNT[2]);
        Phone.startPage();
        startGame();
        Phone.await("ads cached", () -> {
            try {
                RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
                // Per the assertions in the failed-image test, record 1 grows with ads that have
                // no placement and record 2 with exit ads ("en"), one byte per ad. One of each
                // gives 2 here.
                int ads = toc.getRecord(1).length + toc.getRecord(2).length;
                toc.closeRecordStore();
                // downloadThread going back to null marks the end of the download, so the wait
                // covers both the TOC and the thread.
                return ads == 2 && AdLoader.downloadThread == null;
            } catch (Exception e) {
                return false;
            }
        });
        // version=1.8 makes PortalServerStub answer with an <Ads> list to cache, not with a single
        // page.
        assertTrue(Phone.requested("version=1.8&gameplacement=mx&subid=1000&gameid=1420061016023839"));

        // After the restart the cached primary ad ("Cached ad ...") has to show before the game,
        // without a new download.
        Phone.restart();
        Phone.startPage();
        Phone.fire("Start Game");
        Phone.command("Goto Game");
        assertTrue(Phone.pageText().startsWith("Cached ad"));
        GameCanvas game = startGameFrom("Goto Game");

        // Menu entry 5 quits. With an exit ad cached, "Thanks for playing" shows before the MIDlet
        // ends.
        Phone.menu(game, 5);
        Phone.command("Exit");
        assertTrue(Phone.pageText().startsWith("Thanks for playing"));
        Phone.fire("Exit");
        Phone.await("MIDlet ended", () -> Phone.ended());
    }

    @Test
    public void quitWithNoExitAdCachedEndsInTheLauncher() throws Exception {
        Phone.start("XingBlackjackMIDlet", ACCOUNT);
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // the ad server cannot be reached, so no ad is cached
        try {
            Phone.startPage();
            GameCanvas game = startGame();
            // The wait ends once the download has given up. With nothing cached, quitting has to
            // go straight to the launcher.
            Phone.await("failed ad download", () -> AdLoader.downloadThread == null);
            Phone.menu(game, 5);
            Phone.await("launcher", () -> Phone.ended());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void adsWithAFailedOrRepeatedImageAreAllCachedAndTheDownloadEnds() throws Exception {
        String img = "<img src=\"http://adserver.example/x.png\" data=\"AAAA\"/>";
        // Ad 1 has one image that cannot be fetched, and ads 2 and 3 share x.png, which appears
        // twice in ad 2. Only ad 3 has placement "en", so 2 primary ads and 1 exit ad are
        // expected.
        byte[] ads = ("<Ads interval=\"1\"><Ad trans_id=\"1\"><html><body>Lost"
            + "<img src=\"http://adserver.example/lost.gif\"/></body></html></Ad>"
            + "<Ad trans_id=\"2\"><html><body>Twice" + img + img + "</body></html></Ad>"
            + "<Ad trans_id=\"3\" placement=\"en\"><html><body>Again" + img + "</body></html></Ad></Ads>").getBytes();
        HttpServer adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adServer.createContext("/", exchange -> {
            // Only getad.asp gets 200. Every image path gets 404, so each image fetch fails while
            // the ad list itself arrives.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("getad.asp") ? 200 : 404, ads.length);
            exchange.getResponseBody().write(ads);
            exchange.close();
        });
        adServer.start();
        Phone.start("XingBlackjackMIDlet", "AdCaching: true", ACCOUNT[0], ACCOUNT[1], ACCOUNT[2]);
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(adServer.getAddress().getPort()));
        try {
            Phone.startPage();
            startGame();
            // The test only waits for the thread to die here. The assertion after the finally
            // block also requires the field to be cleared.
            Phone.await("download ended", () -> {
                Thread download = AdLoader.downloadThread;
                return download == null || !download.isAlive();
            });
        } finally {
            System.setProperty("http.proxyPort", port);
            adServer.stop(0);
        }
        assertNull(AdLoader.downloadThread);
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        assertEquals(2, toc.getRecord(1).length);
        assertEquals(1, toc.getRecord(2).length);
        toc.closeRecordStore();
        // One AdCache store per ad, so 3 for the three ads. The pattern allows an optional minus
        // sign before the digits.
        assertEquals(3, java.util.Arrays.stream(RecordStore.listRecordStores()).filter(n -> n.matches("AdCache-?\\d+")).count());
    }

    private static GameCanvas startGameFrom(String command) {
        Phone.fire(command);
        return Phone.screen(GameCanvas.class);
    }

    @Test
    public void withoutAdCachingTheServedAdPageShows() throws Exception {
        Phone.start("XingBlackjackMIDlet", "AdCaching: false", ACCOUNT[0], ACCOUNT[1], ACCOUNT[2]);
        Phone.startPage();
        Phone.fire("Start Game");
        Phone.await("served ad", () -> Phone.pageText().startsWith("Sponsored message"));
        // Without caching, version=1.0 is sent, and PortalServerStub answers with one "Sponsored
        // message" page to show at once.
        assertTrue(Phone.requested("version=1.0&subid=1000&gameid=1420061016023839"));
        startGameFrom("Goto Game");
    }

    @Test
    public void fireFollowsLinksAndFormsPostTheirFields() throws Exception {
        Phone.start("XingBlackjackMIDlet", ACCOUNT);
        Phone.startPage();
        // The first focusable item on the start page is a link to phonelogin.asp, so FIRE follows
        // it with a GET.
        focusNext();
        Phone.press(Canvas.FIRE);
        Phone.await("linked page", () -> Phone.pageText().contains("Choose a player name"));
        assertTrue(lastRequest().startsWith("GET http://adserver.example/phonelogin.asp"));

        String html = "<html><body><form action=\"phonelogin.asp\" method=\"post\">"
            + "<input type=\"text\" name=\"username\"/><select name=\"seat\"><option value=\"1\">One</option>"
            + "<option value=\"2\">Two</option></select><input type=\"hidden\" name=\"gameid\" value=\"7\"/>"
            + "<input type=\"submit\" value=\"Go\"/></form></body></html>";
        BrowserCanvas canvas = Phone.screen(BrowserCanvas.class);
        // The parsed page replaces the current one directly, with no server round trip.
        canvas.setPage(HtmlPage.parse("http://adserver.example/form.asp", new ByteArrayInputStream(html.getBytes())));
        focusNext();
        // "é" is sent as UTF-8 and percent-encoded as %c3%a9 in lower case. The select picks index
        // 1, whose value is "2".
        type("chloé");
        focusNext();
        Phone.press(Canvas.FIRE);
        Phone.screen(List.class).setSelectedIndex(1, true);
        Phone.fire("Done");
        Phone.screen(BrowserCanvas.class);
        focusNext();
        Phone.press(Canvas.FIRE);
        // Each field is followed by "&", the last one too. The submit input has no name, so it
        // adds nothing.
        Phone.await("form posted", () -> lastRequest().endsWith("username=chlo%c3%a9&seat=2&gameid=7&"));
    }

    @Test
    public void eachQuickTapOfDownScrollsALongPageOneLine() throws Exception {
        Phone.start("XingBlackjackMIDlet", ACCOUNT);
        Phone.startPage();
        HtmlPage page = HtmlPage.parse("http://adserver.example/long.asp",
            new ByteArrayInputStream(("<html><body>" + "word ".repeat(300) + "</body></html>").getBytes()));
        Phone.screen(BrowserCanvas.class).setPage(page);
        // Each press and release pair is expected to scroll exactly one line, even when the
        // release comes before the scroll thread starts.
        for (int i = 0; i < 10; i++) { // a release may come before the press's scroll thread runs
            Phone.press(Canvas.DOWN);
            Phone.release(Canvas.DOWN);
            Phone.pause(50);
        }
        // Gives the last scroll thread time to finish before the 10 line heights are compared.
        Phone.pause(300);
        assertEquals(10 * page.lineHeight, page.scrollY);
    }

    @Test
    public void uploadedScoresListHighestFirstAndARefusedUploadShowsTheServersText() throws Exception {
        signIn("dave");
        GameCanvas game = startGame();
        // Menu entry 4, choice 0, uploads the current bank. At the start it is 1000.
        Phone.menu(game, 4);
        Phone.choose(0);
        Phone.await("upload", () -> lastRequest().endsWith("&score=1000"));
        Phone.screen(GameCanvas.class);
        for (int i = 0; i < 4; i++) {
            keyOn(game, Canvas.UP);
        }
        // FIRE is repeated until the bank leaves 1000, so the second upload sends the new value,
        // which the test expects to be 900.
        do {
            keyOn(game, Canvas.FIRE);
        } while (game.bank == 1000);
        Phone.menu(game, 4);
        Phone.choose(0);
        Phone.await("upload", () -> lastRequest().endsWith("&score=900"));
        Phone.screen(GameCanvas.class);
        keyOn(game, Canvas.UP);
        keyOn(game, Canvas.UP);
        keyOn(game, Canvas.FIRE);
        // The scores view is read from GameCanvas's "scores" field by reflection once it exists.
        // Its list fills in after the server answers.
        Object scores = Phone.await("scores", () -> Phone.field(game, "scores"));
        Vector<?> listed = (Vector<?>) Phone.field(scores, "scores");
        Phone.await("scores listed", () -> listed.size() == 2);
        // topScores in PortalServerStub sorts highest first, so 1000 comes before 900.
        assertEquals("[1000, 900]", listed.toString());
        assertEquals("[dave, dave]", Phone.field(scores, "names").toString());

        // PortalServerStub hands out sub ids from 1000 upward, so 999 has no name, and
        // submitScore's refusal text has to end up in the Alert.
        Phone.start("XingBlackjackMIDlet", "sub_id: 999", "hash: h", "username: eve");
        Phone.startPage();
        GameCanvas refused = startGame();
        Phone.menu(refused, 4);
        Phone.choose(0);
        Alert alert = Phone.screen(Alert.class);
        assertTrue(alert.getString().endsWith("Unknown player, please sign in again."));
    }

    @Test
    public void demoStartGameLeadsToItsTestForm() throws Exception {
        Phone.start("Demo", ACCOUNT);
        Phone.startPage();
        Phone.fire("Start Game");
        // In the Demo MIDlet, "Start Game" leads to a Form titled "Test" and not to a game canvas.
        assertEquals("Test", Phone.screen(Form.class).getTitle());
    }
}
