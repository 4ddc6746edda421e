package ss.license;

/** The states a licence can be in. */
public enum LicenseState
{
  unknown, none, current, needActivate, expiredLicense, expiredApp, faulty;

  public boolean isExpired()
  {
    return this == expiredApp || this == expiredLicense;
  }
}
