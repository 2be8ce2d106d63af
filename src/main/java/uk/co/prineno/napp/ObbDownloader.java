/*
 * Downloads a single expansion file through the system DownloadManager and shows its progress in a
 * modal dialog. The static initialise call must run first. It stores the source, destination,
 * expected size and activity in static fields, then looks for a matching download already queued
 * or running. It returns false and clears that state when the file is already complete. The
 * dialog's constructor and onCreate read those fields. The action button enqueues a request, and a
 * main-looper poller calls refresh every half second. A successful download closes the dialog; a
 * failure stops polling and shows the button again so the user can retry.
 */
package uk.co.prineno.napp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

///////////////////////////////////////////////////////////////////////////////
//  Class: ObbDownloader
//
//  Modal dialog that downloads the expansion file through the DownloadManager
//
///////////////////////////////////////////////////////////////////////////////
public class ObbDownloader extends ModalDialog
{
   /**
    * Activity that supplies the dialog context and the DownloadManager; set by initialise and
    * cleared by terminate, so a dialog must be constructed between those two calls.
    */
   private static Activity         s_activity;
   private static DownloadManager  s_downloadManager    = null;
   /**
    * Id returned by enqueue or found by initialise for an existing download; reset to 0 when
    * nothing is tracked.
    */
   private static long             s_downloadID         = 0;
   /**
    * Shared by the static and instance code: it decides whether the poller reschedules itself,
    * whether onCreate reattaches, and whether StartDownload may enqueue.
    */
   private static boolean          s_downloadActive     = false;
   private static String           s_downloadSourceURL;
   private static Uri              s_downloadDestinationURI;
   private static String           s_downloadFileName;
   /**
    * Expected size in bytes, used both as the completeness test in initialise and as the progress
    * total.
    */
   private static long             s_downloadFileSize;

   private Button                  m_actionButton;
   private ProgressBar             m_progressBar;
   private TextView                m_progressTotals;
   private TextView                m_progressPercent;
   private TextView                m_statusMessage;

   /**
    * Created in onCreate, so the status checker must not run before the dialog has been created.
    */
   private Handler                 m_handler;

   /**
    * Polls the download status; the finally block reschedules even if refresh throws, and polling
    * ends once StopDownload or close clears s_downloadActive.
    */
   Runnable m_downloaderStatusChecker = new Runnable()
   {
      @Override
      public void run()
      {
         try
         {
            refresh();
         }
         finally
         {
            // 500 because you want to gather info at half second intervals
            if (s_downloadActive == true)
               m_handler.postDelayed(m_downloaderStatusChecker, 500);
         }
      }
   };

   /////////////////////////////////////////////////////////////////////////////
   //  ObbDownloader
   //
   /////////////////////////////////////////////////////////////////////////////
   public ObbDownloader()
   {
      // Passes the activity stored by initialise, which must already have run.
      super(s_activity);
   }
 
   /////////////////////////////////////////////////////////////////////////////
   //  StartDownload
   //
   /////////////////////////////////////////////////////////////////////////////
   private void StartDownload()
   {
      // Guards against enqueuing a second copy if the button is clicked again.
      if (s_downloadActive == true)
         return;

      s_downloadActive = true;

      m_actionButton.setVisibility(View.INVISIBLE);

      Log.i(TAG, "Start download of " + s_downloadFileName);

      // Metered networks are refused, so on mobile data the download pauses and refresh shows the
      // waiting-for-wifi message; roaming is permitted.
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(s_downloadSourceURL))
      .setDestinationUri(s_downloadDestinationURI)
      .setTitle(getContext().getString(R.string.app_name))
      .setDescription(s_downloadFileName)
      .setAllowedOverMetered(false)
      .setAllowedOverRoaming(true);

      s_downloadID = s_downloadManager.enqueue(request);

