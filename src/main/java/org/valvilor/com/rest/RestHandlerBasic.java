package org.valvilor.com.rest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.InflaterInputStream;

/**
 * Basic implementation of the <code>RestHandler</code> which provides
 * plain-old GET and POST methods.
 */
public class RestHandlerBasic implements RestHandler {

	private String baseUrl = null;


	/**
	 * Creates a new Rest Handler for the given base URL. This RestHandler
	 * is only concerned to access URLs relative to (or beneath) this URL.
	 */
	public RestHandlerBasic(String baseUrl) {
		this.baseUrl = baseUrl;
	}


	@Override
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}


	@Override
	public String doGetFullUrl(String fullPath, Parameter... parameters) {
		HttpURLConnection connection = null;
		try {
			// The full URL is used as given, with no base URL or scheme added; only the query
			// string is appended.
			connection = createConnection(fullPath + createGetUrlParameterString(parameters), false);
			return getResponseString(connection);
		} catch (FileNotFoundException ex) {
			throw new AuthenticationException(ex);

		} catch (IOException ex) {
			// String.valueOf turns a null message into "null", so this check cannot throw; any
			// message containing "403" counts as an authentication failure.
			if (String.valueOf(ex.getMessage()).indexOf("403") >= 0) {
				throw new AuthenticationException(ex);
			}
			throw new CommunicationException(ex);
		} finally {
			// Stays null when building the URL fails, because the exception is then thrown before
			// assignment.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}


	@Override
	public String doGet(String servicePath, Parameter... parameters) {
		HttpURLConnection connection = null;
		try {
			connection = createConnection("http://" + baseUrl + servicePath + createGetUrlParameterString(parameters), false);
			return getResponseString(connection);
		} catch (FileNotFoundException ex) {
			throw new AuthenticationException(ex);

		} catch (IOException ex) {
			if (String.valueOf(ex.getMessage()).indexOf("403") >= 0) {
				throw new AuthenticationException(ex);
			}
			throw new CommunicationException(ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}


	@Override
	public String doGetDeflated(String servicePath, Parameter... parameters) {
		HttpURLConnection connection = null;
		try {
			connection = createConnection("http://" + baseUrl + servicePath + createGetUrlParameterString(parameters), false);
			// The body goes through an inflater, so the server must send zlib-compressed data;
			// otherwise the resulting ZipException, an IOException, ends as CommunicationException
			// unless its message contains "403".
			return getDeflatedResponse(connection);
		} catch (FileNotFoundException ex) {
			throw new AuthenticationException(ex);

		} catch (IOException ex) {
			if (String.valueOf(ex.getMessage()).indexOf("403") >= 0) {
				throw new AuthenticationException(ex);
			}
			throw new CommunicationException(ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}


	@Override
	public String doPost(String servicePath, Parameter getParameter, Parameter... parameters) {
		HttpURLConnection connection = null;
		try {
			// Only the single getParameter goes into the query string; the remaining parameters
			// form the request body written next.
			connection = createConnection("http://" + baseUrl + servicePath + createGetUrlParameterString(getParameter), true);
			// Must run before getResponseString, since the body has to be sent before the response
			// is read.
			writePostParameters(connection, parameters);
			return getResponseString(connection);
		} catch (FileNotFoundException ex) {
			throw new AuthenticationException(ex);
		} catch (IOException ex) {
			if (String.valueOf(ex.getMessage()).indexOf("403") >= 0) {
				throw new AuthenticationException(ex);
			}
			throw new CommunicationException(ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}


	private HttpURLConnection createConnection(String fullUrl, boolean post) throws IOException {
		URL url = new URL(fullUrl);

		// Create a connection
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setUseCaches(false);
		return connection;
	}


	private void writePostParameters(HttpURLConnection connection, Parameter... parameters) throws IOException {
		// Send body of request
		String urlParameters = createUrlParameterString(parameters);
		// The body is already percent-encoded, so for ASCII names its byte count equals its
		// character count and matches what writeBytes sends.
		connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();
	}


	private String getResponseString(HttpURLConnection connection) throws IOException {
		// Get response
		InputStream is = connection.getInputStream();
		// Decodes the response with the platform default charset.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuffer response = new StringBuffer();
		for (;;) {
			String line;
			line = rd.readLine();
			if (line == null) {
				break;
			}
			response.append(line);
			// Each line terminator is replaced by a carriage return, so a body "a\nb" comes back
			// as "a\rb\r".
			response.append('\r');
		}
		rd.close();
		return response.toString();
	}


	private String getDeflatedResponse(HttpURLConnection connection) throws IOException {
		// Inflated data is copied in chunks of up to 1024 bytes until read reports no more bytes.
		byte[] buffer = new byte[1024];
		InputStream is = connection.getInputStream();
		InflaterInputStream deflateIn = new InflaterInputStream(is);
		int bytesRead;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			bytesRead = deflateIn.read(buffer);

			if (bytesRead <= 0) {
				break;
			}

			out.write(buffer, 0, bytesRead);
		}
		deflateIn.close();
		byte[] decodedBytes = out.toByteArray();
		out.close();
		return new String(decodedBytes);
	}


	private String createGetUrlParameterString(Parameter... parameters) {
		// Null or empty parameters give no query string at all, rather than a lone "?".
		if (parameters != null && parameters.length >= 1) {
			return "?" + createUrlParameterString(parameters);
		}
		return "";
	}


	private String createUrlParameterString(Parameter... parameters) {
		StringBuilder parameterString = new StringBuilder();
		for (Parameter parameter : parameters) {
			// Names are appended unencoded; only values pass through URLEncoder.
			parameterString.append(parameter.getName());
			parameterString.append("=");
			try {
				// UTF-8 form encoding turns spaces into "+" and reserved characters into escapes,
				// e.g. "x&y" becomes "x%26y".
				parameterString.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
			} catch (Exception ex) {
				// Any failure here, including a null value, is wrapped in a plain RuntimeException
				// rather than the handler's own exception types.
				throw new RuntimeException(ex);
			}
			parameterString.append("&");
		}
		String str = parameterString.toString();
		// Drops the separator added after the last pair, so (a,"1"),(b,"2") yields "a=1&b=2".
		if (str.endsWith("&")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

}
