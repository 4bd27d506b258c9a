/*
 * Writes profiling events to the debug log as JSON, each line prefixed with "PROF:". Timer starts,
 * phase starts and timer ends each build a JSONObject holding a type and the timer label. Timer
 * events can also carry a metadata array of label and value pairs. Every public entry point does
 * nothing unless the enabled flag is true.
 */
package unnamed;

import android.util.Log;

import java.util.AbstractMap.SimpleEntry;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Profiler {
   private static final String TAG = Class.class.getSimpleName();
   private static boolean enabled;

   public static void startTimer(String label) {
      // A timer start with no timer tag, phase or metadata.
      logEvent(true, label, null, null, null, null);
   }

   public static void startPhase(String timerLabel, String phaseLabel,
                                 String phaseTag) {
      // Phase events never carry timerTag or metadata, because logEvent adds those only when
      // isTimer is true.
      logEvent(false, timerLabel, null, phaseLabel, phaseTag, null);
   }

   public static void startTimerWithMetadata(String timerLabel, String timerTag, String phaseLabel, String phaseTag, List<? extends SimpleEntry<String, ?>> metadataList) {
      logEvent(true, timerLabel, timerTag, phaseLabel, phaseTag, metadataList);
   }

   public static void endTimerWithMetadata(String timerLabel, List<? extends SimpleEntry<String, ?>> metadataList) {
      if (enabled) {
         try {
            JSONObject data = new JSONObject();
            data.put("type", "timerEnd");
            data.put("timer", timerLabel);
            addMetadata(data, metadataList);
            // Example: endTimer("load") logs PROF:{"type":"timerEnd","timer":"load"}. With no
            // metadata list, the metadata key is left out.
            Log.d(TAG, "PROF:" + data.toString());
         } catch (JSONException e) {
            // A JSON error, such as a non-finite double value, is rethrown as an unchecked
            // exception.
            throw new RuntimeException(e);
         }
      }
   }

   private static void addMetadata(JSONObject data,
                                   List<? extends SimpleEntry<String, ?>> metadataList)
         throws JSONException {
      // A null list leaves out the metadata key. An empty list gives "metadata":[].
      if (metadataList != null) {
         JSONArray metaInfo = new JSONArray();
         Iterator iter = metadataList.iterator();

         while (iter.hasNext()) {
            SimpleEntry<String, Object> entry =
                  (SimpleEntry) iter.next();
            JSONObject meta = new JSONObject();
            meta.put("label", entry.getKey());
            meta.put("value", entry.getValue());
            metaInfo.put(meta);
         }

         data.put("metadata", metaInfo);
      }
   }

   private static void logEvent(boolean isTimer, String timerLabel,
                                String timerTag, String phaseLabel,
                                String phaseTag,
                                List<? extends SimpleEntry<String, ?>> metadataList) {
      if (enabled) {
         try {
            JSONObject data = new JSONObject();
            // Example: startPhase("load","parse","p1") logs
            // {"type":"phaseStart","timer":"load","phase":"parse","phaseTag":"p1"}.
            data.put("type", isTimer ? "timerStart" : "phaseStart");
            data.put("timer", timerLabel);
            if (isTimer) {
               data.put("timerTag", timerTag);
            }

            // JSONObject.put with a null value removes the key. So null phase fields and a null
            // timerTag, as from startTimer, are absent from the output rather than written as
            // null.
            data.put("phase", phaseLabel);
            data.put("phaseTag", phaseTag);
            if (isTimer) {
               addMetadata(data, metadataList);
            }

            Log.d(TAG, "PROF:" + data.toString());
         } catch (JSONException e) {
            throw new RuntimeException(e);
         }
      }
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static void endTimer(String timerLabel) {
      endTimerWithMetadata(timerLabel, null);
   }
}
