/*
 * Downloads ad markup on a background thread, caches each ad in its own record store and hands
 * cached ads out one at a time. run fetches the response, clears the old cache and parses the
 * response with this object as the AdHandler. Each html element is rebuilt as text and stored with
 * its image bytes in a store named AdCache plus a byte index, and that index is queued in a
 * primary or secondary list. The lists, a parameter string, the last download time and the
 * interval live in the AdCacheTOC store, which loadAd takes ads from and uses to decide when a new
 * download may start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdLoader implements Runnable, AdHandler {
	/**
	 * Record ids in AdCacheTOC: 1 and 2 hold queued cache indexes, one byte per ad; 3 holds the
	 * parameter string; 3 + 1 holds the last download time in milliseconds and 3 + 2 the interval
	 * in hours, both as decimal text.
	 */
	private static final int TOC_RECORD_PRIMARY = 1;
	private static final int TOC_RECORD_SECONDARY = 2;
	private static final int TOC_RECORD_PARAMS = 3;
	
	/**
	 * The download in progress or waiting to start; loadAd creates it and starts it in its finally
	 * block, and run resets it to null when done.
	 */
	public static Thread downloadThread = null;
	private BrowserCanvas context;
	private String gameId;
	private String deviceInfo;
	private String transactionId = null;
	/**
	 * Maps an image src to {store name, record id} of bytes already stored in this parse, so a
	 * repeated image is copied instead of fetched again.
	 */
	private Hashtable cacheKeys = null;
	private String interval = null;
	/**
	 * An Ad placement of "en" sends its ad to the secondary list; any other value sends it to the
	 * primary list.
	 */
	private String placement;
	private StringBuffer htmlBuffer;
	private Vector primaryAds;
	private Vector secondaryAds;
	/**
	 * One entry per img inside the current html element, in order; an empty array means there are
	 * no bytes to store.
	 */
	private Vector imageData = null;
	
	private static int decodeBase64Digit(final char c) {
		if (c >= 'A' && c <= 'Z') return c - 'A';
		if (c >= 'a' && c <= 'z') return c - 'a' + 26;
		if (c >= '0' && c <= '9') return c - '0' + 26 + 26;
		switch (c) {
		case '+': return 62;
		case '/': return 63;
		case '=': return 0;
		default: throw new RuntimeException("unexpected code: " + c);
		}
	}
	
	private static byte[] decodeBase64(String s) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			decodeBase64Into(s, out);
		} catch (final IOException ex) {
			throw new RuntimeException();
		}
		return out.toByteArray();
	}
	
	private static final boolean isBase64Space(final char c) {
		return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
	}
	
	/**
	 * Decodes each group of four characters into up to three bytes, skipping whitespace only
	 * between groups; each group needs four characters or charAt throws. For example "TWE=" sums
	 * to 19<<18 + 22<<12 + 4<<6 = 5071104, which writes 77 and 97 and then stops at the '=' in
	 * fourth place.
	 */
	private static void decodeBase64Into(final String encoded, final OutputStream output)
			throws IOException {
		int i = 0;
		final int length = encoded.length();
		for (;;) {
			// Skip whitespace before first digit
			while (i < length && isBase64Space(encoded.charAt(i))) i++;
			if (i == length) break;
			
			// Decode one quantum
			int quantum = 0;
			quantum += decodeBase64Digit(encoded.charAt(i)) << 18;
			quantum += decodeBase64Digit(encoded.charAt(i + 1)) << 12;
			quantum += decodeBase64Digit(encoded.charAt(i + 2)) << 6;
			quantum += decodeBase64Digit(encoded.charAt(i + 3));
			
			// Stuff into our buffer
			output.write((quantum >> 16) & 0xff);
			if (encoded.charAt(i + 2) == '=') break;
			
			output.write((quantum >> 8) & 0xff);
			if (encoded.charAt(i + 3) == '=') break;
			
			output.write(quantum & 0xff);
			
			// Move to next quantum
			i += 4;
		}
	}
	
	/**
	 * Writes an opening tag as text, so img with src=a.png becomes <img src="a.png">; attributes
	 * follow Hashtable enumeration order, not source order.
	 */
	private static final void appendTag(final StringBuffer s, final String tag,
			final Hashtable attrs) {
		s.append('<');
		s.append(tag);
		for (final Enumeration e = attrs.keys(); e.hasMoreElements(); ) {
			final Object key = e.nextElement();
			final Object value = attrs.get(key);
			s.append(' ');
			s.append(key);
			s.append("=\"");
			s.append(value);
			s.append('\"');
		}
		s.append('>');
	}
	
	/**
	 * Deletes the whole ad cache and returns the parameter string from record 3, or null if it is
	 * missing. Stores listed in records 1 and 2 are deleted first because the sweep from
	 * AdCache-128 upward stops at the first name that does not exist, and would miss stores after
	 * a gap. Deleting the TOC also drops the saved time and interval.
	 */
	private static final String purgeCacheToc() {
		String ret = null;
		RecordStore toc = null;
		try {
			toc = RecordStore.openRecordStore("AdCacheTOC", false);
			byte[] record = null;
			
			try {
				deleteCacheRecords(record = toc.getRecord(AdLoader.TOC_RECORD_PRIMARY));
			} catch (final RecordStoreException e) {
				
			}
			
			try {
				deleteCacheRecords(record = toc.getRecord(AdLoader.TOC_RECORD_SECONDARY));
			} catch (final RecordStoreException e) {
				
			}				
			
			/**
			 * Try to read the cached parameters.
			 */
			try {
				record = toc.getRecord(AdLoader.TOC_RECORD_PARAMS);
				ret = new String(record);
			} catch (final Exception e) {
				
			}
		} catch (final RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (final RecordStoreNotFoundException ex) {
			
		} catch (final RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			closeStore(toc);
		}
		
		/**
		 * remove all the rms files, including download state
		 */
		try {
			RecordStore.deleteRecordStore("AdCacheTOC");
		} catch (final RecordStoreNotFoundException ex2) {
		} catch (final RecordStoreException ex2) {
			ex2.printStackTrace();
		}
		
		/* Delete all the cached ad stores */
		for (byte i = -128; i <= 127; i++) {
			try {
				final String cn = "AdCache" + i;
				RecordStore.deleteRecordStore(cn);
			} catch (final RecordStoreNotFoundException ex2) {
				break;
			} catch (final RecordStoreException ex2) {
				ex2.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the lowest index from -128 upward whose AdCache store does not exist; with
	 * AdCache-128 and AdCache-127 present it returns -126. Any store the probe opens is closed in
	 * finally.
	 */
	private static final byte findFreeCacheIndex() throws Exception {
		for (byte i = -128; i < 127; i++) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("AdCache" + i, false);
			} catch (final RecordStoreNotFoundException ex) {
				return i;
			} finally {
				closeStore(rs);
			}
		}
		throw new Error("OMG!!!");
	}
	
	/**
	 * Returns the next cached ad and deletes it from the cache, or returns null. With downloadFlag
	 * set it uses the primary list and may start a download; otherwise it uses the secondary list.
	 * When at most one index is left, the last download time plus the interval decides whether a
	 * download starts. The trans_id of each shown ad is added to the TOC parameters so the next
	 * request sends it.
	 */
	public static final HtmlPage loadAd(final BrowserCanvas ctx, boolean downloadFlag) {
		RecordStore toc = null;
		final Vector shownIds = new Vector();
		// Read once: run() clears the field as the download ends.
		final Thread previous = downloadThread;
		try {
			toc = RecordStore.openRecordStore("AdCacheTOC", false);
			byte[] record = null;
			int ackRecord = AdLoader.TOC_RECORD_SECONDARY;
			if (downloadFlag) ackRecord = AdLoader.TOC_RECORD_PRIMARY;
			record = toc.getRecord(ackRecord);
			
			if (record == null || record.length <= 1) {
				System.out.println("Found no ads in cache or displaying the last ad.");
				/* Get the download interval in hours. */
				final long max = readLongRecord(toc,
					AdLoader.TOC_RECORD_PARAMS + 2, 0);
				/* Read the time of the last download */
				final long exp = readLongRecord(toc,
					AdLoader.TOC_RECORD_PARAMS + 1, 0);
				/* Calculate the end of the interval allow for a user to requst ads */
				final long timeLimit = exp + max * 3600000;
				/* If time expired, request new ads depending on downloadFlag */
				if (timeLimit < System.currentTimeMillis()) {
					// Example: a 2-hour interval and a last download at 1000 ms give 1000 + 2 *
					// 3600000 = 7201000 ms. After that a new AdLoader is made here unless one is
					// alive, and it is started only in finally. Missing values read as 0, so the
					// limit has passed.
					if (downloadFlag && (previous == null
							|| !previous.isAlive())) {
						final String gameId = ctx.gameId;
						final String deviceInfo = ctx.getDeviceInfo();
						downloadThread = new Thread(new AdLoader(
							ctx, gameId, deviceInfo));
					}
				} else {
					// Interval not over yet: do not download,
					// just record the transaction id
					System.out.println("User seen too many ads, dont download it until interval is over");
					shownIds.addElement("0");
				}
				// getRecord gives null for an empty record; with one index left the ad is still
				// shown.
				if (record== null || record.length == 0) return null;
			}
			// The list is used as a stack: for {5, 9} the ad in AdCache9 is shown, its store is
			// deleted and the list is rewritten as {5}.
			final byte rid = record[record.length - 1];
			final String cacheRecord = "AdCache" + rid;
			final HtmlPage page = loadAdFromStore(cacheRecord);
			if (page != null) {
				shownIds.addElement(page.transId);
			}
			
			try {
				RecordStore.deleteRecordStore(cacheRecord);
			} catch (RecordStoreException ex2) {
				ex2.printStackTrace();
			}
			
			toc.setRecord(ackRecord, record, 0, record.length - 1);
			return page;
		} catch (final RecordStoreNotFoundException ex) {
			if (downloadFlag && (previous == null
				|| !previous.isAlive())) {
				final String gameId = ctx.gameId;
				final String deviceInfo = ctx.getDeviceInfo();
				downloadThread = new Thread(new AdLoader(
					ctx, gameId, deviceInfo));
			}
			return null;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeStore(toc);
			// Appended only now: opening the TOC again while it is open and closing it would
			// close it for this method too.
			for (int i = 0; i < shownIds.size(); i++) {
				AdLoader.appendTocEntry("trans_id", (String) shownIds.elementAt(i));
			}
			// The thread is started only after the TOC is closed and the shown ids are written, so
			// run sends them through readTocPayload; a thread that was created but not started is
			// not alive.
			final Thread thread = downloadThread;
			if (thread != null && !thread.isAlive()) {
				thread.start();
			}
		}
	}
	
	/**
	 * Rebuilds a page from a store laid out by storeAdData: record 1 is the base URL, record 2 the
	 * html, and the i-th image item takes record i + 3. Empty or missing image bytes make that
	 * image fail and be logged, but the page is still returned.
	 */
	private static final HtmlPage loadAdFromStore(final String rs) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(rs, false);
			final byte[] url = store.getRecord(1);
			final byte[] html = store.getRecord(2);
			final String baseUrl = new String(url);
			final HtmlPage ad = HtmlPage.parse(baseUrl, new ByteArrayInputStream(html));
			final Vector images = ad.getDescendantsOfClass(ImageItem.selfClass);
			for (int i = 0; i < images.size(); i++) {
				final ImageItem item = (ImageItem)images.elementAt(i);
				try {
					final byte[] data = store.getRecord(i + 3);
					final Image img = Image.createImage(data, 0, data.length);
					item.setImage(img);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
			return ad;
		} catch (final RecordStoreException ex) {
			ex.printStackTrace();
			return null;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeStore(store);
		}
	}
	
	/**
	 * Appends name=value@time to record 3, joining entries with &: "trans_id=7@1000" plus trans_id
	 * 8 at 2000 ms gives "trans_id=7@1000&trans_id=8@2000". Record 3 must already exist, as
	 * endDocument creates it; otherwise getRecord throws and the entry is only logged.
	 */
	public static final void appendTocEntry(final String name,
		final String value) {
		RecordStore toc = null;
		try {
			toc = RecordStore.openRecordStore("AdCacheTOC", true);
			String entry = null;
			final byte[] record = toc.getRecord(AdLoader.TOC_RECORD_PARAMS);
			if (record == null || record.length == 0) {
				entry = name;
			} else {
				final String oldParams = new String(record);
				entry = oldParams + "&" + name;
			}
			entry += "=" + value + "@" + System.currentTimeMillis();
			final byte[] data = entry.getBytes();
			toc.setRecord(AdLoader.TOC_RECORD_PARAMS, data, 0, data.length);
		} catch (final RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			closeStore(toc);
		}
	}
	
	private static final byte[] readRecordBytes(String cacheName, int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(cacheName, false);
			return store.getRecord(recordId);
		} catch (final RecordStoreException ex) {
			return null;
		} finally {
			closeStore(store);
		}
	}
	
	/**
	 * A missing or empty record, or text that is not a number, gives the fallback.
	 */
	private static long readLongRecord(final RecordStore rs, final int id, final long fallback) {
		try {
			final byte[] bytes = rs.getRecord(id);
			return Long.parseLong(new String(bytes));
		} catch (final Exception e) {
			return fallback;
		}
	}
	
	private static final void closeStore(final RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (final RecordStoreException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static final void deleteCacheRecords(final byte[] ids) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				final String cn = "AdCache" + ids[i];
				try {
					RecordStore.deleteRecordStore(cn);
				} catch (final RecordStoreException ex2) {
					ex2.printStackTrace();
				}
			}
		}
	}
	
	private static void writeLongRecord(final RecordStore rs, final int recordId, final long data) {
		final byte[] bytes = Long.toString(data).getBytes();
		try {
			rs.setRecord(recordId, bytes, 0, bytes.length);
		} catch (final RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
	
	private AdLoader(final BrowserCanvas context,
			final String gameId, final String deviceInfo) {
		this.context = context;
		this.gameId = gameId;
		this.deviceInfo = deviceInfo;
	}
	
	private static void addBytesToVector(final Vector v, final byte[] b) {
		for (int i = 0; i < b.length; i++) {
			final Object num = new Byte(b[i]);
			v.addElement(num);
		}
	}
	
	/**
	 * Saves the parse results once the whole response has been handled. A new TOC first gets five
	 * empty records, so ids 1 to 5 exist for setRecord. The lists replace records 1 and 2, the
	 * current time goes to record 4 and the interval to record 5, stored as 0 when it is absent or
	 * not a number.
	 */
	public final void endDocument() throws Exception {
		RecordStore toc = null;
		try {
			toc = RecordStore.openRecordStore("AdCacheTOC", true);
			if (toc.getNextRecordID() == 1) {
				final byte[] zero = new byte[] {};
				for (int i = 0; i < 5; i++) {
					toc.addRecord(zero, 0, 0);
				}
			}
			
			byte[] b = AdLoader.vectorToBytes(this.primaryAds);
			toc.setRecord(AdLoader.TOC_RECORD_PRIMARY, b, 0, b.length);
			
			b = AdLoader.vectorToBytes(this.secondaryAds);
			toc.setRecord(AdLoader.TOC_RECORD_SECONDARY, b, 0, b.length);
			
			writeLongRecord(toc, AdLoader.TOC_RECORD_PARAMS + 1, System.currentTimeMillis());
			
			long tmp = 0;
			if (interval != null) {
				try {
					tmp = Long.parseLong(interval);
				} catch (final NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			writeLongRecord(toc, AdLoader.TOC_RECORD_PARAMS + 2, tmp);
		} catch (final RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			closeStore(toc);
		}
	}
	
	public final void characters(final String ch) throws Exception {
		if (this.htmlBuffer != null) {
			this.htmlBuffer.append(ch);
		}
	}
	
	private String buildRequestQuery() {
		final StringBuffer query = new StringBuffer(200);
		query.append("version=1.8&gameplacement=mx");
		final String sub = BrowserCanvas.loadSubId();
		if (sub != null) {
			query.append("&subid=" + sub);
		}
		final String game = gameId;
		if (game != null) {
			query.append("&gameid=" + game);
		}
		final String device = deviceInfo;
		if (device != null) {
			query.append("&deviceinfo=" + device);
		}
		return query.toString();
	}
	
	private static final String readTocPayload() {
		String ret = null;
		RecordStore toc = null;
		try {
			toc = RecordStore.openRecordStore("AdCacheTOC", false);
			try {
				final byte[] record = toc.getRecord(AdLoader.TOC_RECORD_PARAMS);
				ret = new String(record);
			} catch (final Exception e) {
				
			}
		} catch (final RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			closeStore(toc);
		}
		return ret;
	}
	
	/**
	 * Sends the base query plus the stored parameter string. The cache is purged only after the
	 * fetch returns, so a failed fetch keeps the cached ads and parameters for the next try.
	 * Parsing the response with this handler then rebuilds the cache. A SecurityException hides
	 * the host and ends the MIDlet.
	 */
	public final void run() {
		System.out.println("Downloading thread starting");
		final String url = "http://adserver.example/getad.asp";
		final String cachedPayload = readTocPayload();
		String query = buildRequestQuery();
		if (cachedPayload != null) query += "&" + cachedPayload;
		
		InputStream in = null;
		try {
			
			/**
			 * Fetch the payload data from the server
			 */
			final byte[] data = HtmlPage.fetch(null, url, query);
			
			/**
			 * Purge the cache
			 */
			purgeCacheToc();
			
			in = new ByteArrayInputStream(data);
			final InputStreamReader reader = new InputStreamReader(in);
			HtmlParser.parse(this, reader);
		} catch (final IOException ex) {
			ex.printStackTrace();
		} catch (final SecurityException ex) {
			final Lifecycle host = context.host;
			if (host != null) {
				try {
					host.onHide();
				} catch (final Exception ex2) {
					
				}
			}
			final MIDlet midlet = context.midlet;
			if (midlet != null) {
				midlet.notifyDestroyed();
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		AdLoader.downloadThread = null;
		System.out.println("End of download thread!!");
	}
	
	/**
	 * Saves one ad in a new AdCache store and returns its index. Records are added in a fixed
	 * order (base URL, html, then one per image item), so image i lands at record i + 3. On
	 * failure the partial store is deleted and the exception is rethrown, so endElement queues
	 * nothing.
	 */
	private final byte storeAdData(final String url, final String html,
		final Vector imageData) throws Exception {
		final byte rid = findFreeCacheIndex();
		final String cacheRecord = "AdCache" + rid;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(cacheRecord, true);
			byte[] bytes;
			int recordId;
			
			/* Store the Base Url */
			bytes = url.getBytes();
			store.addRecord(bytes, 0, bytes.length);
			
			/* Store the Html */
			bytes = html.getBytes();
			store.addRecord(bytes, 0, bytes.length);
			
			// Parsing here finds the image items in the same order loadAdFromStore will. The i-th
			// item is paired with the i-th imageData entry, and a missing entry stores empty
			// bytes.
			final HtmlPage ad = HtmlPage.parse(url, new ByteArrayInputStream(html.getBytes()));
			final Vector images = ad.getDescendantsOfClass(ImageItem.selfClass);
			for (int i = 0; i < images.size(); i++) {
				final ImageItem item = (ImageItem) images.elementAt(i);
				final String src = item.source;
				final Object cachedKey = cacheKeys.get(src);
				// The record id is read before addRecord below, so the map points at the record
				// about to be written.
				if (cachedKey == null) {
					bytes = new byte[] {};
					if (imageData != null && i < imageData.size()) {
						bytes = (byte[]) imageData.elementAt(i);
					}
					recordId = store.getNextRecordID();
					final Object[] newEntry = new Object[] {cacheRecord, new Integer(recordId) };
					cacheKeys.put(src, newEntry);
				} else {
					final Object[] oldEntry = (Object[]) cachedKey;
					final String rn = oldEntry[0].toString();
					final int oldRecordId = ((Integer) oldEntry[1]).intValue();
					// Read from the open store when this ad holds the image: opening it again and
					// closing that would close it here too.
					bytes = rn.equals(cacheRecord) ? store.getRecord(oldRecordId)
						: readRecordBytes(rn, oldRecordId);
					if (bytes == null) throw new RecordStoreException(rn);
				}
				
				/* Store the bytes to cache */
				store.addRecord(bytes, 0, bytes.length);
			}
			
			return rid;
		} catch (final Exception ex) {
			ex.printStackTrace();
			closeStore(store);
			try {
				RecordStore.deleteRecordStore(cacheRecord);
			} catch (final RecordStoreException ex2) {
				ex2.printStackTrace();
			}
			throw ex;
		} finally {
			closeStore(store);
		}
	}
	
	public final void startDocument() throws Exception {
		primaryAds = new Vector();
		secondaryAds = new Vector();
		cacheKeys = new Hashtable();
		RecordStore toc = null;
		try {
			toc = RecordStore.openRecordStore("AdCacheTOC", false);
			try {
				final byte[] bytes = toc.getRecord(TOC_RECORD_PRIMARY);
				addBytesToVector(primaryAds, bytes);
			} catch (final Exception ex) {
				
			}
			
			try {
				final byte[] bytes = toc.getRecord(TOC_RECORD_SECONDARY);
				addBytesToVector(secondaryAds, bytes);
			} catch (final Exception ex) {
				
			}
		} catch (final Exception ex) {
		} finally {
			closeStore(toc);
		}
	}
	
	/**
	 * Ads gives the interval. Ad gives the placement and the trans_id, which is kept until a later
	 * Ad brings another. An html start tag opens a new buffer and image list and carries the
	 * current trans_id as an attribute. Other tags are copied only while a buffer is open.
	 */
	public final void startElement(final String name, final Hashtable attrs)
		throws Exception {
		if (HtmlPage.equalsIgnoreCase(name, "Ads")) {
			interval = (String) attrs.get("interval");
		} else if (name.equals("Ad")) {
			final String id = (String) attrs.get("trans_id");
			if (id != null) this.transactionId = id;
			placement = (String) attrs.get("placement");
		} else if (HtmlPage.equalsIgnoreCase(name, "html")) {
			htmlBuffer = new StringBuffer(3000);
			if (this.transactionId != null) {
				attrs.put("trans_id", this.transactionId);
			}
			imageData = new Vector();
			appendTag(htmlBuffer, name, attrs);
		} else if (HtmlPage.equalsIgnoreCase(name, "img")) {
			// data is removed before the tag is written, so inline bytes stay out of the stored
			// html. Each img adds one imageData entry, which is empty when src is absent or
			// already cached, keeping positions aligned for storeAdData. Inline Base64 is
			// preferred; the image is downloaded from src when decoding fails or data is absent.
			final String src = (String) attrs.get("src");
			final String data = (String) attrs.get("data");
			attrs.remove("data");
			appendTag(htmlBuffer, name, attrs);
			if (imageData != null) {
				if (src == null) {
					imageData.addElement(new byte[] {});
				} else if (cacheKeys.containsKey(src)) {
					imageData.addElement(new byte[] {});
				} else {
					byte[] imageBody = null;
					
					if (data != null) {
						try {
							imageBody = AdLoader.decodeBase64(data);
						} catch (final Exception ex) {
							// Inline data unusable: fall back to downloading the image
							ex.printStackTrace();
							try {
								imageBody = HtmlPage.download(src);
							} catch (final IOException ex2) {
								ex2.printStackTrace();
							}
						}
					} else {
						try {
							imageBody = HtmlPage.download(src);
						} catch (final IOException ex) {
							ex.printStackTrace();
						}
					}
					
					if (imageBody == null) {
						imageBody = new byte[] {};
					}
					imageData.addElement(imageBody);
				}
			}
		} else if (htmlBuffer != null) {
			appendTag(htmlBuffer, name, attrs);
		}
	}
	
	/**
	 * At the end of html the rebuilt text and images are stored and the index is queued: secondary
	 * for placement "en", otherwise primary. A failed store leaves the ad out. Clearing htmlBuffer
	 * stops collection until the next html.
	 */
	public final void endElement(final String name) throws Exception {
		if (name.equals("Ad") || HtmlPage.equalsIgnoreCase(name, "Ads")) {
			
		} else if (HtmlPage.equalsIgnoreCase(name, "html")) {
			htmlBuffer.append('<');
			htmlBuffer.append('/');
			htmlBuffer.append(name);
			htmlBuffer.append('>');
			final String base = "http://adserver.example/getad.asp";
			Vector dest = primaryAds;
			if (placement != null && placement.equals("en")) {
				dest = secondaryAds;
			}
			
			try {
				final byte rid = storeAdData(base, htmlBuffer.toString(), imageData);
				final Object num = new Byte(rid);
				dest.addElement(num);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			
			htmlBuffer = null;
		} else if (htmlBuffer != null) {
			htmlBuffer.append('<');
			htmlBuffer.append('/');
			htmlBuffer.append(name);
			htmlBuffer.append('>');
		}
	}
	
	/**
	 * Unboxes Byte elements into the byte form used by TOC records 1 and 2.
	 */
	private static byte [] vectorToBytes(final Vector v) {
		final byte[] ret = new byte[v.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ((Byte)v.elementAt(i)).byteValue();
		}
		return ret;
	}
}
