package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request as a SOAP 1.1 envelope and
 * holds the result read back by the transport. With dotNet the parameters are written in the
 * operation's namespace, as a .NET service expects; otherwise they are unqualified.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }

    /**
     * The request as XML.
     */
    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        String operation = dotNet ? request.name : "n0:" + request.name;
        xml.append('<').append(operation).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(request.namespace)).append("\">");
        for (PropertyInfo property : request.properties) {
            xml.append('<').append(property.name).append('>');
            if (property.value != null) {
                xml.append(escape(property.value.toString()));
            }
            xml.append("</").append(property.name).append('>');
        }
        return xml.append("</").append(operation).append("></soap:Body></soap:Envelope>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
