/*
 * Namespace URIs used when building and parsing messages: three service-specific ones plus the
 * standard SOAP envelope, SOAP encoding, XML Schema and XML Schema instance namespaces. An
 * instance pairs one prefix with one namespace URI.
 */
package it.selbera.chiamataxiclient.soap;

public class SOAPNamespace extends Object {
	public static final String inviocertificatorequest = "http://inviocertificatorequest.xsd.cert.mirsac.sanita.finanze.it";
	public static final String inviocertificatoresponse = "http://inviocertificatoresponse.xsd.cert.mirsac.sanita.finanze.it";
	public static final String tipicert = "http://tipicert.xsd.cert.mirsac.sanita.finanze.it";
	public static final String soapencoding = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String soapenvelope = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String xsd = "http://www.w3.org/2001/XMLSchema";
	public static final String xsi = "http://www.w3.org/2001/XMLSchema-instance";
	public final String prefix, namespace;
	
	public SOAPNamespace(String prefix, String namespace) {
		this.prefix = prefix;
		this.namespace = namespace;
	}
}
