/*
 * Holds the link text and a cookie name/value pair from a start-service reply. The URL is not set
 * by the constructor and stays null until setUrl is called.
 */
package pl.com.norveno.android.amldata.silp;

import android.util.Pair;

import java.net.URL;

public class DownloadPackageLink
{
  private final String link;
  private URL url;
  private final Pair<String, String> cookie;

  public DownloadPackageLink(String link, Pair<String, String> cookie)
  {
    this.link = link;
    this.cookie = cookie;
  }

  public URL getUrl()
  {
    return url;
  }

  public void setUrl(URL url)
  {
    this.url = url;
  }

  public String getLink()
  {
    return link;
  }

  public Pair<String, String> getCookie()
  {
    return cookie;
  }
}
