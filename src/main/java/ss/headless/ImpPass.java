package ss.headless;

import ss.license.LicenseManager;
import ss.license.LicenseState;

/** The headless server's licence: no licence file, state none, demo, no features (key "PB1"). */
public class ImpPass extends LicenseManager.NoLicense
{
  @Override
  public LicenseState getState()
  {
    return LicenseState.none;
  }

  @Override
  public boolean isValid()
  {
    return true;
  }

  @Override
  public String inspect(String sep)
  {
    return "License: " + getState() + " (headless server)" + sep;
  }
}
