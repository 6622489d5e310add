package com.siemens.spcconnect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.siemens.spclib.CommonApplication;

/**
 * SPC Connect application class.
 */
public class SpcApplication extends CommonApplication {

  /***
   * Checks the EULA2, EULA3 and EULA4 acceptance flags in order.
   * @return identifier of the next EULA to display, or null if all are accepted
   */
  @Override
  public String nextAcceptanceIdentifier() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // A missing flag counts as not accepted, so a fresh install starts at EULA2, and each later
    // flag is only checked once every earlier one is set.
    if (!prefs.getBoolean("EULA2", false)) {
      return "showAcceptance2";
    } else if (!prefs.getBoolean("EULA3", false)) {
      return "showAcceptance3";
    } else if (!prefs.getBoolean("EULA4", false)) {
      return "showAcceptance4";
    } else {
      return null;
    }
  }

  @Override
  public String hockeyAppIdentifier()
  {
    return "YOUR_HOCKEYAPP_APP_ID";
  }
}
