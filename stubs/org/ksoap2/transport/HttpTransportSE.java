package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2's HTTP transport: POSTs the envelope to the service with its SOAPAction
 * header and reads the single result element of the reply into the envelope. A SOAP fault or a
 * reply that is no SOAP result throws.
 */
public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setFixedLengthStreamingMode(request.length);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            int status = connection.getResponseCode();
            // A SOAP 1.1 fault comes with status 500.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            envelope.bodyIn = parse(readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int read; (read = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return buffer.toByteArray();
    }

    private static SoapPrimitive parse(byte[] reply) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList bodies = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply))
                    .getElementsByTagNameNS(SoapEnvelope.ENV, "Body");
            body = (Element) bodies.item(0);
        } catch (Exception e) {
            throw new IOException("The reply is not XML", e);
        }
        Element response = body == null ? null : firstElement(body);
        if (response == null) {
            throw new IOException("The reply has no SOAP body");
        }
        if ("Fault".equals(response.getLocalName())) {
            Element faultString = firstElement(response, "faultstring");
            throw new SoapFault(faultString == null ? "SOAP fault" : faultString.getTextContent());
        }
        Element result = firstElement(response);
        if (result == null) {
            throw new IOException("The reply has no result");
        }
        return new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Element parent) {
        return firstElement(parent, null);
    }

    private static Element firstElement(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
