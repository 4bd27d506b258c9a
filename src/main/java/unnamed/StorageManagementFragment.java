/*
 * Shows data usage and cache storage, and lets the user reset the usage counters or clear the
 * streamed cache. onCreateView binds the views and shows placeholders. onResume then calls
 * refreshNetworkUsage, which reads totals from DataUsageDatabase, and refreshCacheSize, which asks
 * AssetDownloader for the permanent and streamed sizes through chained callbacks and posts the
 * result. Both actions run their work in an AsyncTask and, if the fragment is still attached,
 * refresh the matching section. clearDialog holds the open confirm dialog so that a second tap
 * cannot open another.
 */
package unnamed;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.library.BookLicenseJobIntentService;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public final class StorageManagementFragment extends MainActivityBaseFragment {
  private View cacheContainer;
  TextView clearCacheView;
  MessageDialog clearDialog;
  private TextView lastResetView;
  private TextView mobileInfoView;
  private TextView resetView;
  private TextView totalSizeView;
  private TextView unneededDownloadsView;
  private TextView wifiInfoView;

  /**
   * Builds prefix, middle and suffix with only the middle in bold. Flag 33 is
   * SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at the span edges does not inherit the bold.
   */
  private static CharSequence joinWithBoldMiddle(String prefix, String middle, String suffix) {
    SpannableString middleBold = new SpannableString(middle);
    middleBold.setSpan(new StyleSpan(Typeface.BOLD), 0, middle.length(), 33);
    return TextUtils.concat(new CharSequence[]{prefix, middleBold, suffix});
  }

  /**
   * Appends " MB" to whatever AppUtils.formatMegabytes returns for the byte count.
   */
  private static String formatMegabytes(long sizeInBytes) {
    return AppUtils.formatMegabytes(sizeInBytes) + " MB";
  }

  /**
   * Visibility is passed as the raw View constants: 0 is VISIBLE, 4 is INVISIBLE and 8 is GONE.
   */
  private static void setTextAndVisibility(TextView view, int visibility, CharSequence text) {
    view.setVisibility(visibility);
    view.setText(text);
  }

  /**
   * Reads the usage totals on the calling thread and fills the mobile, Wi-Fi, reset and since-date
   * rows. updateText is false on the refresh from onResume and true after a reset.
   */
  private void refreshNetworkUsage(boolean updateText) {
    // Returns early when detached, because getActivity and getString are needed below.
    if (!isAdded()) {
      return;
    }
    if (!updateText) {
      this.resetView.setEnabled(false);
      this.resetView.setText(R.string.storage_management_updating_data_usage);
    }
    DataUsageDatabase usage = new DataUsageDatabase(getActivity());
    DataUsageDatabase.Totals totals = usage.getTotals();
    this.resetView.setEnabled(true);
    this.resetView.setText(R.string.storage_management_reset_text);
    String mobileStr = formatMegabytes(totals.onMobile);
    String wifiText = formatMegabytes(totals.onWifi);
    setTextAndVisibility(this.mobileInfoView, 0, mobileStr);
    setTextAndVisibility(this.wifiInfoView, 0, wifiText);
    // With nothing recorded there is nothing to reset, so the row stays disabled.
    if(totals.onMobile == 0L && totals.onWifi == 0L) {
      resetView.setEnabled(false);
    } else {
      resetView.setEnabled(true);
      resetView.setOnClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
          // Disabling first keeps a second tap from starting a parallel reset while the task runs.
          resetView.setEnabled(false);
          resetView.setText(R.string.storage_management_reseting_data_usage);
          final DataUsageDatabase resetUsage = new DataUsageDatabase(getActivity());
          new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
              // clearUsage runs on a background thread, and onPostExecute then runs on the main
              // thread.
              resetUsage.clearUsage();
              return null;
            }

            @Override
            protected final void onPostExecute(Object result) {
              // The fragment may have been detached while the task ran; in that case neither the
              // reset time nor the UI is touched.
              if (isAdded()) {
                Preferences.getInstance(getActivity()).setLong("last_network_usage_reset_time", System.currentTimeMillis());
                refreshNetworkUsage(true);
              }
            }
          }.execute(new Void[0]);
          // The action is logged when the reset starts, not when it finishes.
          ReadingStreamsLogger.getInstance(StorageManagementFragment.this.getActivity().getBaseContext()).recordAction(ReadingStreamsLogger.Screen.DATA_AND_STORAGE, ReadingStreamsLogger.ActionEvent.RESET_USAGE_DATA);
        }
      });
    }
    Preferences pref = Preferences.getInstance(getActivity());
    String lastresetkey = "last_network_usage_reset_time";
    // Null means no reset time was ever stored, so the since-date row is hidden but keeps its
    // space.
    Long lastresetvalue = pref.getLongOrNull(lastresetkey);
    if (lastresetvalue == null) {
      setTextAndVisibility(this.lastResetView, 4, null);
    } else {
      // The date pattern uses US month names: day, short month, four-digit year, then 12-hour time
      // with AM or PM. The surrounding sentence is formatted in the default locale.
      SimpleDateFormat dateformatter = new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US);
      TextView textview = this.lastResetView;
      String stringpart1 = getString(R.string.storage_management_data_usage_since);
      Object stringpart2 = dateformatter.format(lastresetvalue);
      Locale locale = Locale.getDefault();
      Object[] objsarray = new Object[1];
      objsarray[0] = stringpart2;
      // The string resource is a format pattern whose single argument is the formatted date.
      String return1 = String.format(locale, stringpart1, objsarray);
      setTextAndVisibility(textview, 0, return1);
    }
  }

  /**
   * Nests the streamed-size request inside the permanent one's callback, so the single posted
   * update sees both sizes. With updateText false, it first shows the updating placeholder.
   */
  final void refreshCacheSize(boolean updateText) {
    if(!updateText) {
      totalSizeView.setText(R.string.storage_management_updating_cache_size_value);
    }

    AssetDownloader bookmap = AssetDownloader.getInstance(getActivity());
    bookmap.getCacheSize(StorageMode.PERMANENT, new AssetDownloader.SizeCallback() {
      @Override
      public final void onSize(final int permanentSize) {
        bookmap.getCacheSize(StorageMode.STREAMED, new AssetDownloader.SizeCallback() {
          @Override
          public final void onSize(final int streamedSize) {
            AppUtils.post(new Runnable() {
              @Override
              public final void run() {
                // Checked inside the posted runnable, because the fragment can be detached while
                // the sizes are computed.
                if(!isAdded()) {
                  return;
                }
                 // Example: 3,000,000 permanent plus 1,000,000 streamed bytes shows the total for
                 // 4,000,000 bytes.
                 totalSizeView.setText(formatMegabytes((long)(permanentSize + streamedSize)));
                 // Permanent downloads get their size in bold inside a sentence; at zero the row
                 // is hidden and its text cleared.
                 if(permanentSize != 0 ) {
                   CharSequence unneededtxt = joinWithBoldMiddle(getString(R.string.storage_management_free_up_unneeded_downloads_text_prefix), formatMegabytes(permanentSize), getString(R.string.storage_management_free_up_unneeded_downloads_text_suffix) );
                   setTextAndVisibility(unneededDownloadsView, 0, unneededtxt);
                 } else {
                   unneededDownloadsView.setVisibility(8);
                   unneededDownloadsView.setText(null);
                 }

                 // The cache block and its clear button appear only when streamed data exists.
                 if(streamedSize != 0) {
                   cacheContainer.setVisibility(View.VISIBLE);
                   String cachetxtprefix = getString(R.string.storage_management_free_up_temporary_cache_text_prefix);
                   CharSequence cachecontaintxt = joinWithBoldMiddle(cachetxtprefix, formatMegabytes(streamedSize), getString(R.string.storage_management_free_up_temporary_cache_text_suffix));
                   View resobj = cacheContainer.findViewById(R.id.free_up_temporary_cache_text_view);
                   TextView textview = (TextView) resobj;
                   setTextAndVisibility(textview, 0, cachecontaintxt);
                   String clearcached = getString(R.string.storage_management_clear_recent_items_text);
                   clearCacheView.setText(clearcached);
                   clearCacheView.setClickable(true);
                   clearCacheView.setOnClickListener(new View.OnClickListener(){
                     @Override
                     public final void onClick(View v) {
                       // A non-null dialog means one is already showing, so repeated taps are
                       // ignored.
                       if(clearDialog != null) {
                         return;
                       }
                       clearDialog = new MessageDialog(getActivity(), getString(R.string.storage_management_clear_recent_items_text), getString(R.string.storage_management_clear_recent_items_dialog_description));
                       clearDialog.setCancelable(true);
                       clearDialog.setPositiveButton(getString(R.string.dialog_ok_button), new View.OnClickListener(){
                         @Override
                         public final void onClick(View v){
                           // The field is cleared first, so the next tap can open a fresh dialog.
                           clearDialog.dismiss();
                           clearDialog = null;
                           // If the fragment was detached after the dialog opened, there is no UI
                           // to update and nothing is cleared.
                           if(!isAdded()) {
                             return;
                           }
                           clearCacheView.setText(getString(R.string.storage_management_progress_dialog_clearing_cache));
                           // Clicks stay off while clearing; a later refreshCacheSize that finds
                           // streamed data turns them back on.
                           clearCacheView.setClickable(false);
                           final AssetDownloader clearService = AssetDownloader.getInstance(getActivity());
                           new AsyncTask(){
                             // Submits a ClearContentTask for streamed content to the downloader's
                             // own executor and blocks this pool thread until it finishes. An
                             // interruption or a failure inside the task is logged and returned as
                             // false.
                             private Boolean clearCache() {
                               try{
                                 StorageMode tmpmode = StorageMode.STREAMED;
                                 ClearContentTask clearcachetask = new ClearContentTask(clearService, tmpmode);
                                 Object clearoutput = clearService.executor.submit(clearcachetask).get();
                                 return (Boolean) clearoutput;
                               } catch (InterruptedException | ExecutionException e) {
                                 Log.w("StorageManagementFragment", "Failed to reset cached data", e);
                               }
                               return false;
                             }

                             @Override
                             protected final Object doInBackground(Object[] params) {
                               return clearCache();
                             }

                             @Override
                             protected final void onPostExecute(Object result) {
                               // Follow-up work runs only when the clear returned true and the
                               // fragment is still attached.
                               if ((Boolean) result) {
                                 if(!isAdded()) {
                                   return;
                                 } else {
                                   // After a successful clear, pending license work is queued and
                                   // the library reloads. The size section is then recomputed with
                                   // true, which skips the updating placeholder.
                                   BookLicenseJobIntentService.enqueueProcessPending(getActivity());
                                   MainActivity refreshactivity = (MainActivity) StorageManagementFragment.this.getActivity();
                                   refreshactivity.library.libraryManager.reload(true);
                                   refreshCacheSize(true);
                                 }
                               }
                             }
                           }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                           ReadingStreamsLogger.getInstance(getActivity().getBaseContext()).recordAction(ReadingStreamsLogger.Screen.DATA_AND_STORAGE, ReadingStreamsLogger.ActionEvent.CLEAR_CACHE);
                         }
                       });
                       clearDialog.setNegativeButton(getString(R.string.dialog_cancel_button), new View.OnClickListener(){
                         @Override
                         public final void onClick(View v) {
                           clearDialog.dismiss();
                           clearDialog = null;
                         }
                       });
                       clearDialog.show();
                     }
                   });
                 } else {
                   cacheContainer.setVisibility(View.GONE);
                 }
              }
            });
          }
        });
      }
    });
  }

  /**
   * The showHome argument uses the same key that SettingsFragment reads back in onCreate.
   */
  public static StorageManagementFragment newInstance() {
    StorageManagementFragment fragment = new StorageManagementFragment();
    Bundle args = new Bundle();
    args.putBoolean("MainActivityBaseFragment.showHome", true);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final boolean handleBackPressed() {
    Fragment parent = getParentFragment();
    if (parent instanceof SettingsFragment) {
      return ((SettingsFragment) parent).handleBackPressed();
    }
    return false;
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.fragment_storage_management;
  }

  @Override
  protected final String getTitle() {
    return getString(R.string.settings_data_and_storage);
  }

  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    this.mobileInfoView = (TextView) view.findViewById(R.id.network_usage_mobile_info);
    this.wifiInfoView = (TextView) view.findViewById(R.id.network_usage_wifi_info);
    this.resetView = (TextView) view.findViewById(R.id.network_usage_reset_text_view);
    this.lastResetView = (TextView) view.findViewById(R.id.network_usage_last_reset);
    this.totalSizeView = (TextView) view.findViewById(R.id.storage_info_total_size);
    this.unneededDownloadsView = (TextView) view.findViewById(R.id.free_up_unneeded_downloads_text_view);
    this.cacheContainer = view.findViewById(R.id.cache_clear_container);
    this.clearCacheView = (TextView) view.findViewById(R.id.clear_temporary_cache);
    // Placeholders until onResume fills in real values: dashes for sizes, reset disabled, the
    // since-date row invisible and the size rows gone.
    setTextAndVisibility(this.mobileInfoView, 0, "—" + " MB");
    setTextAndVisibility(this.wifiInfoView, 0, "—" + " MB");
    this.resetView.setEnabled(false);
    setTextAndVisibility(this.lastResetView, 4, null);
    this.totalSizeView.setText("—" + " MB");
    this.unneededDownloadsView.setVisibility(8);
    this.cacheContainer.setVisibility(8);
    return view;
  }

  public final void onPause() {
    super.onPause();
    // The screen view is recorded on pause, while onResume flushes pending events.
    ReadingStreamsLogger.getInstance(getActivity().getBaseContext()).recordScreen(ReadingStreamsLogger.Screen.DATA_AND_STORAGE);
  }

  public final void onResume() {
    super.onResume();
    // Both refreshes run on every resume, so values that changed while the screen was hidden are
    // picked up.
    refreshNetworkUsage(false);
    refreshCacheSize(false);
    ReadingStreamsLogger.getInstance(getActivity().getBaseContext()).recordEventFlush(ReadingStreamsLogger.Screen.DATA_AND_STORAGE);
  }


}
