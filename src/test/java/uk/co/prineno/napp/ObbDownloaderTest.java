/*
 * Tests the expansion-file dialog against Robolectric's DownloadManager, replaced by a subclass
 * whose reason column the test can set. initialise answers whether the file is still needed, and
 * only then is a dialog created and shown. Its action button enqueues one download. hostReports
 * writes the status, byte count and reason onto the shadow request and then advances the main
 * looper, so the dialog's next check sees them. The tests cover the request's fields, progress
 * texts, paused and failed messages, the button coming back after failure or removal, closing on
 * success, and taking up a download already queued.
 */
package uk.co.prineno.napp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest
{
   private static final String URL  = "https://example.com/main.obb";
   private static final String NAME = "main.obb";
   private static final long   SIZE = 50L * 1024 * 1024;

   /** The host's DownloadManager: Robolectric's answers every reason as 0, so the test supplies it. */
   static class HostDownloadManager extends DownloadManager
   {
      /**
       * The reason given for every row, set by hostReports before the looper is advanced.
       */
      int reason;

      HostDownloadManager(Context context)
      {
         super(context);
      }

      @Override
      public Cursor query(Query query)
      {
         // Only the reason column is replaced; every other column reads through to the shadow's
         // own cursor.
         return new CursorWrapper(super.query(query))
         {
            @Override
            public int getInt(int column)
            {
               return (column == getColumnIndex(COLUMN_REASON)) ? reason : super.getInt(column);
            }
         };
      }
   }

   private uk.co.cyvemex.bs1r.MainActivity m_activity;
   private HostDownloadManager             m_downloads;
   private File                            m_folder;
   private ObbDownloader                   m_dialog;

   @Before
   public void start()
   {
      m_activity = Robolectric.buildActivity(uk.co.cyvemex.bs1r.MainActivity.class).setup().get();
      // The next line installs this manager as the activity's DOWNLOAD_SERVICE, so any lookup of
      // that service through the activity returns it.
      m_downloads = new HostDownloadManager(m_activity);
      ((ShadowContextImpl)Shadow.extract(m_activity.getBaseContext())).setSystemService(Context.DOWNLOAD_SERVICE, m_downloads);
      // The expansion file is expected in the activity's files folder; initialise and the request
      // destination both use this path.
      m_folder = m_activity.getFilesDir();
   }

   @After
   public void finish()
   {
      // Only tests that called open have a dialog to close.
      if (m_dialog != null)
         m_dialog.close();
   }

   private void open()
   {
      // A fresh files folder holds no expansion file, so initialise must return true before the
      // dialog can be built.
      assertTrue(ObbDownloader.initialise(m_activity, URL, m_folder.getPath(), NAME, SIZE));
      m_dialog = new ObbDownloader();
      m_dialog.show();
   }

   private View view(int id)
   {
      return m_dialog.findViewById(id);
   }

   private String text(int id)
   {
      return ((TextView)view(id)).getText().toString();
   }

   private DownloadManager.Request request(long id)
   {
      // The shadow numbers requests from 0 in enqueue order, so the first click's download is 0
      // and a retry's is 1.
      return shadowOf(m_downloads).getRequest(id);
   }

   /** Sets the download's state as the host reports it, and lets the dialog poll once. */
   private void hostReports(long id, int status, int reason, long bytes)
   {
      ShadowDownloadManager.ShadowRequest shadow = shadowOf(request(id));
      shadow.setStatus(status);
      shadow.setBytesSoFar(bytes);
      m_downloads.reason = reason;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
   }

   @Test
   public void initialiseAnswersWhetherTheFileIsStillNeeded() throws Exception
   {
      // No file yet, so it is still needed.
      assertTrue(ObbDownloader.initialise(m_activity, URL, m_folder.getPath(), NAME, 1000));

      RandomAccessFile file = new RandomAccessFile(new File(m_folder, NAME), "rw");
      // 999 of 1000 bytes is too short, so the file is still needed.
      file.setLength(999);
      assertTrue(ObbDownloader.initialise(m_activity, URL, m_folder.getPath(), NAME, 1000));

      file.setLength(1000);
      file.close();
      // At exactly the expected size the file counts as present, and initialise returns false.
      assertFalse(ObbDownloader.initialise(m_activity, URL, m_folder.getPath(), NAME, 1000));
   }

   @Test
   public void startButtonEnqueuesOneDownloadAndHidesItself()
   {
      open();
      // Sizes show in units of 1024 × 1024 bytes with two decimals, so SIZE reads "50.00MB".
      assertEquals("0.00MB / 50.00MB", text(R.id.OBBProgressTotals));
      assertEquals("0%", text(R.id.OBBProgressPercent));
      // Back does not dismiss the dialog while the file is missing.
      m_dialog.onBackPressed();
      assertTrue(m_dialog.isShowing());

      view(R.id.OBBActionButton).performClick();
      // The second click must not enqueue another download; the count below stays 1.
      view(R.id.OBBActionButton).performClick();

      assertEquals(1, shadowOf(m_downloads).getRequestCount());
      ShadowDownloadManager.ShadowRequest request = shadowOf(request(0));
      assertEquals(Uri.parse(URL), request.getUri());
      assertEquals(Uri.fromFile(new File(m_folder, NAME)), request.getDestination());
      assertEquals("BS1R", request.getTitle().toString());
      assertEquals(NAME, request.getDescription().toString());
      // The request keeps off metered networks but allows roaming.
      assertFalse(request.getAllowedOverMetered());
      assertTrue(request.getAllowedOverRoaming());
      assertEquals(View.INVISIBLE, view(R.id.OBBActionButton).getVisibility());
   }

   @Test
   public void runningAndPausedShowTheirTexts()
   {
      open();
      view(R.id.OBBActionButton).performClick();

      hostReports(0, DownloadManager.STATUS_RUNNING, 0, SIZE / 4);
      assertEquals("Downloading", text(R.id.OBBStatusMessage));
      // SIZE / 4 is 13107200 bytes; divided by 1048576 that gives 12.50MB, which is 25% of
      // 50.00MB.
      assertEquals("12.50MB / 50.00MB", text(R.id.OBBProgressTotals));
      assertEquals("25%", text(R.id.OBBProgressPercent));
      // The bar counts in 256-byte steps: 13107200 >> 8 is 51200.
      assertEquals((SIZE / 4) >> 8, ((ProgressBar)view(R.id.OBBProgressBar)).getProgress());

      hostReports(0, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI, SIZE / 4);
      assertEquals("Waiting for Wi-Fi", text(R.id.OBBStatusMessage));
   }

   @Test
   public void failureOrLossBringsTheButtonBack()
   {
      open();
      view(R.id.OBBActionButton).performClick();
      // Too little space has its own message, and the button comes back for a retry.
      hostReports(0, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE, 0);
      assertEquals("Not enough free storage for the download", text(R.id.OBBStatusMessage));
      assertEquals(View.VISIBLE, view(R.id.OBBActionButton).getVisibility());

      // The retry enqueues request 1, which is the one hostReports updates next.
      view(R.id.OBBActionButton).performClick();
      hostReports(1, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR, 0);
      // Reasons without a message of their own show the numeric code; ERROR_HTTP_DATA_ERROR is
      // 1004.
      assertEquals("Download failed: error 1004", text(R.id.OBBStatusMessage));
      assertEquals(View.VISIBLE, view(R.id.OBBActionButton).getVisibility());

      view(R.id.OBBActionButton).performClick();
      // The third click made request 2; removing all three plays the host dropping the download,
      // and after the next poll the button is back.
      m_downloads.remove(0, 1, 2);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.VISIBLE, view(R.id.OBBActionButton).getVisibility());
   }

   @Test
   public void successClosesTheDialog()
   {
      open();
      view(R.id.OBBActionButton).performClick();

      // All SIZE bytes reported as successful is enough to dismiss the dialog.
      hostReports(0, DownloadManager.STATUS_SUCCESSFUL, 0, SIZE);

      assertFalse(m_dialog.isShowing());
   }

   @Test
   public void unfinishedDownloadIsTakenUpAgain()
   {
      // A download for the same URL and destination is already in the host's queue before the
      // dialog opens.
      DownloadManager.Request earlier = new DownloadManager.Request(Uri.parse(URL))
         .setDestinationUri(Uri.fromFile(new File(m_folder, NAME)));
      m_downloads.enqueue(earlier);
      shadowOf(earlier).setStatus(DownloadManager.STATUS_RUNNING);

      open();

      assertEquals(View.INVISIBLE, view(R.id.OBBActionButton).getVisibility());
      assertEquals("Downloading", text(R.id.OBBStatusMessage));
      // The dialog takes up the queued download: button hidden, status "Downloading", and no
      // second request.
      assertEquals(1, shadowOf(m_downloads).getRequestCount());
   }
}
