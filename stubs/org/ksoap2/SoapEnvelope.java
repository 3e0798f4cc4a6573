package org.ksoap2;

/**
 * Stand-in for ksoap2's SOAP envelope (ksoap2 is not served by any registry here): the SOAP
 * version and the body to send.
 */
public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
