/*
 * Stand-in for org.ksoap2.SoapEnvelope of the ksoap2-android library (not served by Maven Central):
 * the SOAP 1.1 envelope with the request body (bodyOut) and the parsed answer (bodyIn).
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
