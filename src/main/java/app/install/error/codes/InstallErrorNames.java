/*
 * Two lookup tables keyed by the same negative install error codes, filled once in the static
 * initializer when the class loads. One maps a code to its readable message, the other to its
 * constant name. A code not listed, such as -1 or 0, yields null from either map's get, so callers
 * must handle a missing entry.
 */
package app.install.error.codes;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-update library's install error codes: the text of each code and the name of its
 * InstallErrorCode constant, as InstallErrorException puts them into its message.
 */
public final class InstallErrorNames {

  /**
   * HashMap keeps no order, so looping over the entries does not follow the codes' order.
   */
  public static final Map<Integer, String> messages = new HashMap<>();
  public static final Map<Integer, String> codeNames = new HashMap<>();

  static {
    messages.put(-2, "An unknown error occurred.");
    messages.put(-3, "The API is not available on this device.");
    messages.put(-4, "The request that was sent by the app is malformed.");
    messages.put(-5, "The install is unavailable to this user or device.");
    messages.put(
        -6,
        "The download/install is not allowed, due to the current device state (e.g. low battery, low disk space, ...).");
    messages.put(-7, "The install/update has not been (fully) downloaded yet.");
    messages.put(-8, "The install is already in progress and there is no UI flow to resume.");
    messages.put(-9, "The Play Store app is either not installed or not the official version.");
    messages.put(
        -10,
        "The app is not owned by any user on this device. An app is \"owned\" if it has been acquired from Play.");
    messages.put(-100, "An internal error happened in the Play Store.");

    // Keep this key set identical to the one in messages so every code has both a message and a
    // name.
    codeNames.put(-2, "ERROR_UNKNOWN");
    codeNames.put(-3, "ERROR_API_NOT_AVAILABLE");
    codeNames.put(-4, "ERROR_INVALID_REQUEST");
    codeNames.put(-5, "ERROR_INSTALL_UNAVAILABLE");
    codeNames.put(-6, "ERROR_INSTALL_NOT_ALLOWED");
    codeNames.put(-7, "ERROR_DOWNLOAD_NOT_PRESENT");
    codeNames.put(-8, "ERROR_INSTALL_IN_PROGRESS");
    codeNames.put(-9, "ERROR_PLAY_STORE_NOT_FOUND");
    codeNames.put(-10, "ERROR_APP_NOT_OWNED");
    codeNames.put(-100, "ERROR_INTERNAL_ERROR");
  }
}
