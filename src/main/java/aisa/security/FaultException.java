/*
 * Unchecked exception that carries a fault code and a fault string, both settable after
 * construction and shown by toString. The constructor has package access, so instances are created
 * from within this package.
 */
package aisa.security;

public class FaultException extends RuntimeException{
	private String faultCode;
	private String faultString;
	
	
	FaultException(String faultCode, String faultString) {
		this.faultCode=faultCode;
		this.faultString=faultString;
	}
	
	public String getFaultCode() {
		return faultCode;
	}
	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}
	public String getFaultString() {
		return faultString;
	}
	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}
	
	@Override
	public String toString() {		
		return "FAULTcode="+faultCode+"  FAULTstring="+faultString;
	} 
	
}
