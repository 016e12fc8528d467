/*
 * Builds a page tree from markup and lays it out for a scrolling canvas. fetch() reads bytes
 * either from an http URL, by GET or POST and following 301 and 302 redirects, or from a jar
 * resource. parse() passes the page and a reader to HtmlParser, and the handler methods
 * startElement, characters and endElement build the tree by keeping current as the open element.
 * Relative links are resolved against baseUrl. After parsing, startLayout() positions the children
 * and starts one thread per image; paint, focusNext and focusPrevious then share scrollY,
 * contentHeight, lineHeight and the boxes list of focusable elements.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HtmlPage extends UiElement implements AdHandler {

	/**
	 * Class used by fetch() to look up jar resources; if the lookup fails, class loading stops
	 * with an Error.
	 */
	public final static Class selfClass;
	static {
		try {
			selfClass = Class.forName("HtmlPage");
		} catch (Exception e) {
			throw new Error(e.getMessage());
		}
	}

	/**
	 * loggedIn is set when a hovr tag with action loginsuccess is parsed; transId holds the html
	 * tag's trans_id attribute.
	 */
	public boolean loggedIn = false;
	public String transId;

	public Vector items = new Vector();
	/**
	 * startLayout() sets startX and contentHeight to the content's left and top; paint() compares
	 * contentHeight with height to decide on a scroll thumb.
	 */
	public int startX, contentHeight, margin;

	/**
	 * Both arguments are lowercased, so neither may be null.
	 */
	public final static boolean equalsIgnoreCase(String one, String two) {
		return one.toLowerCase().equals(two.toLowerCase());
	}

	/**
	 * Puts the words of message into one styled child, so an error can be shown as a page.
	 */
	public final static HtmlPage errorPage(String message) {
		HtmlPage page = new HtmlPage();
		StyledItem style = new StyledItem(page);
		LabelItem.appendWords(message, style);
		page.addChild(style);
		return page;
	}

	/**
	 * Reads in chunkSize pieces until end of stream and shows the running byte count on the gauge
	 * if one is given; a 600-byte body with 256-byte chunks takes at least three reads.
	 */
	private final static byte[] readAll(Gauge gauge, InputStream in, int chunkSize) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(chunkSize);

		byte[] b = new byte[chunkSize];
		int n;
		while ((n = in.read(b)) != -1) {
			baos.write(b, 0, n);
			if (gauge != null) {
				gauge.setLabel("Downloaded: " + baos.size());
			}
		}
		return baos.toByteArray();
	}

	public final static byte[] download(String url) throws IOException {
		return fetch(null, url, null);
	}

	/**
	 * A null postData sends a GET; anything else sends a POST with a form-encoded body.
	 */
	public final static byte[] fetch(Gauge gauge, String url, String postData) throws IOException {
		Connection connection = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			if (url == null) {
				throw new IOException("null url");
			} else if (url.startsWith("http://")) {
				if (gauge != null) {
					gauge.setLabel("Connecting");
				}
				HttpConnection conn = null;
				if (postData == null) {
					// The third argument asks for timeouts. If the URL opens a connection that is
					// not HTTP, the cast fails and the catch below turns that into an IOException.
					conn = (HttpConnection) (connection = Connector.open(url, Connector.READ, true));
				} else {
					conn = (HttpConnection) (connection = Connector.open(url, Connector.READ_WRITE, true));
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					out = conn.openDataOutputStream();
					// The body is written before getResponseCode(), which sends the request;
					// getBytes() uses the platform default encoding.
					out.write(postData.getBytes());
				}
				int rc;
				// On 301 or 302 the Location is fetched by a nested call with the same post data
				// and gauge; the finally block still closes this call's connection after that call
				// returns.
				if ((rc = conn.getResponseCode()) == HttpConnection.HTTP_MOVED_PERM || rc == HttpConnection.HTTP_MOVED_TEMP) {
					String location = conn.getHeaderField("Location");
					if (location == null) {
						throw new IOException("Location field missing in redirect");
					} else {
						return fetch(gauge, location, postData);
					}
				} else if (rc != HttpConnection.HTTP_OK && rc != 100) {
					throw new IOException(url + ": " + rc + ": " + conn.getResponseMessage());
				} else {
					byte[] data;
					if (gauge != null) {
						gauge.setLabel("Downloading");
					}
					in = conn.openInputStream();
					data = readAll(gauge, in, 256);
					return data;
				}
			} else {
				if (gauge != null) {
					gauge.setLabel("Connecting " + url);
				}
				in = selfClass.getResourceAsStream(url);
				if (in == null) {
					throw new IOException("Cannot download from web or jar file: " + url);
				} else {
					if (gauge != null) {
						gauge.setLabel("Reading " + url + ":" + in);
					}
					return readAll(gauge, in, 256);
				}
			}
		} catch (ClassCastException cce) {
			throw new IOException("Invalid http url: " + url);
		} finally {
			// Connection, input and output are closed in that order on every exit, including
			// returns and redirects, and close errors are ignored.
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ioe) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

