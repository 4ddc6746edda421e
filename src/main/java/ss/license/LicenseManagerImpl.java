/*
 * LicenseManagerImpl loads a license once at construction and turns it into a single cached
 * LicenseState. load picks a config resource by platform and kind, reads a hex public key and a
 * Blowfish passphrase from it, then decrypts either the user's license file or a bundled data
 * resource and parses the result into lic. determineState checks expiry, then the DSA signature
 * over lic.format() against the key, then the order date. getState only returns the stored result.
 * Any failure during load aborts construction with a RuntimeException that carries the accumulated
 * debug text.
 */
package ss.license;

import BlowfishJ.BlowfishEasy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;
import java.util.Properties;

import ss.platform.Platform;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.supersync.Version;
import ss.util.ByteHex;
import ss.util.DateParser;
import ss.util.KeyUtil;
import ss.util.log.DebugLog;

public class LicenseManagerImpl extends LicenseManager implements SuperSyncConstants
{
  private long expTime =-1;
  private byte[] key;

  /**
   * This stays null until load parses a license; until then getFeature returns null and daysLeft
   * returns -2.
   */
  protected License lic;
  public byte[] raw;


  /**
   * Every message logged during load accumulates here so the constructor can attach it to its
   * exception.
   */
  String debug = "";
  LicenseState state = LicenseState.unknown;
  
  
  private static final String algorithm = "DSA"; 
  
  
  private void debug(Object t)
  {
    debug = debug+t;
    System.err.println(t);
  }
  
  protected void load() throws IOException,LicenseNotFoundException
  {
    
    String mw = Platform.winMacLin();
    
    String typ;
    if (hasLicenseFile())
    {
     typ="reg";
    }
    else
    {
      typ = "demo";
    }
    
    debug("Start as "+typ);
    
    
    // The order matters: the file check chooses reg or demo, and app-store and beta builds then
    // override both. A beta build therefore reads its bundled data even when a license file
    // exists.
    if (Platform.isAppStore())
    {
      typ = "app";
    }
    else
    if (Version.isBeta)
    {
      typ="beta";
    }
    
    
    // For a demo start this names /resources/<platform>_demo.cfg, and the license data comes from
    // /resources/<platform>_demo1.dat.
    String r = "/resources/"+mw+"_"+typ+".cfg";
    debug("Loading "+r);
    
    InputStream is = LicenseManagerImpl.class.getResourceAsStream(r);

    if (is==null)
      throw new IOException("resource not found "+r);
    
    debug("is "+is);

    try
      {

       
        
        Properties p = new Properties();
        p.load(is);
        debug("Loaded");
        String pk = p.getProperty("pk");
        String bl = p.getProperty("bf");
        

        if (pk==null)
          throw new LicenseNotFoundException("pk null");
        
        if (bl==null)
          throw new LicenseNotFoundException("bl null");

        // The pk property is hex-decoded into the encoded public key that verify uses.
        key = ByteHex.convert(pk);

        InputStream keyInput = null;
        
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try
        {

        
        if (typ.contains("reg"))
        {
          keyInput = new FileInputStream(Globals.getLicenseFile());
        }
        else
        {
          keyInput = LicenseManagerImpl.class.getResourceAsStream("/resources/"+mw+"_"+typ+"1.dat");
        }
          
       if (keyInput==null) throw new LicenseNotFoundException("No keyInput");
       

       debug("keyInput "+keyInput);
        
      while (true)
      {
        int c = keyInput.read();
        if (c==-1)
          break;
      
        bas.write((byte)c);
              
      }
      

      }
      finally
      {
        if (keyInput!=null)
          keyInput.close();
      }

      debug("blow key loaded");
      BlowfishEasy bfe = new BlowfishEasy(bl.toCharArray());
      
      // The encrypted bytes become a string using the platform default charset before decryption.
      String enc = new String(bas.toByteArray());
      debug("enc="+enc);
       
      String rs = bfe.decryptString(enc);
      

      raw = rs.getBytes();
      lic = License.loadLicense(new ByteArrayInputStream(raw));      
      
      String s = lic.getFeature("Kind");
      debug("LM: Impl done: ..."+s);
      debug(lic.format());
      
      setState(determineState());
      debug("state="+state);
      
      // The log is cleared only after a complete load, so a failure anywhere earlier leaves the
      // full trace for the constructor.
      debug = "";
      
      }
    finally
    {
      is.close();

    }
  }



  private boolean hasLicenseFile()
  {
    return Globals.getLicenseFile().exists();
  }
  
