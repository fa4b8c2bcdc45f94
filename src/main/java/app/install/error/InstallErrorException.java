/*
 * An ApiException for Play in-app update install failures that carries the numeric install error
 * code as its status.
 */
package app.install.error;

import app.install.error.codes.InstallErrorNames;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.play.core.install.model.InstallErrorCode;

import java.util.Locale;

public class InstallErrorException extends ApiException {

  public InstallErrorException(int errorCode) {
    // The message is built by a static helper because nothing else can run before the super call.
    super(new Status(errorCode, buildMessage(errorCode)));
    // The zero check can only follow the super call, so the status is built first and then the
    // exception is thrown.
    if (errorCode == InstallErrorCode.NO_ERROR) {
      throw new IllegalArgumentException("errorCode should not be 0.");
    }
  }

  private static String buildMessage(int errorCode) {
    // The name and reference suffix appear only when both maps know the code; otherwise the
    // message ends after the colon.
    return String.format(
        Locale.getDefault(),
        "Install Error(%d): %s",
        errorCode,
        InstallErrorNames.messages.containsKey(errorCode)
                && InstallErrorNames.codeNames.containsKey(errorCode)
            ? InstallErrorNames.messages.get(errorCode)
                + " (https://developer.android.com/reference/com/google/android/play/core/install/model/InstallErrorCode#"
                + InstallErrorNames.codeNames.get(errorCode)
                + ")"
            : "");
  }
}
