package ss.license;

/** Checked exception: the licence data or resource is missing. */
public class LicenseNotFoundException extends Exception
{
  public LicenseNotFoundException(String msg)
  {
    super(msg);
  }
}
