package ss.license;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;

import ss.supersync.SuperSync;
import ss.util.log.DebugLog;

/**
 * The licence singleton, made from the class in im. When that class fails to load its licence,
 * the failure is reported, SuperSync.licenseProblem is set and a manager with no licence is used.
 */
public abstract class LicenseManager
{
  public static Class<?> im = LicenseManagerImpl.class;
  private static LicenseManager instance;

  public LicenseManager()
  {
  }

  public static synchronized LicenseManager getInstance()
  {
    if (instance == null)
      instance = create();
    return instance;
  }

  /** Drops the current manager and makes a new one, e.g. after a licence file was written. */
  public static synchronized LicenseManager refresh()
  {
    instance = create();
    return instance;
  }

  private static LicenseManager create()
  {
    try
    {
      Constructor<?> c = im.getDeclaredConstructor();
      c.setAccessible(true);
      return (LicenseManager) c.newInstance();
    }
    catch (Throwable th)
    {
      if (th instanceof InvocationTargetException) th = th.getCause();
      DebugLog.report(th, "Unable to load the license: " + th.getMessage());
      SuperSync.licenseProblem = true;
      return new NoLicense();
    }
  }

  public abstract LicenseState getState();

  public abstract boolean isValid() throws GeneralSecurityException;

  public abstract String getFeature(String name);

  public abstract boolean isBeta();

  public boolean isDemo()
  {
    return getState() != LicenseState.current;
  }

  public abstract String inspect(String sep);

  public boolean isCurrent()
  {
    return getState() == LicenseState.current;
  }

  public boolean isAppExpired()
  {
    return getState() == LicenseState.expiredApp;
  }

  /** The manager used when no licence could be loaded: state unknown, demo, nothing valid. */
  public static class NoLicense extends LicenseManager
  {
    @Override
    public LicenseState getState()
    {
      return LicenseState.unknown;
    }

    @Override
    public boolean isValid()
    {
      return false;
    }

    @Override
    public String getFeature(String name)
    {
      return null;
    }

    @Override
    public boolean isBeta()
    {
      return false;
    }

    @Override
    public String inspect(String sep)
    {
      return "License: " + getState() + " (none loaded)" + sep;
    }
  }
}
