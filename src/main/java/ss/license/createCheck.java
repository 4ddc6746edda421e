package ss.license;

import ss.util.NuUtils;

/** Prints the integrity lines (M&lt;index&gt;=hash, as SuperSync.preload reads them) for the given files. */
public class createCheck
{
  public static void main(String[] files)
  {
    if (files == null) return;
    for (int x = 0; x < files.length; x++)
      System.out.println("M" + x + "=" + NuUtils.checkIntegrity(files[x]));
  }
}
