/*
 * Maps SOAP faults to exceptions for the template that SpringMain builds. Requests and normal
 * replies pass through, each returning true so the chain goes on. A fault reply makes handleFault
 * throw FaultException, which ends the marshalSendAndReceive call that received the fault.
 */
package aisa.security;

import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapMessage;

/**
 * Client interceptor of the applet's WebServiceTemplate: a SOAP fault in the reply becomes a
 * FaultException with the fault's code and string.
 */
public class SecurityInterceptor implements ClientInterceptor {

	public boolean handleRequest(MessageContext messageContext) throws WebServiceClientException {
		return true;
	}

	public boolean handleResponse(MessageContext messageContext) throws WebServiceClientException {
		return true;
	}

	public boolean handleFault(MessageContext messageContext) throws WebServiceClientException {
		// The cast holds because the template is built on a SAAJ SOAP message factory; the fault
		// is read from the reply body.
		SoapBody body = ((SoapMessage) messageContext.getResponse()).getSoapBody();
		SoapFault fault = body.getFault();
		throw new FaultException(fault.getFaultCode().toString(), fault.getFaultStringOrReason());
	}

	public void afterCompletion(MessageContext messageContext, Exception ex) throws WebServiceClientException {
	}
}
