package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Rollout manager.
 */
public class RolloutManager {

  private final static String logTag = RolloutManager.class.getSimpleName();

  /**
   * Holds the last calculated rollout state.
   */
  private static RolloutState state = RolloutState.UNSET;

  /**
   * Last known rollout state, taken from the config or read from storage.
   */
  private static RolloutState cachedState = RolloutState.UNSET;

  // Obfuscated strings, decoded when the class is loaded.
  private static final String[] STRINGS = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
  };

  /**
   * Init rollout manager.
   *
   * @param context Context.
   * @param appKey  Application key.
   * @param rules   Rules.
   */
  public static void initialize(Context context, String appKey, RolloutRules rules) {
    int flag = Apptimize.branchFlag;
    state = RolloutState.INACTIVE;

    loadState(context);

    UUID installationId;
    try {
      installationId = UUID.fromString(appKey);
    } catch (Exception e) {
      return;
    }

    // Each step settles the state unless the branch flag is set.
    decided:
    {
      if (rules.bypassesSampling()) {
        if (cachedState != RolloutState.UNSET) {
          state = cachedState;
          if (flag == 0) {
            break decided;
          }
        }
        if (rules.isEnabled()) {
          state = RolloutState.ACTIVE;
          if (flag == 0) {
            break decided;
          }
        }
        state = RolloutState.INACTIVE;
        if (flag == 0) {
          break decided;
        }
      }

      if (cachedState != RolloutState.UNSET) {
        state = cachedState;
        if (flag == 0) {
          break decided;
        }
      }

      if (rules.isEnabled()) {
        if (isInRollout(installationId, RolloutState.ACTIVE)) {
          state = RolloutState.ACTIVE;
        } else {
          state = RolloutState.EXCLUDED;
        }
        if (state != RolloutState.ACTIVE || !isInRollout(installationId, RolloutState.RUNNING)) {
          break decided;
        }
        state = RolloutState.RUNNING;
        if (flag == 0) {
          break decided;
        }
      }

      if (isInRollout(installationId, RolloutState.OPTED_OUT)) {
        state = RolloutState.OPTED_OUT;
        if (flag == 0) {
          break decided;
        }
      }
      if (isInRollout(installationId, RolloutState.RUNNING)) {
        state = RolloutState.RUNNING;
      }
    }

    DebugLogger.logDebugLocal(logTag, STRINGS[5] + state.getValue());
  }

  public static int getStateValue() {
    return state.getValue();
  }

  /**
   * @return True if the state is active or running, false otherwise.
   */
  public static boolean isActive() {
    return state == RolloutState.ACTIVE || state == RolloutState.RUNNING;
  }

  /**
   * @return True if the state is opted out, false otherwise.
   */
  public static boolean isOptedOut() {
    return state == RolloutState.OPTED_OUT;
  }

  /**
   * @return True if the state is running, false otherwise.
   */
  public static boolean isRunning() {
    return state == RolloutState.RUNNING;
  }

  /**
   * Checks if the installation id should be in the specified state.
   * The lower bits of the id are converted to a value between 0 and 1.
   *
   * @param id    Install ID
   * @param state State
   * @return True if it is, false otherwise.
   */
  private static boolean isInRollout(UUID id, RolloutState state) {
    if (cachedState == state) {
      return true;
    }
    double threshold = state.getFraction();
    long lowerBits = id.getLeastSignificantBits() & 0xfffffff;
    double fraction = (double) lowerBits / 268435455.0;
    return fraction < threshold;
  }

  /**
   * Reads the last calculated rollout state from the config or from storage.
   */
  private static void loadState(Context context) {
    int flag = Apptimize.branchFlag;

    // config specifies the state
    if (Config.rolloutState != RolloutState.UNSET) {
      cachedState = Config.rolloutState;
      DebugLogger.logDebugLocal(logTag, STRINGS[2] + cachedState.getValue());
      return;
    }

    cachedState = RolloutState.UNSET;

    long savedState = cachedState.getValue();

    File file = new File(STRINGS[4], STRINGS[0]);
    String contents = Utils.readFileContents(file);
    if (contents != null) {
      try {
        savedState = Long.parseLong(contents);
      } catch (Exception e) {
        DebugLogger.logDebugLocal(logTag, STRINGS[1] + contents, e);
      }
    }

    for (RolloutState s : RolloutState.values()) {
      if (s.getValue() == savedState) {
        cachedState = s;
        if (flag == 0) {
          break;
        }
      }
      if (flag != 0) {
        break;
      }
    }

    if (contents != null) {
      DebugLogger.logDebugLocal(logTag, STRINGS[3] + cachedState.getValue());
    }
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 44;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 9;
          break;
        default:
          key = 121;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
