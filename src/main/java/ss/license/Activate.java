/*
 * Activate requests a license from a remote activation endpoint, writes the returned license block
 * to the license file and revalidates it through the license manager. doImport takes the same
 * block pasted in by a user. run builds the query URL, and doActivateRequest fetches the reply.
 * processContent then either saves the text between the licensedata markers or copies the server's
 * "Error: " message into error. The public error field carries the result of every path: it is
 * cleared or set along the way, and an empty error after run means success. startState and
 * endState hold the manager's state before and after an activation.
 */
package ss.license;

import java.io.File;
import java.net.URL;

import ss.platform.IProgress;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.util.ComputerID;
import ss.util.StringUtil;
import ss.util.shop.FileShop;
import ss.util.shop.URLShop;

public class Activate
{
  /**
   * These markers delimit the license payload inside a server reply or pasted text; processContent
   * keeps only what lies between them.
   */
  static final String startLicense = "<licensedata>";
  static final String endLicense = "</licensedata>";
  /**
   * An empty value means the last operation succeeded; run resets it at the start and tests its
   * length at the end.
   */
  public String error = "";
  public final String cid;
  public LicenseState startState;
  public LicenseState endState = LicenseState.unknown;

  
  public Activate()
  {
    // The ID is computed once per instance, and run refuses to proceed if it is null or shorter
    // than three characters.
    this.cid = ComputerID.getHashString();
    
  }
  

  /**
   * The state is read before the request and again after it, so callers can compare startState
   * with endState to see what the activation changed.
   */
  public boolean run(String reg,String name,IProgress progress)
  {
    error = "";
    startState = LicenseManager.getInstance().getState();
    
    
    
    if (cid==null||cid.length()<3)
    {
      error = "CID error with activation. Please contact support.";
      return false;
    }
    Globals.getInstance().cid = cid;
    
    
    String baseUrl="http://licensing.example/activate.php";

    String url = baseUrl+"?reg="+reg+ "&cid="+cid+"&vers="+20140916;
    
    

    {
      // This block has no condition, so every request carries force_old=1.
      url = url + "&force_old=1";
    }
        
    // The name is sent only when it has 1 to 19 characters and contains no semicolon; a
    // 25-character name, for example, is silently left out of the URL.
    if (name!=null&&name.length()>0&&name.length()<20)
    {
      if (name.indexOf(";")==-1)
      {
        url = url + "&name="+URLShop.urlEncode(name);
      }
    }
    
    doActivateRequest(url,null, progress);

    // The reg code is stored in user settings only when Globals no longer reports demo mode after
    // the request.
    if (!Globals.isDemo()) {
      Globals.getInstance().licenseCode = reg;
      SuperSync.instance.saveUserSettings();
    }

    
    endState = LicenseManager.getInstance().getState();
    
    return error.length() == 0;
  }

  /**
   * Any exception from parsing the URL, fetching the reply or processContent, including a failed
   * license validation, is caught here and turned into a wrapped message that includes the
   * computer ID. With a null progress nothing is reported while connecting.
   */
  private void doActivateRequest(String url,String customPath, IProgress progress)
  {
    try {
      if (progress!=null)
      {
        progress.setTaskAsync("Activating...","Connecting to licensing.example...");
        progress.println("url = "+ url);
      }

      URL endpoint = new URL(url);

      String content = FileShop.getContent(endpoint);
      
      System.err.println(content);
    
      processContent(content,customPath);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      error = "Sorry! An error occurred connecting to the activation server. "+
          "\n\nPlease try later. "+
          "\nIf you do not have network access, you may register manually at:"+
          "\nhttp://www.licensing.example/gencode.php "+
          "\n\nYou can also register by emailing your reg code and computer ID ["
              +Globals.getInstance().cid+"] to support@licensing.example "+
              " \n\nThe error message is: "+e.getMessage();
      error = StringUtil.wrap(error,60);
    }
  }