  protected LicenseManagerImpl()
  {
    try
    {
      load();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage()+" debug:"+debug);
    }
  }



  /**
   * This returns true only when the UID feature is exactly "PB1".
   */
  @Override
  public boolean isBeta()
  {
    String p = getFeature("UID");
    if ("PB1".equals(p)) return true;
    return false;
  }
  
  
  /**
   * No license, a missing UID or the value "DEMO1" all count as demo; any other UID is left to the
   * base class.
   */
  @Override
  public boolean isDemo()
  {
    
    String p = getFeature("UID");
    if (p==null) return true;
    if ("DEMO1".equals(p)) return true;

    return super.isDemo();
  }


  /**
   * Any error returns false instead of throwing and is recorded in debug, so a bad key or provider
   * makes the license faulty rather than crashing the load.
   */
  private boolean verify(String data, byte[] signedData, byte[] encodedKey)
  {

    try
    {
      Signature sig;

      sig = Signature.getInstance(algorithm);


      PublicKey k = KeyUtil.getPublic(encodedKey);


      sig.initVerify(k);

      // The default-charset bytes of the formatted license are what the signature is checked
      // against.
      sig.update(data.getBytes());

      boolean ver = sig.verify(signedData);

      return ver;
    }   
    catch (Throwable t)
    {
      debug ="Error on sig check:"+t;
      DebugLog.report(t, "err on sig verify");
      return false;
    }

  }
  
  
  private void setState(LicenseState s)
  {
    state = s;
  }
  
  
  
  @Override
  public boolean isValid()
  {
    boolean valid = true;
    if (!isDemo())
      if (Platform.isLinux())
      {
      }
    
    
    
    return valid;
  }
  
  
  
  /**
   * The result is -2 when there is no license or no expiration, and -1 when the expiration is
   * blank or contains "never". Otherwise it is the whole days remaining plus one, floored at 0.
   * Since the division truncates toward zero, 36 hours left gives 2, 10 hours past gives 1, and 30
   * hours past gives -1, which becomes 0.
   */
  public int daysLeft()
  {
    if (lic==null) return -2;
    String expiration = lic.getExpiration();
    if (expiration==null) return -2;
    if (expiration.trim().length()==0||
        expiration.indexOf("never") != -1)
    {
      return -1;
    }
    
    Date licDate = DateParser.toUtilDate(expiration);
    long time = licDate.getTime();
    long days = ((long)time-(long)System.currentTimeMillis());
    int d = (int)(days/(86400L*1000L));
    int f = (d+1);
    if (f < 0) return 0;
    
    return (f);
  }
  
  /**
   * The checks run in this order: no license gives none; zero days left gives expiredApp; a
   * missing or failing signature gives faulty; a missing Date feature gives needActivate; an empty
   * date gives expiredLicense; a short or non-numeric date gives faulty; a number below the
   * threshold gives expiredLicense; anything else is current. The daysLeft values -1 and -2 pass
   * the expiry check.
   */
  private LicenseState determineState()
  {
    try
    {
      if (lic==null) return LicenseState.none;
      if (daysLeft()==0) return LicenseState.expiredApp;
      
      String signature = lic.getSignature();



      boolean valid = false;
      if (signature != null)     
      {
        valid = verify(lic.format(),ByteHex.convert(signature),key);   
      } 

      if (!valid) return LicenseState.faulty;
    
    
      String orderDate = getFeature("Date");
      if (orderDate==null) return LicenseState.needActivate;

      if (orderDate.length()==0) { return LicenseState.expiredLicense;  }
      if (orderDate.length()< 10)
      {
        return LicenseState.faulty;
      }
      // The first ten characters are taken with hyphens removed, so a yyyy-mm-dd prefix becomes an
      // eight-digit number that can be compared numerically.
      String dt = orderDate.substring(0,10).replaceAll("-","");


      try {

        int od = Integer.parseInt(dt);
        if (od<20100101)
        {
          return LicenseState.expiredLicense;
        }
      }catch (Throwable th) { return LicenseState.faulty; }
     
      return LicenseState.current;
    }
    catch (Throwable th)
    {
      th.printStackTrace();
      return LicenseState.faulty;

    }
    
  }
  
  @Override
  public LicenseState getState()
  {
    return state;  
  }
  
  /**
   * Returns null whenever no license is loaded.
   */
  @Override
  public String getFeature(String name)
  {
    if (lic!=null) return lic.getFeature(name);
    return null;
  }
  
 
  /**
   * The state line comes first, followed by the license's own inspection text when a license is
   * loaded.
   */
  @Override
  public String inspect(String sep)
  {
    String out = "License: "+state+sep;     
    
    if (lic!=null)
   out = out+lic.inspect(sep);    
    return out;
  }
  
}
