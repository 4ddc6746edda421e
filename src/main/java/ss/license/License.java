package ss.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed licence file: key=value lines of features, one of them the expiration, and the
 * signature over the formatted features.
 */
public class License
{
  static final String kExpiration = "Expiration";
  static final String kSignature = "Signature";

  private final LinkedHashMap<String,String> features = new LinkedHashMap<String,String>();
  private String signature;

  /** Reads key=value lines; blank lines are skipped, any other line without '=' is refused. */
  public static License loadLicense(InputStream in) throws IOException
  {
    License lic = new License();
    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    String line;
    while ((line = r.readLine()) != null)
    {
      line = line.trim();
      if (line.length() == 0) continue;
      int eq = line.indexOf('=');
      if (eq < 1) throw new IOException("Not a license line: " + line);
      String key = line.substring(0, eq).trim();
      String value = line.substring(eq + 1).trim();
      if (key.equals(kSignature)) lic.signature = value;
      else lic.features.put(key, value);
    }
    if (lic.features.isEmpty()) throw new IOException("No license features found");
    return lic;
  }

  public String getFeature(String name)
  {
    return features.get(name);
  }

  /** The signed text: every feature line but the signature, in file order. */
  public String format()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String,String> e : features.entrySet())
      sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
    return sb.toString();
  }

  public String getExpiration()
  {
    return features.get(kExpiration);
  }

  public String getSignature()
  {
    return signature;
  }

  public String inspect(String sep)
  {
    return format().replace("\n", sep) + kSignature + "=" + (signature != null ? "present" : "none") + sep;
  }
}
