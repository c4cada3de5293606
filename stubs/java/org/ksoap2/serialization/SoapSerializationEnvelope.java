/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2-android library:
 * writes bodyOut (SoapObject, KvmSerializable, primitives) as a SOAP 1.1 envelope and parses an answer
 * into bodyIn (SoapObject tree with SoapPrimitive leaves, or SoapFault).
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Never read in this stub, and no type attributes are written for any value; in ksoap2,
     * leaving implicitTypes false makes the envelope write xsi:type definitions for complex
     * objects.
     */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public byte[] createRequestData() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header />").append("<v:Body>");
        SoapObject request = (SoapObject) bodyOut;
        sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
        writeProperties(sb, request);
        sb.append("</n0:").append(request.getName()).append(">");
        sb.append("</v:Body></v:Envelope>");
        return sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            writeElement(sb, object.getPropertyName(i), object.getProperty(i));
        }
    }

    private void writeElement(StringBuilder sb, String name, Object value) {
        // as in ksoap2: a KvmSerializable ArrayList is written item by item, any other KvmSerializable (a Vector too)
        // by its getPropertyCount and getProperty
        if (value instanceof ArrayList && value instanceof KvmSerializable) {
            PropertyInfo info = new PropertyInfo();
            ((KvmSerializable) value).getPropertyInfo(0, new Hashtable(), info);
            sb.append("<").append(name).append(">");
            for (Object item : (List) value) {
                writeElement(sb, info.name, item);
            }
            sb.append("</").append(name).append(">");
            return;
        }
        sb.append("<").append(name).append(">");
        if (value instanceof SoapObject) {
            writeProperties(sb, (SoapObject) value);
        } else if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, new Hashtable(), info);
                Object property = kvm.getProperty(i);
                if (property != null) {
                    writeElement(sb, info.name, property);
                }
            }
        } else if (value != null) {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append(">");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void parseResponse(byte[] data) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
            NodeList bodies = document.getElementsByTagNameNS(ENV, "Body");
            if (bodies.getLength() == 0) {
                throw new IOException("No SOAP Body in the answer");
            }
            Element content = firstChildElement(bodies.item(0));
            if (content == null) {
                bodyIn = null;
            } else if ("Fault".equals(content.getLocalName())) {
                bodyIn = new SoapFault(childText(content, "faultcode"), childText(content, "faultstring"));
            } else {
                bodyIn = toSoapObject(content);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                if (firstChildElement(child) != null) {
                    object.addProperty(child.getLocalName(), toSoapObject(child));
                } else {
                    object.addProperty(child.getLocalName(), new SoapPrimitive(child.getNamespaceURI(), child.getLocalName(), child.getTextContent()));
                }
            }
        }
        return object;
    }

    private static Element firstChildElement(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String childText(Element element, String localName) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(((Element) n).getLocalName())) {
                return n.getTextContent();
            }
        }
        return null;
    }
}
