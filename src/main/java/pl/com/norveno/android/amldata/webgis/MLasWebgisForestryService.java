/*
 * Talks to the webgis forestry SOAP services. getResult calls getForestryCpp to fetch project
 * details. getProjectLink calls startServiceCpp and wraps the returned link together with the
 * cookies from the response headers. Both follow the same order: build a SOAP 1.1 request with
 * positional arg properties, override the SSL check, build the service URL from the endpoint, make
 * the call, and revert the SSL changes in finally. Any fault or exception ends in a null return
 * instead of a thrown error.
 */
package pl.com.norveno.android.amldata.webgis;

import android.util.Log;
import android.util.Pair;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pl.com.norveno.android.amldata.silp.DownloadPackageLink;
import pl.com.norveno.android.amldata.silp.MLasForestryService;

public class MLasWebgisForestryService extends MLasForestryService{

    /**
     * Send object number to webgis and retrieve project details data
     *
     * @param endpoint
     * @param port
     * @param objectNr
     * @param oruNr
     * @param dbPass
     * @return
     */
    @Override
    public SoapObject getResult(String endpoint, int port, String objectNr, String oruNr, String dbPass) {

        SoapObject result = null;

        final SoapObject request = new SoapObject("http://mlas.norveno.com.pl/", "getForestryCpp");
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER11);

        // The properties are positional: the service reads them as arg0 to arg2, not by meaning.
        request.addProperty("arg0", objectNr);
        request.addProperty("arg1", oruNr);
        request.addProperty("arg2", dbPass);

        envelope.implicitTypes = true;

        envelope.setOutputSoapObject(request);

        /*
         * WARNING! Override SSL check must be done BEFORE HttpTransportSE
         * instance is created!
         */
        overrideSslCheck();

        try {
            URL endpointUrl = new URL(endpoint);
            String servPath = endpointUrl.getPath();
            if (servPath.lastIndexOf("/") != -1) {
                if (servPath.lastIndexOf("/") != servPath.length()-1) {
                    servPath += "/";
                }
            } else {
                servPath += "/";
            }
            HttpTransportSE transport = null;
            // port 0 means no explicit port in the service URL
            if (port != 0) {
                // A non-zero port replaces the endpoint's own port, while the other branch uses
                // the protocol's default port. In both branches any query string is dropped. The
                // call timeout is 600000 ms, which is ten minutes.
                transport = new HttpTransportSE(
                        new URL(endpointUrl.getProtocol(), endpointUrl.getHost(), port,
                                servPath + "MLasForestry/MLasForestry").toString(),
                        600000);
            } else {
                transport = new HttpTransportSE(
                        new URL(endpointUrl.getProtocol(), endpointUrl.getHost(), 
                                servPath + "MLasForestry/MLasForestry").toString(),
                        600000);
            }
            try {
                transport.call("http://mlas.norveno.com.pl/getForestryCpp",
                        envelope);
                // A SOAP fault returns null. The return still passes through finally, so the SSL
                // changes are reverted on this path too.
                if (envelope.bodyIn instanceof SoapFault) {
                    return null;
                }
                result = (SoapObject) envelope.bodyIn;
            } catch (final Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (final Exception exception) {
            // A malformed endpoint lands here and leaves result null, so every failure path
            // returns null.
            exception.printStackTrace();

        } finally {
            revertSslChanges();
        }

        return result;

    }

    /**
     * Retrieve missing details of project and link to packages
     *
     * @param endpoint
     * @param port
     * @param login
     * @param pass
     * @param oruNr
     * @param objectNr
     * @param command
     * @param numbers
     * @param names
     * @param uydcc
     * @return
     */

    @Override
    public DownloadPackageLink getProjectLink(String endpoint, int port, String login, String pass,
                                              String oruNr, String objectNr, String command, String[] numbers, String[] names, String[] uydcc) {


        final SoapObject request = new SoapObject("http://mlas.norveno.com.pl/", "startServiceCpp");
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER11);

        request.addProperty("arg0", login);
        request.addProperty("arg1", pass);
        request.addProperty("arg2", oruNr);
        request.addProperty("arg3", objectNr);
        request.addProperty("arg4", command);

        // Each element is added under the same name, so the arrays travel as repeated arg5, arg6
        // and arg7 elements in array order. An empty array adds none. A null array throws
        // NullPointerException out of the method, before the SSL override has been made.
        for (final String number : numbers) {
            request.addProperty("arg5", number);
        }

        for (final String name : names) {
            request.addProperty("arg6", name);
        }

        for (final String uc :  uydcc ) {
            request.addProperty("arg7", uc);
        }

        request.addProperty("arg8", 1);

        envelope.implicitTypes = true;

        envelope.setOutputSoapObject(request);

        /*
         * WARNING! Override SSL check must be done BEFORE HttpTransportSE
         * instance is created!
         */
        overrideSslCheck();
        DownloadPackageLink downloadPackageLink = null;

        try {
            URL endpointUrl = null;

            endpointUrl = new URL(endpoint);
            String serv = endpointUrl.getPath();
            if (serv.lastIndexOf("/") != -1) {
                if (serv.lastIndexOf("/") != serv.length()-1) {
                    serv += "/";
                }
            } else {
                serv += "/";
            }
            HttpTransportSE transport = null;

            // port 0 means no explicit port in the service URL
            if (port != 0) {

                transport = new HttpTransportSE(
                        new URL(endpointUrl.getProtocol(), endpointUrl.getHost(), port, serv + "MLasStart/MLasStart").toString(),
                        600000);
            }
            else {
                transport = new HttpTransportSE(
                        new URL(endpointUrl.getProtocol(), endpointUrl.getHost(), serv + "MLasStart/MLasStart").toString(),
                        600000);
            }

            try {

                // The list is sent as request headers, and the call returns the response headers
                // in its place. Those response headers are the ones passed to extractCookies.
                List<HeaderProperty> headerList = new ArrayList<>();
                headerList = transport.call("http://mlas.norveno.com.pl//startServiceCpp", envelope, headerList);
                if (envelope.bodyIn instanceof SoapFault) {
                    return null;
                }
                final SoapObject result = (SoapObject) envelope.bodyIn;
                Log.e(getClass().getSimpleName(),result.getPropertyAsString(0));

                // The link is the first property of the response, paired with "cookie" and the
                // value that extractCookies builds from the response headers.
                downloadPackageLink = new DownloadPackageLink(result.getPropertyAsString(0),
                        new Pair<>("cookie", extractCookies(headerList)));

            } catch (final Exception e) {
                e.printStackTrace();
                return null;
            }

        } catch (final Exception exception) {
            exception.printStackTrace();
        }
        finally {
            revertSslChanges();
        }

        // This is null when the URL was malformed, the call failed, or the server returned a
        // fault.
        return downloadPackageLink;
    }

}
