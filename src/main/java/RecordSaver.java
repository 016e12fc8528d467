/*
 * Background thread that saves a URL, five strings and an image into a named record store. Record
 * ids 1 to 6 receive the strings in order and id 7 receives the image bytes. Any exception is kept
 * instead of thrown, and callers read it through getError after the thread has finished. The store
 * is closed in every case.
 */
import javax.microedition.rms.RecordStore;

final class RecordSaver extends Thread {
    private String storeName, url;
    String recordTwo, recordThree, recordFour, recordFive, recordSix;
    byte[] imageData;
    private Exception error;

    public RecordSaver(String storeName, String url, String recordTwo, String recordThree, String recordFour, String recordFive, String recordSix, byte[] imageData) {
        this.storeName = storeName;
        this.url = url;
        this.recordTwo = recordTwo;
        this.recordThree = recordThree;
        this.recordFour = recordFour;
        this.recordFive = recordFive;
        this.recordSix = recordSix;
        this.imageData = imageData;
    }

    public final void run() {
        // When the fourth string is exactly "0", nothing is saved and no store is opened.
        if("0".equals(this.recordFour))
            return;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            // Yields between batches of writes so other threads get CPU time during the slower
            // record store work.
            yield();
            Settings.writeRecord(recordStore, 1, this.url);
            Settings.writeRecord(recordStore, 2, this.recordTwo);
            Settings.writeRecord(recordStore, 3, this.recordThree);
            Settings.writeRecord(recordStore, 4, this.recordFour);
            Settings.writeRecord(recordStore, 5, this.recordFive);
            Settings.writeRecord(recordStore, 6, this.recordSix);

            yield();
            Settings.writeRecordData(recordStore, 7, imageData);
            // Drops the reference once written so the image bytes can be garbage collected while
            // this object is still reachable.
            imageData=null;
        } catch (Exception e) {
            // Stays null after a successful save, so a null from getError means every write
            // completed.
            error = e;
        } finally {
            Browser.closeRecordStore(recordStore);
        }
    }

    public final Exception getError() {
        return this.error;
    }
}
