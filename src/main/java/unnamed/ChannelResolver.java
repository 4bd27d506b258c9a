/*
 * Looks up configuration strings for the current deployment stage. resolveEnvironment picks BETA,
 * GAMMA or PROD, first from a marker file in the app's private files and otherwise from the build
 * type. getValue then reads the key from that stage's map in valuesByEnvironment, which must be
 * filled before getValue is first called.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public final class ChannelResolver {
    public static Map<DeploymentStage, Map<String, String>> valuesByEnvironment;

    private static DeploymentStage resolveEnvironment(Context context) {
        File flag = context.getFileStreamPath("NOTIFICATIONS_BUILD");
        if (flag.exists()) {
            try {
                String stage = StreamUtils.readString(new FileInputStream(flag));
                if (stage != null) {
                    stage = stage.trim();
                }

                if (DeploymentStage.BETA.toString().equals(stage)) {
                    return DeploymentStage.BETA;
                } else if (DeploymentStage.GAMMA.toString().equals(stage)) {
                    return DeploymentStage.GAMMA;
                } else if (DeploymentStage.PROD.toString().equals(stage)) {
                    return DeploymentStage.PROD;
                } else {
                    // Unrecognized file contents fall back to PROD, just as read failures do
                    // below.
                    return DeploymentStage.PROD;
                }
            } catch (FileNotFoundException e) {
                return DeploymentStage.PROD;
            } catch (IOException e) {
                return DeploymentStage.PROD;
            }
        } else {
            // With no marker file present, internal builds resolve to GAMMA and all other builds
            // to PROD.
            return BuildInfo.isInternalBuild() ? DeploymentStage.GAMMA : DeploymentStage.PROD;
        }
    }

    public static String getValue(String key, Context context) {
        // Only the empty string is rejected here; a null key does not match this check.
        if ("".equals(key)) {
            throw new IllegalArgumentException("Cannot get pubsub value with a null key");
        } else {
            String result = null;
            Map<String, String> values = valuesByEnvironment.get(resolveEnvironment(context));
            if (values != null) {
                result = values.get(key);
            } else {
                // A stage with no map throws, while a missing key inside an existing map returns
                // null.
                throw new RuntimeException("Could not find value for key " + key);
            }
            return result;
        }
    }
}
