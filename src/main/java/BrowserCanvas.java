/*
 * A MIDP canvas that shows parsed HTML pages and lets the user move focus between links and form
 * items, edit fields, submit forms, call numbers and hand links to the phone browser. Pages come
 * from HtmlPage.load, HtmlPage.parse or AdLoader, or are fetched on threads built around
 * PageLoader, and every page passes through setPage. setPage lays the page out to the canvas
 * geometry and picks the soft-key commands. Account data lives in two record stores: saveAccount
 * writes them from JAD properties, and the static load methods read them back. The startGame,
 * fetchAd and commandAction methods use that data to decide between login, start and ad requests,
 * and they notify the Lifecycle host.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BrowserCanvas extends Canvas implements CommandListener, Runnable {

	private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	private final Command doneCommand = new Command("Done", Command.OK, 1);

	/**
	 * Returns the whole first record of the "hovruser" store as a string, or null if the store is
	 * missing or unreadable. The store is opened without creation, so before saveAccount has run
	 * this ends in the swallowed exception and returns null.
	 */
	public static final String loadUserId() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("hovruser", false);
			if (recordStore != null) {
				byte[] data = recordStore.getRecord(1);
				return new String(data);
			}
		} catch (RecordStoreException ex) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Reads record 1 of "hovrauth", written by saveAccount as "subId, hash", and returns the text
	 * before the first comma. It returns null when there is no comma or the store cannot be read.
	 */
	public static final String loadSubId() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("hovrauth", false);
			if (recordStore != null) {
				byte[] data = recordStore.getRecord(1);
				String idhash = new String(data);
				int commaIdx = idhash.indexOf(',');
				if (commaIdx < 0)
					return null;
				String mysubId = idhash.substring(0, commaIdx);
				return mysubId;
			}
		} catch (RecordStoreException ex) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Skips two characters past the comma to drop the ", " separator saveAccount writes. For
	 * example "123, abcd" yields "abcd".
	 */
	public static final String loadHash() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("hovrauth", false);
			if (recordStore != null) {
				byte[] data = recordStore.getRecord(1);
				String idhash = new String(data);
				int commaIdx = idhash.indexOf(',');
				if (commaIdx < 0)
					return null;
				String hash = idhash.substring(commaIdx + 2, idhash.length());
				return hash;
			}
		} catch (RecordStoreException ex) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of s and keeps only letters, digits and "-._~" literal. Hex
	 * digits come out lower case: a space becomes "%20", a newline "%0a", and "é" (bytes C3 A9)
	 * becomes "%c3%a9". Null input returns null.
	 */
	static final String urlEncode(String s) {
		if (s == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer(s.length() + 4);
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException();
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns negative Java bytes into 0–255, so multi-byte characters
			// encode as two hex digits per byte.
			char c = (char) (bytes[i] & 0xff);
			if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
					|| ((c >= '0') && (c <= '9')) || (c == '-') || (c == '.')
					|| (c == '_') || (c == '~')) {
				sb.append(c);
			} else {
				int ci = (int) c;
				String ds = Integer.toHexString(ci);
				sb.append('%');
				// Integer.toHexString gives a single digit below 16, so a leading zero is padded
				// to keep every escape three characters long.
				if (ci < 0x10) {
					sb.append('0');
				}
				sb.append(ds);
			}
		}
		return sb.toString();
	}
	public final MIDlet midlet;
	private Image backgroundImage;
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	/**
	 * ARGB black. It is used only when drawBorder is true, which nothing here sets.
	 */
	private int borderColor = 0xFF000000;
	private boolean drawBorder = false;
	private CommandListener commandListener;
	private final Command callCommand;
	private final Command browseCommand;
	private final Command selectCommand;
	private final Command sendCommand;
	private final Command startGameCommand;
	private final Command continueCommand;
	private final Command gotoGameCommand;
	private final Command exitCommand;
	private HtmlPage page;
	private String deviceInfo;
	/**
	 * The text field or combo box whose TextBox or List editor is showing. The Done and Cancel
	 * handling in commandAction reads it and clears it.
	 */
	private UiElement pendingItem = null;
	/**
	 * Line height passed to each page's layout, taken once from the default font.
	 */
	private int fontHeight = Font.getDefaultFont().getHeight();
	/**
	 * The scroll thread most recently started by a key press. run keeps stepping only while it is
	 * still this thread, and keyReleased clears it to stop scrolling.
	 */
	private volatile Thread thread;
	private boolean scrollingDown = false;
	private volatile boolean running = false;
	private String loginUrl = "http://adserver.example/phonelogin.asp";
	public String gameId;
	public Lifecycle host;
	private String subId;

	public BrowserCanvas(MIDlet midlet) {
		this(midlet, null);
	}

	/**
	 * Stores the JAD account first, then builds the command set and loads the start page, which is
	 * "/home.html" when none is given. A load failure is only printed, and the error page set by
	 * loadUrl stays on screen.
	 */
	private BrowserCanvas(MIDlet midlet, String startUrl) {
		if (midlet == null) {
			throw new IllegalArgumentException();
		}
		saveAccount(midlet);
		this.midlet = midlet;
		this.offsetX = 0;
		this.offsetY = 0;
		this.width = getWidth();
		this.height = getHeight();
		super.setCommandListener(this);
		// The browse-type and exit-type command kinds can be overridden by numeric JAD properties.
		// A missing or unparsable value keeps the default kind.
		int browseCmdType = Command.ITEM;
		String browseCmdTypeStr = midlet.getAppProperty("HovrBrowserCommandType");
		if (browseCmdTypeStr != null) {
			try {
				browseCmdType = Integer.parseInt(browseCmdTypeStr);
			} catch (NumberFormatException nfe) {
			}
		}
		this.browseCommand = new Command("Browse", browseCmdType, 1);
		this.callCommand = new Command("Call", browseCmdType, 1);
		this.selectCommand = new Command("Select", browseCmdType, 1);
		this.sendCommand = new Command("Send", browseCmdType, 1);

		int exitCmdType = Command.EXIT;
		String exitCmdTypeStr = midlet.getAppProperty("HovrBrowserExitCommandType");
		if (exitCmdTypeStr != null) {
			try {
				exitCmdType = Integer.parseInt(exitCmdTypeStr);
			} catch (NumberFormatException nfe) {
			}
		}
		this.continueCommand = new Command("Continue", exitCmdType, 1);
		this.startGameCommand = new Command("Start Game", exitCmdType, 1);
		this.gotoGameCommand = new Command("Goto Game", exitCmdType, 1);
		this.exitCommand = new Command("Exit", exitCmdType, 1);
		this.gameId = midlet.getAppProperty("gameid");
		this.deviceInfo = midlet.getAppProperty("deviceinfo");
		if (startUrl == null) {
			startUrl = "/home.html";
		}
		try {
			loadUrl(startUrl);
			repaintNow();
		} catch (AppException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies sub_id, hash and username from the JAD into the record stores, but only when all
	 * three are present.
	 */
	private static void saveAccount(MIDlet midlet) {
		String subId = midlet.getAppProperty("sub_id");
		String hash = midlet.getAppProperty("hash");
		String username = midlet.getAppProperty("username");

		if (subId != null && hash != null && username != null) {
			System.out.println("Reading account from jad");
			RecordStore authRecStore = null;
			RecordStore userRecStore = null;
			boolean unexpectedError = false;
			try {
				authRecStore = RecordStore.openRecordStore("hovrauth", true);
				int records = authRecStore.getNextRecordID();
				// A next record ID of 1 means the auth store is empty. So the JAD account is
				// written only into a fresh store, and an existing stored account is never
				// replaced from here.
				if (records == 1) {
					String idhash = subId + ", " + hash;
					byte[] data = idhash.getBytes();
					authRecStore.addRecord(data, 0, data.length);

					byte[] usernamerec = username.getBytes();
					userRecStore = RecordStore.openRecordStore("hovruser", true);
					if (userRecStore.getNextRecordID() == 1) { // No record in store, first time
						userRecStore.addRecord(usernamerec, 0, usernamerec.length);
					} else { // Replace existing record
						userRecStore.setRecord(1, usernamerec, 0, usernamerec.length);
					}
				}
			} catch (RecordStoreException ex) {
				unexpectedError = true;
			} finally {
				if (authRecStore != null) {
					try {
						authRecStore.closeRecordStore();
					} catch (RecordStoreException ex) {
						ex.printStackTrace();
					}
				}
				if (userRecStore != null) {
					try {
						userRecStore.closeRecordStore();
					} catch (RecordStoreException ex) {
						ex.printStackTrace();
					}
				}
				// After any record store error both stores are deleted, so the auth store and the
				// user store are not left out of step with each other.
				if (unexpectedError) {
					try {
						RecordStore.deleteRecordStore("hovrauth");
						RecordStore.deleteRecordStore("hovruser");
					} catch (RecordStoreException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * On failure this still sets an error page built from the exception message, then rethrows the
	 * failure wrapped in AppException so the caller knows the load failed.
	 */
	private void loadUrl(String url) throws AppException {
		HtmlPage htmlPage;
		try {
			htmlPage = HtmlPage.load(url);
			setPage(htmlPage);
		} catch (Exception e) {
			e.printStackTrace();
			HtmlPage errPage = HtmlPage.errorPage(e.getMessage());
			setPage(errPage);
			throw new AppException(e);
		}
	}

	/**
	 * Parses an already opened stream as the page for url, with the same error-page-then-rethrow
	 * handling as loadUrl.
	 */
	public final void loadStream(String url, InputStream in) throws AppException {
		HtmlPage htmlPage;
		try {
			htmlPage = HtmlPage.parse(url, in);
			setPage(htmlPage);
		} catch (Exception e) {
			e.printStackTrace();
			HtmlPage errPage = HtmlPage.errorPage(e.getMessage());
			setPage(errPage);
			throw new AppException(e);
		}
	}

	/**
	 * Dials only when the focused element is a LinkItem, passing its url to platformRequest. The
	 * call is recorded under "call_id" with the page's transId. A true result means the platform
	 * needs the MIDlet to exit first, so it is destroyed.
	 */
	private final void callPhone() {
		UiElement item = page.focused;

		if (!(item instanceof LinkItem)) {
			return;
		}
		LinkItem link = (LinkItem) item;
		try {
			boolean success = midlet.platformRequest(link.url);
			AdLoader.appendTocEntry("call_id", page.transId);
			if (success) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			String address = link.getAddress();
			String msg = "Call failed, please try again later.\n\n" + address;
			Alert alert = new Alert("Call Failed", msg, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display display = Display.getDisplay(midlet);
			display.setCurrent(alert, this);
		}
	}

	/**
	 * Handles the canvas's own item commands (call, browse, select, send, done, cancel) separately
	 * from the flow commands. Unknown commands are forwarded to the listener set through
	 * setCommandListener, because the superclass listener is always this object.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (isOwnCommand(c)) {
			if (c == callCommand) {
				callPhone();
			} else if (c == doneCommand) {
				// Done copies the editor result back only when the pending item and the editor
				// types match, either text field with TextBox or combo with List. pendingItem is
				// cleared in every case.
				if (this.pendingItem != null) {
					if ((this.pendingItem instanceof TextFieldItem) && (d instanceof TextBox)) {
						TextFieldItem textField = (TextFieldItem) this.pendingItem;
						TextBox textBox = (TextBox) d;
						textField.label = textBox.getString();
						showDisplayable(this);
					} else if ((this.pendingItem instanceof ComboBox) && (d instanceof List)) {
						ComboBox combo = (ComboBox) this.pendingItem;
						List selectbox = (List) d;
						combo.selectedIndex = selectbox.getSelectedIndex();
						showDisplayable(this);
					}
				}
				pendingItem = null;
			} else if (c == cancelCommand) {
				showDisplayable(this);
				pendingItem = null;
			} else {
				openItem();
			}
		} else {
			if (c == continueCommand) {
				// Continue starts the login or start-page request on a new thread and returns
				// early, so no repaint happens here.
				startGame().start();
				return;
			} else if (c == startGameCommand) {
				// Start Game shows a cached ad when caching is on. If no ad is cached it hands
				// control straight to the host. Otherwise it posts version, subid, gameid and
				// deviceinfo to the ad server and offers Goto Game.
				if (isAdCachingEnabled()) {
					HtmlPage adPage = AdLoader.loadAd(this, true);
					if (adPage == null) {
						if (this.host != null) {
							this.host.onShow();
						}
					} else {
						setPage(adPage);
						removeExitCommands();
						addCommand(gotoGameCommand);
					}
				} else { // Ad caching disabled, fetch from server
					System.out.println("AdCaching Disabled");
					String deviceinfo = getDeviceInfo();
					StringBuffer postStr = new StringBuffer(100);
					postStr.append("version=" + 1.0);
					subId = loadSubId();
					if (subId != null) {
						postStr.append("&subid=" + subId);
					}
					if (gameId != null) {
						postStr.append("&gameid=" + gameId);
					}
					if (deviceinfo != null) {
						postStr.append("&deviceinfo=" + deviceinfo);
					}
					removeExitCommands();
					addCommand(gotoGameCommand);
					String url = "http://adserver.example/getad.asp";
					Thread thread = createRequestThread(url, postStr.toString());
					thread.start();
				}
			} else if (c == gotoGameCommand) {
				if (this.host != null) {
					this.host.onShow();
				}
			} else if (c == exitCommand) {
				if (this.host != null) {
					this.host.onHide();
				}
				// The MIDlet has ended: its display services no more repaints.
				return;
			} else {
				if (this.commandListener != null) {
					this.commandListener.commandAction(c, d);
				}
			}
		}
		repaintNow();
	}

	/**
	 * A request with no post data, which PageLoader is handed as null.
	 */
	private Thread startRequest(String url) {
		return createRequestThread(url, null);
	}

	private final Thread createRequestThread(String url, String postData) {
		return new Thread(new PageLoader(this, url, postData));
	}

	/**
	 * Shows an ad. With caching on the work happens right away: a cached ad is displayed with an
	 * Exit command, or the host is told to hide when there is none. The returned Thread wraps an
	 * AppException, so the caller gets a Thread in both branches. With caching off it only
	 * prepares commands and returns an unstarted request thread for the caller to start.
	 */
	public final Thread fetchAd() {
		if (isAdCachingEnabled()) { // Use the cached ad
			HtmlPage adPage = AdLoader.loadAd(this, false);
			if (adPage != null) {
				setPage(adPage);
				removeExitCommands();
				addCommand(exitCommand);
				Display display = Display.getDisplay(midlet);
				display.setCurrent(this);
				repaintNow();
			} else {
				if (host != null) {
					host.onHide();
				}
			}
			return new Thread(new AppException(""));
		} else { // Fetch from server
			System.out.println("AdCaching Disabled");
			String deviceinfo = getDeviceInfo();
			StringBuffer postStr = new StringBuffer(100);
			postStr.append("version=" + 1.0);
			subId = loadSubId();
			if (subId != null) {
				postStr.append("&subid=" + subId);
			}
			if (gameId != null) {
				postStr.append("&gameid=" + gameId);
			}
			if (deviceinfo != null) {
				postStr.append("&deviceinfo=" + deviceinfo);
			}
			removeExitCommands();
			addCommand(exitCommand);
			String url = "http://adserver.example/getad.asp";
			return createRequestThread(url, postStr.toString());
		}

	}

	/**
	 * With no stored sub ID it returns a thread that posts the gameid to the login URL and leaves
	 * the commands unchanged. Otherwise it sets Start Game as the only exit-type command and
	 * returns an unstarted thread for "/start.html".
	 */
	public final Thread startGame() {
		subId = BrowserCanvas.loadSubId();
		if (subId == null) {
			String postdata = "gameid=" + gameId;
			Thread thread = createRequestThread(loginUrl, postdata);
			return thread;
		}
		removeExitCommands();
		addCommand(startGameCommand);
		Thread thread = startRequest("/start.html");
		return thread;
	}

	/**
	 * Each key press starts a new thread. Replacing the thread field makes any earlier scroll loop
	 * stop after its current step.
	 */
	private void startScrollingDown() {
		this.scrollingDown = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Acts on the focused element. Text fields and combo boxes open a modal editor whose result
	 * commandAction writes back. Plain links load in place or in the phone browser. Submit buttons
	 * send their enclosing form.
	 */
	private void openItem() {
		HtmlPage localPage = page;
		if (localPage == null) {
			return;
		}
		UiElement focus = localPage.focused;
		if (focus == null) {
			return;
		}
		if (focus instanceof TextFieldItem) {
			TextFieldItem textFieldItem = (TextFieldItem) focus;
			this.pendingItem = textFieldItem;

			// The TextBox starts with the field's current label as its text and limits input to 50
			// characters.
			TextBox textBox = new TextBox(textFieldItem.name, textFieldItem.label, 50, TextField.ANY);
			textBox.addCommand(doneCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(this);
			this.showDisplayable(textBox);
		} else if (focus instanceof ComboBox) {
			ComboBox combo = (ComboBox) focus;
			this.pendingItem = combo;
			List selectbox = new List(combo.title, List.IMPLICIT);
			selectbox.addCommand(doneCommand);
			selectbox.addCommand(cancelCommand);
			Vector options = combo.children;
			if (options != null) {
				int nrOfChildren = options.size();
				for (int i = 0; i < nrOfChildren; ++i) {
					UiElement child = (UiElement) options.elementAt(i);
					if (child instanceof TextItem) {
						TextItem option = (TextItem) child;
						Vector optionChildren;
						String optionText = null;
						// Each TextItem option shows its flattened child text, or a single space
						// when it has no children. Non-TextItem children add no row.
						if (((optionChildren = option.children) != null) && (optionChildren.size() > 0)) {
							StringBuffer optBuf = new StringBuffer();
							option.appendText(optBuf);
							optionText = optBuf.toString();
							selectbox.append(optionText, null);
						} else {
							selectbox.append(" ", null);
						}
					}
				}
			}
			// Preselects the combo's current index. The List requires that index to be within the
			// rows just appended.
			selectbox.setSelectedIndex(combo.selectedIndex, true);
			selectbox.setCommandListener(this);
			this.showDisplayable(selectbox);
		} else if (focus instanceof LinkItem) {
			LinkItem link = (LinkItem) focus;
			// Only link type 0 is opened here. Phone links go through the Call command instead.
			if (link.linkType == 0) { // plain web link
				String resolvedUrl = link.url;
				if (this.page != null) {
					resolvedUrl = this.page.resolveUrl(resolvedUrl);
				}
				final String target = link.target;
				// target="_blank", compared case-insensitively, sends the resolved URL to the
				// phone browser. Any other target loads the page in this canvas on a background
				// thread.
				if ((target != null) && HtmlPage.equalsIgnoreCase(target, "_blank")) {
					openBrowser(resolvedUrl);
				} else {
					removeCallCommands();
					Thread thread = startRequest(resolvedUrl);
					thread.start();
				}
			}
		} else if (focus instanceof SubmitButtonItem) {
			SubmitButtonItem submitButton = (SubmitButtonItem) focus;
			// The form is the nearest ancestor of class Tag. Submit errors are dropped, so the
			// canvas stays on the current page.
			Tag parent = (Tag) submitButton.getParentOfClass(Tag.selfClass);
			try {
				this.submitForm(parent);
			} catch (AppException e) {
			}
		}
	}

	private void startScrollingUp() {
		this.scrollingDown = false;
		this.thread = new Thread(this);
		this.thread.start();
	}

	private final boolean isOwnCommand(Command c) {
		if ((c == callCommand) || (c == browseCommand) || (c == selectCommand) || (c == sendCommand) || (c == doneCommand) || (c == cancelCommand)) {
			return true;
		}
		return false;
	}

	/**
	 * UP and DOWN start a scroll thread and FIRE opens the focused item. Other game actions only
	 * cause a repaint.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		switch (gameAction) {
		case Canvas.UP:
			this.startScrollingUp();
			break;
		case Canvas.DOWN:
			this.startScrollingDown();
			break;
		case Canvas.FIRE:
			openItem();
			break;
		}
		repaintNow();
	}

	/**
	 * Clearing both the thread and the running flag ends the scroll loop at its next check.
	 */
	public final void keyReleased(int keyCode) {
		if (this.thread != null) {
			this.thread = null;
			this.running = false;
		}
	}

	/**
	 * Hands url to the platform browser and records "browse_id" with the page's transId. Like
	 * callPhone, it destroys the MIDlet when the platform reports that it must exit.
	 */
	private final void openBrowser(final String url) {
		if (url == null) {
			return;
		}
		try {
			boolean success = midlet.platformRequest(url);
			AdLoader.appendTocEntry("browse_id", page.transId);
			if (success) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			String msg = "The page failed to open in your phone browser.\n\n" + url;
			Alert alert = new Alert("Browser Failed", msg, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display display = Display.getDisplay(midlet);
			display.setCurrent(alert, this);
		}
	}

	/**
	 * Draws the optional background, then clips to the page area and clears it to white before the
	 * page paints. A page that is not ready is laid out here with the same geometry setPage uses.
	 */
	public final void paint(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(offsetX, offsetY, width, height);
		g.setColor(0xffffff);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

		g.setColor(0x000000);

		HtmlPage currentPage = this.page;
		if (currentPage == null) {
			return;
		}
		if (!currentPage.ready) {
			currentPage.margin = 5;
			currentPage.x = this.offsetX;
			currentPage.y = this.offsetY;
			currentPage.width = this.width;
			currentPage.height = this.height;
			currentPage.setLineHeight(this.fontHeight);
			currentPage.startLayout(this);
		}

		// Page painting errors are printed, not thrown, so the border and the font reset still
		// run.
		try {
			currentPage.paint(g);
		} catch (Exception e) {
			e.printStackTrace();
		}

		g.setFont(Font.getDefaultFont());

		if (this.drawBorder) {
			g.setColor(this.borderColor);
			g.drawRect(this.offsetX, this.offsetY, this.width - 1, this.height - 1);
		}
	}

	private final void removeCallCommands() {
		removeCommand(callCommand);
		removeCommand(browseCommand);
		removeCommand(selectCommand);
		removeCommand(sendCommand);
	}

	private final void removeExitCommands() {
		removeCommand(continueCommand);
		removeCommand(startGameCommand);
		removeCommand(gotoGameCommand);
		removeCommand(exitCommand);
	}

	/**
	 * serviceRepaints blocks until the pending paint finishes, so the screen matches the state
	 * before the caller continues.
	 */
	private final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public final void run() {
		UiElement item;
		this.running = true;
		try {
			// One step per press, then more only while the key is held and no newer press has
			// started another thread; a release may come before this thread runs.
			do {
				item = null;
				if (this.scrollingDown) {
					item = this.page.focusNext();
				} else {
					item = this.page.focusPrevious();
				}
				if (item != null) {
					updateCommands(item);
				}
				repaintNow();

				Thread.sleep(100);
			} while (this.running && this.thread == Thread.currentThread());
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the four item commands and adds at most one matching the newly focused element: Call
	 * for phone links (type 2), Browse for other links, Send for submit buttons, and Select for
	 * text fields and select boxes. Other kinds leave no item command.
	 */
	private final void updateCommands(UiElement item) {
		this.removeCallCommands();
		if (item != null) {
			Command c = null;
			switch (item.kind) {
			case 28: { // link
				LinkItem link = (LinkItem) item;
				switch (link.linkType) {
				case 2: // phone link
					c = this.callCommand;
					break;
				default:
					c = this.browseCommand;
				}
			}
				break;
			case 36: // form input
				if (item instanceof SubmitButtonItem) {
					c = this.sendCommand;
				} else {
					if (item instanceof TextFieldItem) {
						c = this.selectCommand;
					} else {
						return;
					}
				}
				break;
			case 39: // select box
				c = this.selectCommand;
				break;
			default:
				return;
			}
			this.addCommand(c);
		}
	}

	/**
	 * Overridden so that outside listeners get only the commands this canvas does not handle. The
	 * canvas stays the real listener, which the constructor registers through super.
	 */
	public final void setCommandListener(CommandListener cl) {
		this.commandListener = cl;
	}

	private void showDisplayable(Displayable d) {
		Display display = Display.getDisplay(this.midlet);
		display.setCurrent(d);
	}

	/**
	 * Ignores null. Otherwise it makes the page current, lays it out to the canvas bounds with a
	 * 5-pixel margin, and sets the item command for its initial focus.
	 */
	public final void setPage(HtmlPage page) {
		if (page == null) {
			return;
		}
		this.page = page;
		this.page.margin = 5;
		this.page.x = this.offsetX;
		this.page.y = this.offsetY;
		this.page.width = this.width;
		this.page.height = this.height;
		this.page.setLineHeight(this.fontHeight);
		this.page.startLayout(this);
		updateCommands(page.focused);
		// Continue is offered when the page reports a login, or when any PropertyItem has action
		// "loginsucess" (spelled as written, case-insensitive). Errors during that search are only
		// printed.
		if (page.loggedIn) {
			addCommand(continueCommand);
		} else {
			try {
				Vector inputs = page.getDescendantsOfClass(PropertyItem.selfClass);
				if (inputs != null) {
					for (int i = 0; i < inputs.size(); i++) {
						PropertyItem input = (PropertyItem) inputs.elementAt(i);
						String actionValue = input.getValue("action");
						if ((actionValue != null) && (HtmlPage.equalsIgnoreCase(actionValue, "loginsucess"))) {
							addCommand(continueCommand);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		repaintNow();
	}

	/**
	 * Submits an HTML form.
	 * 
	 * @param form
	 *            the form to submit.
	 */
	private final void submitForm(Tag form) throws AppException {
		if (form == null) {
			return;
		}
		String action = form.action;
		if (action == null) {
			return;
		}
		// Relative actions are resolved against the current page's URL before use.
		action = this.page.resolveUrl(action);
		Vector valueSources = form.getDescendantsOfClass(ValueItem.selfClass);
		StringBuffer postBuffer = new StringBuffer(100);
		int nrOfValueSources = valueSources.size();
		for (int i = 0; i < nrOfValueSources; ++i) {
			ValueItem valueSource = (ValueItem) valueSources.elementAt(i);
			String name = valueSource.getValue();
			String value = valueSource.getLabel();
			if ((name == null) || (value == null)) {
				continue;
			}
			String encodedName = urlEncode(name);
			String encodedValue = urlEncode(value);
			postBuffer.append(encodedName).append('=').append(encodedValue).append('&');
		}
		Thread thread = null;
		String method = form.method.trim();
		if ((method != null) && HtmlPage.equalsIgnoreCase(method, "POST")) {
			thread = createRequestThread(action, postBuffer.toString());
		} else {
			String queryUrl = action + "?" + postBuffer.toString();
			thread = startRequest(queryUrl);
		}
		thread.start();
	}

	/**
	 * Falls back to the canvas size when the JAD gives no deviceinfo, for example "240x320".
	 */
	public final String getDeviceInfo() {
		String device = this.deviceInfo;
		if (device != null) {
			return device;
		}
		return getWidth() + "x" + getHeight();
	}

	/**
	 * A JAD "AdCaching" value of true or false, in any case, decides directly. A missing or other
	 * value enables caching only when more than 3000 bytes of heap are free.
	 */
	private boolean isAdCachingEnabled() {
		String adCaching = midlet.getAppProperty("AdCaching");
		String adCachingLowerCase;
		if ((adCaching != null) && ((adCachingLowerCase = adCaching.toLowerCase()) != null)) {
			if (adCachingLowerCase.equals("true")) {
				return true;
			} else if (adCachingLowerCase.equals("false")) {
				return false;
			}
		}
		if (Runtime.getRuntime().freeMemory() > 3000) {
			return true;
		}
		return false;
	}
}
