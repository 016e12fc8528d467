/*
 * Parses portal markup and checks what BrowserCanvas relies on: page text, resolved links and form
 * actions, form fields in order, hovr actions that store the login, the parser's raw events, the
 * scroll thumb size and the error for a missing page. Each page is parsed against a base URL in a
 * subdirectory, so relative and root-relative links resolve differently.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The portal's page model, as BrowserCanvas reads it; fonts and record stores need the emulator. */
public class HtmlPageTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Phone.start("DemoMIDlet");
    }

    private static HtmlPage page(String html) throws Exception {
        return HtmlPage.parse("http://adserver.example/dir/page.asp?x=1", new ByteArrayInputStream(html.getBytes()));
    }

    @Test
    public void parseBuildsTheElementTreeAndRunsHovrActions() throws Exception {
        HtmlPage page = page("<html><body>Hello <b>there</b>"
            + "<a href=\"next.asp\">more</a>"
            + "<form action=\"/login.asp\" method=\"post\">"
            + "<input type=\"text\" name=\"user\" value=\"ann\" size=\"8\"/>"
            + "<input type=\"hidden\" name=\"gameid\" value=\"42\"/><input name=\"nick\" value=\"al\"/>"
            + "<select name=\"seat\"><option value=\"a\">First</option><option value=\"b\">Second</option></select>"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"/></form>"
            + "<hovr action=\"creaters\" recordstore=\"hovrauth\" value=\"7, abc\"/>"
            + "<hovr action=\"creaters\" recordstore=\"hovruser\" value=\"ann\"/>"
            + "<hovr action=\"loginsuccess\"/></body></html>");

        StringBuffer text = new StringBuffer();
        page.appendText(text);
        // Each text run is appended with a trailing space, including the option labels.
        assertEquals("Hello there more First Second ", text.toString());

        LinkItem link = (LinkItem) page.getDescendantsOfClass(LinkItem.selfClass).elementAt(0);
        // "next.asp" resolves against the page's directory, while "/login.asp" below resolves
        // against the host.
        assertEquals("http://adserver.example/dir/next.asp", link.url);
        assertEquals(0, link.linkType);

        Tag form = (Tag) page.getDescendantsOfClass(Tag.selfClass).elementAt(0);
        assertEquals("http://adserver.example/login.asp", form.action);
        assertEquals("post", form.method);
        Vector<?> values = form.getDescendantsOfClass(ValueItem.selfClass);
        // The five fields appear in document order; an input without a type becomes a text field
        // and the hidden one a Pair.
        assertEquals(5, values.size());
        TextFieldItem field = (TextFieldItem) values.elementAt(0);
        // These assertions join getValue and getLabel as name=value, and size="8" becomes the font
        // size.
        assertEquals("user=ann", field.getValue() + "=" + field.getLabel());
        assertEquals(8, field.getFontSize());
        Pair hidden = (Pair) values.elementAt(1);
        assertEquals("gameid=42", hidden.getValue() + "=" + hidden.getLabel());
        TextFieldItem untyped = (TextFieldItem) values.elementAt(2);
        assertEquals("nick=al", untyped.getValue() + "=" + untyped.getLabel());
        ComboBox select = (ComboBox) values.elementAt(3);
        // Selecting index 1 makes the combo box report the second option's value.
        select.selectedIndex = 1;
        assertEquals("seat=b", select.getValue() + "=" + select.getLabel());
        assertEquals("go=Send", ((SubmitButtonItem) values.elementAt(4)).getValue() + "=Send");

        // There is one PropertyItem per hovr element. The value "7, abc" splits into subId 7 and
        // hash abc, the second record store supplies the user name, and loginsuccess sets
        // loggedIn.
        assertEquals(3, page.getDescendantsOfClass(PropertyItem.selfClass).size());
        assertTrue(page.loggedIn);
        assertEquals("7", BrowserCanvas.loadSubId());
        assertEquals("abc", BrowserCanvas.loadHash());
        assertEquals("ann", Settings.getLoginInfo()[0]);
    }

    @Test
    public void parserReportsTagsAsWrittenAndSkipsDeclarationsCommentsAndBlankText() throws Exception {
        final StringBuffer events = new StringBuffer();
        AdHandler recorder = new AdHandler() {
            public void startDocument() {
                events.append("[");
            }

            public void endDocument() {
                events.append("]");
            }

            public void startElement(String name, Hashtable attrs) {
                // A TreeMap sorts the attributes, so the expected string does not depend on
                // Hashtable order, e.g. flag comes before trans_id.
                events.append("<").append(name).append(new java.util.TreeMap<Object, Object>(attrs)).append(">");
            }

            public void endElement(String name) {
                events.append("</").append(name).append(">");
            }

            public void characters(String ch) {
                events.append("'").append(ch).append("'");
            }
        };
        HtmlParser.parse(recorder, new StringReader("<?xml version=\"1.0\"?><!DOCTYPE x>\n"
            + "<Ads interval=2 note='a \"b\"'>\n  <!-- <Ad trans_id=\"0\"> -->\n"
            + "<Ad trans_id=\"5\" flag>x &amp; y<br/><img src=http://h/i.png /></Ad>\n</Ads>"));
        // The declaration, the DOCTYPE, the comment and the blank lines give no events, the entity
        // stays undecoded, and both self-closed tags give a start and an end.
        assertEquals("[<Ads{interval=2, note=a \"b\"}><Ad{flag=, trans_id=5}>'x &amp; y'<br{}></br>"
            + "<img{src=http://h/i.png}></img></Ad></Ads>]", events.toString());
    }

    @Test
    public void aTallPagesScrollThumbIsItsVisibleShareOfTheTrack() throws Exception {
        HtmlPage page = page("<html><body>" + "word ".repeat(100) + "</body></html>");
        page.width = 120;
        page.height = 200;
        page.startLayout(null);
        Image image = Image.createImage(120, 200);
        page.paint(image.getGraphics());
        // Column 113 runs through the scroll track; rows 1 to 198 leave out its top and bottom
        // border pixels.
        int[] column = new int[198]; // inside the track's border
        image.getRGB(column, 0, 1, 113, 1, 1, 198);
        int thumb = 0;
        for (int rgb : column) {
            thumb += (rgb & 0xffffff) == 0xa0a0a0 ? 1 : 0;
        }
        // The visible share is first truncated to a whole percent, then scaled to the 200-pixel
        // track; e.g. a contentHeight of 800 gives 25 percent and 50 thumb pixels.
        assertEquals(200 * 100 / page.contentHeight * 200 / 100, thumb);
    }

    @Test
    public void aMissingPageFailsWithItsName() throws Exception {
        try {
            HtmlPage.load("/missing.html");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("/missing.html"));
            return;
        }
        // Reached only when load returned without throwing an IOException.
        throw new AssertionError("no error for a missing page");
    }
}