/**
 * Downloads and parses in one call, using the URL as baseUrl.
 */
public final static HtmlPage load(String url)
 throws IOException, AppException {
  byte[] data = download(url);
  if (data == null) {
   throw new IOException("Failed to download " + url);
  } else {
   return parse(url, new ByteArrayInputStream(data));
  }
 }

 public final static HtmlPage parse(String url, InputStream in)
 throws IOException, AppException {
  HtmlPage html = new HtmlPage();
  html.baseUrl = url;
  try {
   // InputStreamReader uses the platform default encoding. IOExceptions pass through unchanged,
   // and any other parser failure is wrapped in an AppException.
   HtmlParser.parse(html, new InputStreamReader(in));
  } catch (IOException ioe) {
   throw ioe;
  } catch (Exception e) {
   throw new AppException(e);
  }
  return html;
 }

 /**
  * focused is the one highlighted element; boxes lists focusable elements in the order they were
  * added.
  */
 public UiElement focused;
 public Vector boxes = new Vector();

 /**
  * lineHeight is the scroll step for focus moves and the unit for thumb placement; it starts at
  * the default font height.
  */
 public int scrollY = 0, lineHeight =
  Font.getDefaultFont().getHeight();
 public String baseUrl;

 public HtmlPage() {
  super(null, 0);
 }

 /**
  * Null and duplicate boxes are ignored; the first box added gets focus at once.
  */
 public final void addBox(UiElement box) {
  if (box == null) {
   return;
  }

  if (boxes.contains(box)) {
   return;
  }

  boxes.addElement(box);

  if (boxes.size() == 1) {
   setFocus(box);
  }
 }

 public final int getLeft() {
  return x+margin;
 }

 /**
  * Element that receives new children while parsing; it starts as the page itself.
  */
 private UiElement current = this;

 public final int getTop() {
  return y+margin;
 }

 /**
  * Nine pixels plus one are kept at the right for the scroll track that paint() draws.
  */
 public final int getContentRight(){
  return x+width- margin -9 -1;
 }

 public final int getBottom() {
  return y+height-margin;
 }

 public boolean ready;

 /**
  * Layout starts at the content's top-left inside the margin. Focus then moves to the page itself,
  * which unhighlights the first box that addBox focused.
  */
 public final void startLayout(BrowserCanvas canvas) {
  startX = getLeft();
  contentHeight = getTop();
  super.layoutChildren(this);
  setFocus(this);
  ready = true;

  Vector imageItems =
   getDescendantsOfClass(ImageItem.selfClass);
  Thread loadThread = null;
  // Each image is given the thread started before it as loadThread, so the first image gets null
  // and each later one holds its predecessor's thread.
  for (int i = 0; i < imageItems.size(); ++i) {
   ImageItem image = (ImageItem) imageItems.elementAt(i);
   image.host = canvas;
   image.page = this;
   image.loadThread = loadThread;
   loadThread = new Thread(image);
   loadThread.start();
  }
 }

 public final void paint(Graphics g) {
  // Content is drawn shifted up by scrollY, then the shift is undone so the scroll track stays
  // fixed on screen.
  g.translate(0, -scrollY);

  paintWithBackground(g);
  g.setColor(255,255,255);
  g.setColor(0,0,0);
  super.paint(g);

  g.translate(0, scrollY);

  int trackX = x+width-9-1;
  int trackY = y;
  int trackW = 9;
  int trackH = height-1;

  g.setColor(160, 160, 160);

  g.drawRect(trackX, trackY, trackW, trackH);
  if (contentHeight > height) {
   int thumbW = 6;
   // The thumb is the view height scaled by the visible fraction in whole percent: height 200 and
   // contentHeight 500 give 40 percent and an 80-pixel thumb.
   int thumbH = (height*100/contentHeight)*height/100;

   int lineH = lineHeight, pageH = getBottom();
   // lineOffset is how far the thumb moves per scrolled line: with y and margin 0, height 200,
   // thumb 80, contentHeight 500 and lineHeight 20 there are 15 lines, so lineOffset is 8.
   int totalLineCount = (contentHeight-pageH)/lineH;

   int lineOffset = (height-thumbH)/(totalLineCount>0?totalLineCount:1);

   int thumbX = trackX+2, topLineOffset = 2;
   int thumbY;

   // Once scrolled, each line moves the thumb lineOffset plus 1, so scrollY 60 puts it 27 pixels
   // down, kept one pixel above the track's end; at scrollY 0 it sits 2 pixels below the top.
   if (scrollY > 0) {
    lineOffset++;
    thumbY = y+(scrollY/lineH)*lineOffset;
    if (thumbY > y+(height-thumbH)) {
     thumbY = y+(height-thumbH) - 1;
    }
   } else {
    thumbY = y+(scrollY/lineH)*lineOffset + topLineOffset;
   }

   g.fillRect(thumbX, thumbY, thumbW, thumbH);
  }
 }

 public final String resolveUrl(String relative) {
  if (relative == null) {
   return null;
  }

  if (relative.startsWith("http://")) {
   return relative;
  }

  if (relative.indexOf(':') >= 0) {
   return relative;
  }

  String rt = baseUrl;
  if (rt == null) {
   return relative;
  }

  if (relative.indexOf('/') == 0) {
   if (rt.startsWith("http://")) {
    String host = rt.substring(7);
    int slash = 0;
    if ((slash = host.indexOf('/')) != -1) {
     host = host.substring(0, slash);
    }
    return "http://" + host + relative;
   }
  } else {
   // The base's query is dropped first, so a ? inside it cannot be taken as part of the path.
   int q = rt.lastIndexOf('?');
   if (q != -1) {
    rt = rt.substring(0, q);
   }

   if (rt.startsWith("http://")) {
    int slash = rt.lastIndexOf('/');
    if (slash != -1) {
     // a base without a path keeps its host
     String stripped = slash > 6 ? rt.substring(0, slash) : rt;
     return stripped + "/" + relative;
    }
   }
  }
  return relative;
 }

 /**
  * Focus moves to the next box only if that box lies wholly inside the view, and then no scrolling
  * happens; otherwise the page scrolls down one line while scrollY is at most contentHeight minus
  * height, and null is returned. If focused is not in boxes, indexOf gives -1 and the first box is
  * tried.
  */
 public final UiElement focusNext() {
  UiElement next = null;
  int index = boxes.indexOf(focused);

  if (index < boxes.size()-1) {
   next = (UiElement) boxes.elementAt(index+1);
   if (next.y-scrollY >= y &&
        next.y+next.height-scrollY <= y+height) {
    setFocus(next);
    return next;
   }
  }

  if (scrollY <= contentHeight-height) {
   scrollY += lineHeight;
  }

  return null;
 }

 /**
  * Checks only that the previous box's top is in view, and scrolls up one line whenever scrollY is
  * positive, even after focus has moved.
  */
 public final UiElement focusPrevious() {
  UiElement prev = null;
  int index = boxes.indexOf(focused);

  if (index > 0) {
   prev = (UiElement) boxes.elementAt(index-1);
   if (prev.y-scrollY >= y &&
        prev.y-scrollY <= y+height) {
    setFocus(prev);
   } else {
    prev = null;
   }
  }

  if (scrollY > 0) {
   scrollY -= lineHeight;
  }

  return prev;
 }

 /**
  * A zero hint becomes 1, because paint() divides by lineHeight.
  */
 public final void setLineHeight(int hintLineHeight) {
  this.lineHeight = hintLineHeight;
  if (lineHeight == 0) {
   lineHeight = 1;
  }
 }

 /**
  * At most one element is highlighted at a time; null clears the highlight.
  */
 public final void setFocus(UiElement item) {
  if (focused != null) {
   focused.setHighlighted(false);
  }
  focused = item;
  if (focused != null) {
   focused.setHighlighted(true);
  }
 }

 /**
  * creaters stores value's bytes as record 1, adding the record if the store has none and
  * overwriting it otherwise; deleters drops the store; loginsuccess sets loggedIn. Store errors
  * are printed or ignored and do not stop parsing.
  */
 private final static void applyAction(HtmlPage html, String action,
					String recordstore,
					String value) {
  if (action == null) {
   return;
  }

  if (equalsIgnoreCase(action, "creaters")) {
   if (value == null) {
    return;
   }

   if (recordstore == null) {
    return;
   }

   RecordStore rs = null;
   try {
    rs = RecordStore.openRecordStore(recordstore, true);
    byte[] data = value.getBytes();
    // A next record ID of 1 means no record has been added to this store yet.
    if (rs.getNextRecordID() == 1) {
     rs.addRecord(data, 0, data.length);
    } else {
     rs.setRecord(1, data, 0, data.length);
    }
   } catch (RecordStoreException rse) {
    rse.printStackTrace();
   } catch (Exception e) {
    e.printStackTrace();
   } finally {
    if (rs != null) {
     try {
      rs.closeRecordStore();
     } catch(Exception x) {
     }
    }
   }
  } else if (equalsIgnoreCase(action, "deleters")) {
   if (recordstore == null) {
    return;
   }

   try {
    RecordStore.deleteRecordStore(recordstore);
   } catch (RecordStoreException rse) {
   }
  } else if (equalsIgnoreCase(action, "loginsuccess")) {
   html.loggedIn = true;
  }
 }

 /**
  * Each known tag creates one child. Unknown tags get a PropertyItem placeholder, as do input
  * types other than text, submit and hidden, so endElement has a node to pop. The html tag only
  * resets current to the page and adds no child.
  */
 public final void startElement(String name, Hashtable attrs)
 throws Exception {
  UiElement newChild = null;

  if (equalsIgnoreCase(name, "html")) {
   current = this;
   transId = (String) attrs.get("trans_id");
   return;
  } else if (equalsIgnoreCase(name, "body")) {
   String bgColor = (String) attrs.get("bgcolor");
   String fgColor = (String) attrs.get("text");
   StyledItem style = new StyledItem(current);
   style.backgroundColor = bgColor;
   style.foregroundColor = fgColor;
   newChild = style;
  } else if (equalsIgnoreCase(name, "br")) {
   newChild = new SeparatorItem(current);
  } else if (equalsIgnoreCase(name, "p")) {
   newChild = new StyleElement(current, 21);
  } else if (equalsIgnoreCase(name, "strong") ||
  equalsIgnoreCase(name, "b") ||
  equalsIgnoreCase(name, "em")) {
  // strong, b and em share one style element.
  newChild = new StyleElement(current, 13);
  }
  else if (equalsIgnoreCase(name, "i")) {
   newChild = new StyleElement(current, 55);
  } else if (equalsIgnoreCase(name, "u")) {
   newChild = new StyleElement(current, 54);
  } else if (equalsIgnoreCase(name, "font")) {
   StyleElement style = new StyleElement(current, 53);
   String colorAttr = (String) attrs.get("color");
   String sizeAttr = (String) attrs.get("size");
   String faceAttr = (String) attrs.get("face");
   style.colorText = colorAttr;
   style.fontSizeText = sizeAttr;
   style.fontFaceText = faceAttr;
   newChild = style;
  } else if (equalsIgnoreCase(name, "a")) {
   String url = (String) attrs.get("href");
   url = resolveUrl(url);
   String target = (String) attrs.get("target");
   LinkItem link = new LinkItem(current);
   link.setUrl(url);
   link.target = target;
      newChild = link;
  } else if (equalsIgnoreCase(name, "img")) {
   String src = (String) attrs.get("src");
   src = resolveUrl(src);
      newChild = new ImageItem(current, src);
  } else if (equalsIgnoreCase(name, "form")) {
   String formName = (String) attrs.get("name");
   String action = (String) attrs.get("action");
   String method = (String) attrs.get("method");
   String url = resolveUrl(action);

   newChild = new Tag(current, formName, url, method);
  } else if (equalsIgnoreCase(name, "input")) {
   String inputType = (String) attrs.get("type");
   String inputName = (String) attrs.get("name");
   String inputValue = (String) attrs.get("value");
   String inputSize = (String) attrs.get("size");

   // A missing type means a text field; its label comes from the value attribute and its maxLength
   // from size, kept as text.
   if (inputType == null || inputType.equals("text")) {
    TextFieldItem field = new TextFieldItem(current);
    field.name = inputName;
    field.label = inputValue;
    field.maxLength = inputSize;
    newChild = field;
   } else if (inputType.equals("submit")) {
    SubmitButtonItem button = new SubmitButtonItem(current);
    button.name = inputName;
    button.setLabel(inputValue);
    newChild = button;
   } else if (inputType.equals("hidden")) {
    Pair pair = new Pair(current);
    pair.key = inputName;
    pair.value = inputValue;
    newChild = pair;
   }
  } else if (equalsIgnoreCase(name, "select")) {
   String selectName = (String) attrs.get("name");
   newChild = new ComboBox(current, selectName);
  } else if (equalsIgnoreCase(name, "option")) {
   String optionValue = (String) attrs.get("value");
   TextItem option = new TextItem(current);
   option.label = optionValue;
   newChild = option;
  } else if (equalsIgnoreCase(name, "hovr")) {
   String action = (String) attrs.get("action");
   String recordstore = (String) attrs.get("recordstore");
   String value = (String) attrs.get("value");
   applyAction(this, action, recordstore, value);

   PropertyItem item = new PropertyItem(current, 56);
   item.putValue("action", action);
   item.putValue("recordstore", recordstore);
   item.putValue("value", value);
   newChild = item;
  }

  if (newChild == null) {
   newChild = new PropertyItem(current, -2);
  }

  // The new child becomes current, so later text and tags nest inside it until an end tag pops it.
  current.addChild(newChild);
  current = newChild;
 }

 /**
  * Each end tag pops one level without checking that the name matches, so start and end tags must
  * balance for the nesting to come out right. The end of body first adds a trailing separator
  * inside the body.
  */
 public final void endElement(String name) throws Exception {
  if (current != null) {
   if (equalsIgnoreCase(name, "body")) {
    current.addChild(new SeparatorItem(current));
   }
   current = current.parent;
  }
 }

 public final void endDocument() throws Exception {
 }

 public final void startDocument() throws Exception {
 }

 public final void characters(String text) throws Exception {
  // The text is split into words under whichever element is open now.
  LabelItem.appendWords(text, current);
 }
}
