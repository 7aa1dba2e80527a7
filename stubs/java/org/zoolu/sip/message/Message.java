// Stand-in for MjSIP's org.zoolu.sip.message.Message (no registry serves MjSIP): a SIP request or
// response as text (start line, headers in order, body), built, written and parsed here.
package org.zoolu.sip.message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.zoolu.sip.header.Header;

public class Message {

	private final String startLine;
	private final ArrayList<Header> headers = new ArrayList<Header>();
	private String body = "";

	private Message(String startLine) {
		this.startLine = startLine;
	}

	public static Message createRequest(String method, String requestUri) {
		return new Message(method + " " + requestUri + " SIP/2.0");
	}

	/**
	 * A response to the request: its Via headers, From, To (with the tag added when the request's To
	 * has none and a tag is given), Call-ID and CSeq.
	 */
	public static Message createResponse(Message request, int code, String reason, String toTag) {
		Message response = new Message("SIP/2.0 " + code + " " + reason);
		for (Header header : request.headers)
			if (header.getName().equalsIgnoreCase("Via"))
				response.addHeader(header);
		response.addHeader("From", request.getHeader("From"));
		String to = request.getHeader("To");
		response.addHeader("To", (toTag != null && getTag(to) == null) ? to + ";tag=" + toTag : to);
		response.addHeader("Call-ID", request.getCallId());
		response.addHeader("CSeq", request.getHeader("CSeq"));
		return response;
	}

	/**
	 * Null when the text is not a SIP message (a keep-alive, for instance).
	 */
	public static Message parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		String head = end < 0 ? text : text.substring(0, end);
		String[] lines = head.split("\r\n");
		String first = lines[0].trim();
		if (!first.startsWith("SIP/2.0 ") && !first.endsWith(" SIP/2.0"))
			return null;
		Message message = new Message(first);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				message.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		if (end >= 0) {
			byte[] rest = text.substring(end + 4).getBytes(StandardCharsets.UTF_8);
			String length = message.getHeader("Content-Length");
			int n = length != null ? Math.min(Integer.parseInt(length.trim()), rest.length) : rest.length;
			message.body = new String(rest, 0, n, StandardCharsets.UTF_8);
		}
		return message;
	}

	public boolean isRequest() {
		return !startLine.startsWith("SIP/2.0 ");
	}

	/**
	 * The request's method; null for a response.
	 */
	public String getMethod() {
		return isRequest() ? startLine.substring(0, startLine.indexOf(' ')) : null;
	}

	public String getRequestUri() {
		String[] parts = startLine.split(" ");
		return isRequest() ? parts[1] : null;
	}

	/**
	 * The response's status code; 0 for a request.
	 */
	public int getStatusCode() {
		return isRequest() ? 0 : Integer.parseInt(startLine.split(" ")[1]);
	}

	/**
	 * The status line after "SIP/2.0 ", e.g. "200 OK".
	 */
	public String getStatusLine() {
		return isRequest() ? null : startLine.substring(8);
	}

	public void addHeader(Header header) {
		headers.add(header);
	}

	public void addHeader(String name, String value) {
		headers.add(new Header(name, value));
	}

	/**
	 * The first header of that name (any case), or null.
	 */
	public String getHeader(String name) {
		for (Header header : headers)
			if (header.getName().equalsIgnoreCase(name))
				return header.getValue();
		return null;
	}

	public String getCallId() {
		return getHeader("Call-ID");
	}

	public int getCSeqNumber() {
		return Integer.parseInt(getHeader("CSeq").trim().split("\\s+")[0]);
	}

	public String getCSeqMethod() {
		return getHeader("CSeq").trim().split("\\s+")[1];
	}

	/**
	 * The tag parameter of a From or To value, or null.
	 */
	public static String getTag(String value) {
		int i = value.indexOf(";tag=");
		if (i < 0)
			return null;
		String tag = value.substring(i + 5);
		int end = tag.indexOf(';');
		return end < 0 ? tag.trim() : tag.substring(0, end).trim();
	}

	public void setBody(String contentType, String body) {
		addHeader("Content-Type", contentType);
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	/**
	 * The message as sent: start line, headers, a Content-Length of the body, empty line, body.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(startLine).append("\r\n");
		for (Header header : headers)
			if (!header.getName().equalsIgnoreCase("Content-Length"))
				text.append(header).append("\r\n");
		text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return text.append(body).toString();
	}
}
