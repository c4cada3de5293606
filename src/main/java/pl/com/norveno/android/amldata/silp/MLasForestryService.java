/*
 * Wraps two ksoap2 SOAP 1.1 calls. getResult fetches the forestries available to a user, and
 * getProjectLink starts a project and returns its link together with the reply's cookies. Each
 * call builds its endpoint from the given address, replaces the port and appends a fixed service
 * path. Each call is bracketed by overrideSslCheck and revertSslChanges, which change the
 * process-wide HttpsURLConnection defaults. The reply from getResult is meant to go through
 * isUserLoggedIn and then getSilpForestryItemsFrom. getResult, getProjectLink and
 * getSilpForestryItemsFrom print their exceptions and return null instead of throwing.
 */
package pl.com.norveno.android.amldata.silp;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MLasForestryService
{
  private static final String TAG = MLasForestryService.class.getSimpleName();

  /**
   * 600000 ms, which is ten minutes, used as the HttpTransportSE timeout for both calls.
   */
  protected static final int CONNECTION_TIMEOUT = 10 * 60 * 1000;

  /**
   * These defaults are captured when the instance is created, and revertSslChanges reinstalls them
   * after each call.
   */
  private final SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  private final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

  /**
   * Sends user, password and database name as arg0 to arg2 to getForestryCpp. Null means the URL
   * was invalid, the call threw, or the server answered with a SOAP fault.
   */
  public SoapObject getResult(String address, int port, String user, String pass, String db)
  {
    SoapObject request = new SoapObject("http://forestry.mlas.norveno.com.pl/", "getForestryCpp");

    request.addProperty("arg0", user);
    request.addProperty("arg1", pass);
    request.addProperty("arg2", db);

    // Placed before the try so that the finally block reverts the defaults on every path after
    // they were changed, including the early returns.
    overrideSslCheck();

    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    envelope.implicitTypes = true;
    envelope.setOutputSoapObject(request);

    try
    {
      URL wsdlUrl = new URL(address);
      String wsdlPath = wsdlUrl.getPath();
      // Makes the path end in a slash so the service path appends cleanly. "/ws" becomes "/ws/",
      // an empty path has no slash and becomes "/", and "/ws/" is kept as it is.
      if (wsdlPath.lastIndexOf("/") == -1 || wsdlPath.lastIndexOf("/") != wsdlPath.length() - 1)
      {
        wsdlPath += "/";
      }
      URL finalWsdlUrl = new URL(wsdlUrl.getProtocol(), wsdlUrl.getHost(), port, wsdlPath + "mLasKreator/MLasForestry");

      HttpTransportSE soapTransport = new HttpTransportSE(finalWsdlUrl.toString(), CONNECTION_TIMEOUT);

      try
      {
        soapTransport.call("http://forestry.mlas.norveno.com.pl/getForestryCpp", envelope);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return null;
      }

      // A fault body skips this return and ends at the final null.
      if (!(envelope.bodyIn instanceof SoapFault))
      {
        return (SoapObject) envelope.bodyIn;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      revertSslChanges();
    }

    return null;
  }


  /**
   * Returns false only when the first property is exactly "conn_not_auth". A null result counts as
   * logged in.
   */
  public boolean isUserLoggedIn(SoapObject result)
  {
    if (result != null)
    {
      boolean test = result.getPropertyAsString(0).equals("conn_not_auth");
      return !test;

    }
    return true;
  }

  /**
   * Builds one item per response property from that property's first two comma-separated tokens.
   * Any exception, for example from a null result, makes the whole call return null.
   */
  public SilpForestryItem[] getSilpForestryItemsFrom(SoapObject result)
  {
    try
    {
      SilpForestryItem[] silpForestryItems = new SilpForestryItem[result.getPropertyCount()];
      // One splitter serves every property, because setString restarts it on the new text.
      TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
      for (int i = 0; i < result.getPropertyCount(); i++)
      {
        splitter.setString(result.getPropertyAsString(i));
        silpForestryItems[i] = new SilpForestryItem(splitter.next(), splitter.next());
      }
      return silpForestryItems;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Calls startServiceCpp and uses the first response property as the link. The cookie headers of
   * the reply are joined under the name "cookie". Null on any exception or on a SOAP fault.
   */
  public DownloadPackageLink getProjectLink(String address, int port, String user, String pass, String db, String projectName, String scale, String[] sketches, String[] datesBegin,
                                            String[] datesEnd)
  {
    SoapObject request = new SoapObject("http://start.mlas.norveno.com.pl/", "startServiceCpp");

    request.addProperty("arg0", user);
    request.addProperty("arg1", pass);
    request.addProperty("arg2", db);
    request.addProperty("arg3", projectName);
    request.addProperty("arg4", scale);
    // Each sketch and each begin or end date becomes its own repeated arg5, arg6 or arg7 element.
    // An empty array sends no element of that name.
    for (String sketch : sketches)
    {
      request.addProperty("arg5", sketch);
    }
    for (String datesBeginItem : datesBegin)
    {
      request.addProperty("arg6", datesBeginItem);
    }
    for (String datesEndItem : datesEnd)
    {
      request.addProperty("arg7", datesEndItem);
    }
    request.addProperty("arg8", 1);

    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    envelope.implicitTypes = true;
    envelope.setOutputSoapObject(request);

    overrideSslCheck();

    try
    {
      URL wsdlUrl = new URL(address);
      String wsdlPath = wsdlUrl.getPath();
      if (wsdlPath.lastIndexOf("/") == -1 || wsdlPath.lastIndexOf("/") != wsdlPath.length() - 1)
      {
        wsdlPath += "/";
      }
      URL finalWsdlUrl = new URL(wsdlUrl.getProtocol(), wsdlUrl.getHost(), port, wsdlPath + "mLasKreator/MLasStart");

      HttpTransportSE soapTransport = new HttpTransportSE(finalWsdlUrl.toString(), CONNECTION_TIMEOUT);

      // Sent as an empty request header list; this overload of call returns the response headers
      // that extractCookies reads.
      List<HeaderProperty> headers = new ArrayList<HeaderProperty>();

      try
      {
        List<HeaderProperty> responseHeaders = soapTransport.call("http://start.mlas.norveno.com.pl/startServiceCpp", envelope, headers);
        if (!(envelope.bodyIn instanceof SoapFault))
        {
          SoapObject response = (SoapObject) envelope.bodyIn;
          Log.e(getClass().getSimpleName(), response.getPropertyAsString(0));
          DownloadPackageLink downloadPackageLink = new DownloadPackageLink(response.getPropertyAsString(0), new Pair<>("cookie",extractCookies(responseHeaders)));
          return downloadPackageLink;
        }

      }
      catch (Exception e)
      {
        e.printStackTrace();
        return null;
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      revertSslChanges();
    }

    return null;
  }

  /**
   * Joins the values of every header whose name contains "cookie" in any case, so Set-Cookie
   * counts, and skips headers with a null name or value. Values "a=1" and "b=2" give "a=1; b=2",
   * and no match gives an empty string.
   */
  protected String extractCookies(List<HeaderProperty> responseHeaders)
  {
    StringBuilder cookies = new StringBuilder();
    for (HeaderProperty header : responseHeaders)
    {
      if (header.getKey() != null && header.getValue() != null && header.getKey().toLowerCase().contains("cookie"))
      {
        cookies.append(header.getValue()).append("; ");
      }
    }
    // drop the trailing separator, if any cookie was appended
    if (cookies.length() >= 2)
    {
      cookies.setLength(cookies.length() - 2);
    }
    return cookies.toString();
  }



  /**
   * Installs a new TLS context's socket factory as the process-wide default. Passing null to init
   * makes it use the platform's default key and trust managers. The hostname verifier is set to
   * the one captured at construction. If the context cannot be created or initialised, the error
   * is logged and the earlier defaults stay in place.
   */
  protected void overrideSslCheck()
  {
    HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);

    SSLContext sslContext;
    try
    {
      sslContext = SSLContext.getInstance("TLS");

      sslContext.init(null, null, null);

      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

    }
    catch (NoSuchAlgorithmException e)
    {
      Log.e(TAG, "SSLContext - NoSuchAlgorithmException: " + e.getMessage());
      e.printStackTrace();
    }
    catch (KeyManagementException e)
    {
      Log.e(TAG, "SSL initialization - KeyManagementException: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Puts back both process-wide defaults captured at construction. Both SOAP calls run this in
   * finally.
   */
  protected void revertSslChanges()
  {
    HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
    HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
  }

}
