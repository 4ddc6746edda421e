/*
 * StoreCheck looks for a helper executable in the macOS directory, records its CRC32, makes it
 * executable and runs it with "-check". The program's output goes into the static lastCheck. When
 * the file is absent, lastCheck records its canonical path instead. The static fields hold the
 * latest result for later reading.
 */
package ss.license;

import java.io.File;
import java.util.zip.CRC32;

import ss.supersync.Globals;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.ProcessShop;

public class StoreCheck
{

  public static String lastCheck = "none";
  public static long crc = 0L;
  
  public static void checkStoreReceipt() throws Exception
  {
    String fn = "supersync_vsr";
    File f = new File(Globals.getInstance().getMacOSDir(),fn);
    
    DebugLog.println(f.getAbsolutePath()+" "+f.exists());
 
    if (f.exists())
    {
      crc = checksum(f);
      DebugLog.println("Checksum: "+crc);
      
      PlatformUtils.chmod(f);
      
      String cmd[] =  new String[] {f.getAbsolutePath(),"-check"};

      long s = System.currentTimeMillis();
      
      String result = ProcessShop.exec(cmd);
      
      
      long t = System.currentTimeMillis()-s;
      DebugLog.println(result+"\nIn "+t+" ms");
      lastCheck = result;
    }
    else
    {
      lastCheck = "No file: "+f.getCanonicalPath();
   
    }
    
  }

  
  /**
   * An empty file throws rather than producing a checksum.
   */
  public static long checksum(File f) throws Exception
  {
    byte[] buf = FileShop.readFile(f);
    if (buf.length==0) throw new Exception("File size 0");
    
    
    CRC32 crc= new CRC32();
    crc.update(buf);
    return crc.getValue();
  }
  
}
