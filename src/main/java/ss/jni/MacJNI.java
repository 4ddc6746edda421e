package ss.jni;

import ss.util.log.DebugLog;

/** Mac native (JNI) helpers; the native library exists only in the Mac bundle. */
public class MacJNI
{
  public static void main(String[] args)
  {
    DebugLog.println("MacJNI: the Mac native library is not available on this platform.");
  }
}
