/*
 * Fetches a page on its own thread while a loading form with a gauge is shown, waits for any ad
 * download thread, then has the browser parse the bytes; failures become error pages, and the
 * browser is shown again at the end.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public final class PageLoader implements Runnable {

 private BrowserCanvas browser;
 private String url, postData;
 
 public PageLoader(BrowserCanvas browser, String url, String postData) {
  this.browser = browser;
  this.url = url;
  this.postData = postData;
 }
 
 public final void run() {
  MIDlet midlet = browser.midlet;
  Form loadingForm = new Form("Loading Page");
  // Maximum -1 and value 2 make a non-interactive, continuously running indefinite gauge.
  Gauge progress =
        new Gauge("Loading", false, -1, 2);
  progress.setLayout(Item.LAYOUT_CENTER);
  loadingForm.append(progress);
  Display.getDisplay(midlet).setCurrent(loadingForm);
  Thread.yield();
  try {
   byte[] data = HtmlPage.fetch(progress, url, postData);
   progress.setLabel("Waiting");
   // Back to indefinite running mode, since fetch was handed the gauge.
   progress.setMaxValue(-1);
   progress.setValue(2);
   Thread adDownloadThread = AdLoader.downloadThread;
   // Null means no ad download is running.
   if (adDownloadThread != null) {
    adDownloadThread.join();
   }
   progress.setLabel("Parsing");
   browser.loadStream(url, new ByteArrayInputStream(data));
  } catch (SecurityException se) {
   String error = "This application requires network access.  Please restart and allow access.";
   HtmlPage page = HtmlPage.errorPage(error);
   browser.setPage(page);
  } catch (Exception e) {
   HtmlPage page =
    HtmlPage.errorPage("Browser error: " + e.getClass().getName()
         + " - " + e.getMessage());
   browser.setPage(page);
   e.printStackTrace();
  }
  // Reached after success or either error.
  Display.getDisplay(midlet).setCurrent(browser);
 }
}
