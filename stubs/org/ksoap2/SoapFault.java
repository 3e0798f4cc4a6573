package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapFault: the fault a SOAP service answered with.
 */
public class SoapFault extends IOException {

    public SoapFault(String faultString) {
        super(faultString);
    }
}