    /**
     * Only ASCII uppercase letters and digits are kept, so "ab-C9" becomes "C9"; lowercase letters
     * are dropped as well.
     */
    public String stripNonAscii(String s)
    {
        String out = "";
        for(int x=0; x<s.length(); x++) 
        {
            int c = (int)s.charAt(x);
            boolean isAZ = (c>='A'&&c<='Z');
            boolean is09 = (c>='0'&&c<='9');                    
            if (isAZ||is09) out = out+s.charAt(x);                 
        }

        return out;
    }
    

  

  /**
   * If both markers are found, only the tagged block is kept; otherwise the whole text is wrapped
   * in markers. The result, markers included, must be longer than 200 characters before
   * processContent runs, so empty or short pastes end with the import error.
   */
  public boolean doImport(String content)
  {
    if (content != null)
    {
      int startIdx = content.indexOf(startLicense);
      int endIdx = content.indexOf(endLicense,startIdx);
      if (startIdx!=-1&&endIdx!=-1)
        content = content.substring(startIdx,endIdx+endLicense.length());
      else
        content = startLicense+content+endLicense;

      if (content.length() > 200)  
      {
        try
        {
          processContent(content,null);
          return true;
        }
        catch (Exception e)
        {
          error = "Error importing your license.. Please let support know.\n"+ "The error message is " +e.getMessage()+"";
          return false;
        }
      }
    }
    error = "Unable to import your reg code. Please select the emailed code and copy it, then try again.";
    return false;
  }



  /**
   * ASCII letters and digits are kept. If every character qualified, the input string is returned
   * as is; otherwise the filtered copy is returned, so "AB\nCD" becomes "ABCD".
   */
  private static String trimHex(String in)
  {
    String out = "";
    int x=0;
    boolean ok=true;
    while(x<in.length())
    {
      char c = in.charAt(x);
      if (c >= '0' && c <= '9' ||
          c >= 'a' && c <= 'z' ||
          c >= 'A' && c <= 'Z')
      {
        out+=c;
      }
      else
      {
        ok = false;            
      }
      x++;           
    }
    if (ok)
      return in;
    else
      return out;
  }


  /**
   * With no customPath, the default license file is written and the license is reset. If the
   * result is invalid, the stored code is cleared, the file deleted, the license reset a second
   * time so the removal takes effect, and an exception is thrown. A custom path is only written.
   * Without the start marker, the text after "Error: " becomes error; if that is missing too, an
   * exception is thrown.
   */
  private void processContent(String content,String customPath) throws Exception
  {
    int startIdx = content.indexOf(startLicense);

    if (startIdx != -1)
    {
      // The payload is cut from just after the start marker to the first end marker.
      String reg = content.substring(startIdx+startLicense.length(),content.indexOf(endLicense));
      reg = trimHex(reg);
      String path = customPath;
      if (customPath==null)
        path = Globals.getLicenseFile().getAbsolutePath();

      File f = new File(path);

      FileShop.writeFile(f,reg,true);

      if (customPath!=null)
      {
        System.err.println("Wrote license to:"+f.getAbsolutePath());
      }
      else
      {
        SuperSync.instance.resetLicense();
        LicenseManager lm = LicenseManager.getInstance();
        if (!lm.isValid())
        {
          Globals.getInstance().licenseCode = "";
          f.delete();
          SuperSync.instance.resetLicense();
          throw new Exception("Error validating new license!");
        }
        else
        {
          EventManager.instance.demoStateChanged();
        }
      }
    }
    else
    {
      startIdx = content.indexOf("Error: ");
      if (startIdx == -1) throw new Exception("Unexpected error parsing reply. length="+content.length()+". Contact support.");
      // The offset of seven skips the characters of "Error: " itself.
      String msg = content.substring(startIdx+7,content.length());
      error = msg;
    }
  }

  
  
  /**
   * Activation is repeated with the current license's REG feature when it is present and
   * non-empty; the manager's state is returned either way.
   */
  public LicenseState updateLicense(IProgress progress)
  {
    LicenseManager lm = LicenseManager.getInstance();
    String r = lm.getFeature("REG");
    if (r!=null&&r.length()>0)
    {
      run(r,null,progress);
    }
    return LicenseManager.getInstance().getState();
  }
  
}
