package aisa.security;

/**
 * Unchecked fault carrying a code and text; the constructor is package-private, so only
 * aisa.security creates it.
 */
public class FaultException extends RuntimeException{
	private String fuultCode;
	private String faultString;
	
	
	FaultException(String faultCode, String faultString) {
		this.fuultCode=faultCode;
		this.faultString=faultString;
	}
	
	public String getFuultCode() {
		return fuultCode;
	}
	public void setFuultCode(String fuultCode) {
		this.fuultCode = fuultCode;
	}
	public String getFaultString() {
		return faultString;
	}
	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}
	
	@Override
	public String toString() {		
		// Output format: FAULTcode=<code>  FAULTstring=<text>.
		return "FAULTcode="+fuultCode+"  FAULTstring="+faultString;
	} 
	
}