      // Runs one refresh immediately, which also schedules the following half-second polls.
      m_downloaderStatusChecker.run();
   }

   /////////////////////////////////////////////////////////////////////////////
   //  StopDownload
   //
   /////////////////////////////////////////////////////////////////////////////
   private void StopDownload(boolean allowRestart)
   {
      Log.i(TAG, "Stop download of " + s_downloadFileName);

      // Clearing the flag stops a running checker from rescheduling, and removeCallbacks drops any
      // poll already posted.
      s_downloadActive = false;
      s_downloadID     = 0;
      m_handler.removeCallbacks(m_downloaderStatusChecker);

      // allowRestart is true on failure or a lost entry so the user can try again; close passes
      // false because the dialog is being dismissed.
      if (allowRestart == true)
         m_actionButton.setVisibility(View.VISIBLE);
   }

   /////////////////////////////////////////////////////////////////////////////
   //  initialise
   //
   /////////////////////////////////////////////////////////////////////////////
   public static boolean initialise(Activity activity, String sourceURL, String destinationFolder,
                                    String outputFileName, long fileSize)
   {
      File outputFile = new File(destinationFolder, outputFileName);

      s_activity = activity;
      s_downloadSourceURL = sourceURL;
      s_downloadDestinationURI = Uri.fromFile(outputFile);
      s_downloadFileName = outputFileName;
      s_downloadFileSize = fileSize;
      // Must be set before the query below, which uses it.
      s_downloadManager = (DownloadManager)s_activity.getSystemService(Context.DOWNLOAD_SERVICE);

      // look for a pending, running or paused download of the same file
      Cursor cursor = s_downloadManager.query(new DownloadManager.Query().setFilterByStatus(
         DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));

      while (cursor.moveToNext())
      {
         // A row matches only when both its source URL and its local destination equal ours; the
         // first match is adopted and the search stops.
         String   entryURL = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
         Uri      entryURI = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

         if ((entryURL.equals(s_downloadSourceURL) == true) && (entryURI.compareTo(s_downloadDestinationURI) == 0))
         {
            s_downloadID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            s_downloadActive = true;
            break;
         }
      }
      // Closed in all cases; when nothing matches, s_downloadActive keeps its earlier value.
      cursor.close();

      // if we don't have an active download, and the file already exists, we may not need to continue
      if ((s_downloadActive == false) &&
          (outputFile.exists() == true) &&
          (outputFile.length() == s_downloadFileSize))
      {
         // Clears every static so no dialog is shown; for example, an expected size of 1000 with a
         // 1000-byte file returns false, while a 999-byte file falls through and returns true.
         terminate();
         return false; // already downloaded
      }

      return true; // download still needed
   }
   
   /////////////////////////////////////////////////////////////////////////////
   //  refresh
   //
   /////////////////////////////////////////////////////////////////////////////
   private void refresh()
   {
      // With no active download the bar shows 0 out of the expected size.
      long currentSizeBytes = 0;
      long totalSizeBytes = s_downloadFileSize;

      if (s_downloadActive == true)
      {
         DownloadManager.Query currentDownloadQuery = new DownloadManager.Query().setFilterById(s_downloadID);
          Cursor c = s_downloadManager.query(currentDownloadQuery);

         // No row for the id means DownloadManager no longer knows this download, so the status is
         // blanked and the button returns.
         if (c.moveToFirst() == true)
         {
            int status   = c.getInt(      c.getColumnIndex(DownloadManager.COLUMN_STATUS        ));
            int reason   = c.getInt(      c.getColumnIndex(DownloadManager.COLUMN_REASON        ));
            currentSizeBytes = c.getLong( c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

            switch (status)
            {
               case DownloadManager.STATUS_RUNNING:
                  m_statusMessage.setText(R.string.napp_downloading);
                  break;

               case DownloadManager.STATUS_PAUSED:
                  // Only these three pause reasons change the text; any other reason leaves the
                  // previous message showing.
                  switch (reason)
                  {
                     case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                     case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                     case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        m_statusMessage.setText(R.string.napp_waiting_for_wifi);
                        break;
                     default:
                        break;
                  }
                  break;

               case DownloadManager.STATUS_SUCCESSFUL:
                  // Forces a full bar. close stops polling and clears the statics, but
                  // totalSizeBytes was already copied locally, so the progress lines below still
                  // use the real size.
                  currentSizeBytes = totalSizeBytes;
                  close();
                  break;

               case DownloadManager.STATUS_FAILED:
                  // The log keeps the numeric reason; the user sees a localised message instead.
                  String error_string =   "Download failed for reason: " + reason;
                  Log.e(TAG, error_string);

                  if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
                     error_string =   getContext().getString(R.string.napp_insufficient_storage);
                  else
                     error_string =   getContext().getString(R.string.napp_error_code, reason);

                  m_statusMessage.setText(error_string);
                  StopDownload(true);
                  break;

               default:
                  break;
            }
         }
         else
         {
            m_statusMessage.setText("");
            StopDownload(true);
         }

         c.close();
      }
      else
      {
         m_statusMessage.setText("");
      }

      //NOTE: divide by 256 to avoid overflow of progress bar variable
      m_progressBar.setMax((int)(totalSizeBytes >> 8));
      // Shifting right by 8 divides by 256; for example, 3,221,225,472 bytes would exceed int
      // range, but 3,221,225,472 >> 8 = 12,582,912 fits.
      m_progressBar.setProgress((int)(currentSizeBytes >> 8));

      //FIXME: these estimates use 1024 instead of 1000 for 1MB (or is it actually 1MiB?)
      String totalsString = String.format("%.2f", currentSizeBytes/1048576.0) + "MB / "
                          + String.format("%.2f", totalSizeBytes/1048576.0) + "MB";

      // Dividing by 1,048,576 (2^20) means 5,242,880 bytes is shown as "5.00MB"; String.format
      // uses the default locale for the decimal separator.
      m_progressTotals.setText(totalsString);

      // Multiplying before dividing keeps integer precision; for example, 52,428,800 of
      // 104,857,600 bytes gives 50.
      long progress = currentSizeBytes * 100L / totalSizeBytes;
      m_progressPercent.setText( Long.toString(progress) + "%");
   }

   /////////////////////////////////////////////////////////////////////////////
   //  terminate
   //
   /////////////////////////////////////////////////////////////////////////////
   private static void terminate()
   {
      // Resets all shared state, so initialise must be called again before another dialog is
      // constructed.
      s_activity = null;
      s_downloadManager = null;
      s_downloadID = 0;
      s_downloadActive = false;
      s_downloadSourceURL = null;
      s_downloadDestinationURI = null;
      s_downloadFileName = null;
      s_downloadFileSize = 0;
   }
                                    
   /////////////////////////////////////////////////////////////////////////////
   //  close
   //
   /////////////////////////////////////////////////////////////////////////////
   public void close()
   {
      // Stops polling before clearing the statics it reads, then dismisses the dialog.
      StopDownload(false);
      terminate();
      dismiss();
   }

   /////////////////////////////////////////////////////////////////////////////
   //  onCreate
   //
   /////////////////////////////////////////////////////////////////////////////
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.obb_downloader);

      m_actionButton   = findViewById(R.id.OBBActionButton);
      m_progressBar    = findViewById(R.id.OBBProgressBar);
      m_progressTotals = findViewById(R.id.OBBProgressTotals);
      m_statusMessage  = findViewById(R.id.OBBStatusMessage);
      m_progressPercent= findViewById(R.id.OBBProgressPercent);

      m_actionButton.setOnClickListener(
         new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               StartDownload();
            }
         });
      
      // Posts to the main looper so the poller can update the views.
      m_handler = new Handler(Looper.getMainLooper());

      // initialise found an existing download, so polling resumes without enqueuing again and the
      // button stays hidden.
      if (s_downloadActive == true)
      {
         Log.i(TAG, "Reattach download of " + s_downloadFileName);
         m_actionButton.setVisibility(View.INVISIBLE);
         m_downloaderStatusChecker.run();
      }
      else
      {
         // Draws the idle state once: zero progress against the expected size, with the button
         // visible to start.
         refresh();
      }
   }
}
