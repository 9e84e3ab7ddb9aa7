package org.valvilor.com.rest;

/**
 * Interface which must be implemented in order to execute a request which
 * manipulates or returns an object retrieved from an external source.
 * 
 * The target server or system must provide the methods which are triggered by
 * the RestHandler. Otherwise, you cannot assume the handler does what it is
 * supposed to do (generate a HTTP response).
 * 
 * The methods within RestHandler provide the basic HTTP operations <code>GET
 * </code> and <code>POST</code>.
 */
public interface RestHandler {

	/**
	 * Sets the base URL which is preceding all URLs accessed with the
	 * <code>doGet</code> and <code>doPost</code> methods.
	 * 
	 * @param baseUrl
	 *                URL used as the basis for doGet and doPost calls, must
	 *                not be prepended with <code>http://</code>.
	 */
	public void setBaseUrl(String baseUrl);


	/**
	 * Sends a basic <code>GET</code> request with a given base underl.
	 * 
	 * @param fullUrl
	 *                    full URL to be set to the GET call
	 * @param parameters
	 *                    zero or more parameters to be passed to the URL
	 * @return body of the response
	 * @throws AuthenticationException
	 *                                     on errors correlated to wrong
	 *                                     authentication parameters
	 * @throws CommunicationException
	 *                                     when the server could not be
	 *                                     reached or unknown errors occurred
	 */
	public String doGetFullUrl(String fullUrl, Parameter... parameters);


	/**
	 * Sends a basic <code>GET</code> request relative to the
	 * <code>baseUrl</code>.
	 * 
	 * @param servicePath
	 *                    path under the baseUrl excluding the parameters
	 * @param parameters
	 *                    zero or more parameters to be passed to the URL
	 * @return body of the response
	 * @throws AuthenticationException
	 * @throws CommunicationException
	 */
	public String doGet(String servicePath, Parameter... parameters);


	/**
	 * Sends a basic <code>GET</code> request relative to the
	 * <code>baseUrl</code> and assumes the response content is deflated.
	 * 
	 * @param urlAppendix
	 *                    path under the baseUrl excluding the parameters
	 * @param parameters
	 *                    zero or more parameters to be passed to the URL
	 * @return inflated body of the response
	 * @throws AuthenticationException
	 * @throws CommunicationException
	 */
	public String doGetDeflated(String urlAppendix, Parameter... parameters);


	/**
	 * Sends a basic <code>POST</code> request relative to the
	 * <code>baseUrl</code>.
	 * 
	 * @param servicePath
	 *                        path under the baseUrl excluding the parameters
	 * @param getParameter
	 *                        parameter to be passed to the URL, such as the token
	 * @param parameters
	 *                        zero or more parameters written to the request body
	 * @return body of the response
	 * @throws AuthenticationException
	 * @throws CommunicationException
	 */
	public String doPost(String servicePath, Parameter getParameter, Parameter... parameters);

}
