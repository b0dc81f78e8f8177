/*
 * Runs a two-step SOAP exchange for one document on a background thread. It asks the service for a
 * notice built from docid, persId and reason, signs the returned notice bytes with secman, and
 * sends the bytes, the signature and the response's description back. Any exception in either step
 * is written out by Logger instead of being thrown.
 */
package mypack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.iit.portal8888.portal.SetUvedRequestDocument;
import ru.iit.portal8888.portal.UvedRequestDocument;
import ru.iit.portal8888.portal.UvedResponseDocument;

public class AisaTaskSFUved implements Runnable {
	Long docid;
	int persId;
	WebServiceTemplate ws;
	SecurityManager secman;
	String reason;
	
	/**
	 * Writes log as UTF-8 to a fixed file and replaces its contents on each call, so only the
	 * latest error is kept.
	 */
	public void Logger(String log) throws IOException{
		File dir = new File("C:\\aisa\\appletlog1.txt") ;
		FileOutputStream fos = new FileOutputStream (dir) ;
		fos.write(log.getBytes("UTF-8"));
		fos.close();
		fos.flush();  
		}
	
	public AisaTaskSFUved(Long docid,int persId, String reason, WebServiceTemplate ws , SecurityManager secman)
	{
		this.docid=docid;
		this.persId=persId;
		this.ws=ws;
		this.secman=secman;
		this.reason=reason;
	}
	public void run() {
		new Thread () {
		    public void run () {
		 
		    try {
		 UvedRequestDocument req = UvedRequestDocument.Factory.newInstance();
		 UvedRequestDocument.UvedRequest request=req.addNewUvedRequest();
		 request.setDocId(docid);
		 request.setPersId(persId);
		 request.setReason(reason);
	
		 SoapActionCallback sa1=new SoapActionCallback("http://www.vendor.example/edt/uvedSF");
		 Object wsresp=ws.marshalSendAndReceive(req,sa1);
		 
		 UvedResponseDocument resp=(UvedResponseDocument) wsresp;
		 UvedResponseDocument.UvedResponse response=resp.getUvedResponse();
		 byte[] xml=response.getNotice();
		 // The description is passed back unchanged as the korrguid of the second request.
		 String guid=response.getDescription();
		 byte[] signXml=secman.getNewSignatureCMS(xml);
		 SetUvedRequestDocument req1 = SetUvedRequestDocument.Factory.newInstance();
		 SetUvedRequestDocument.SetUvedRequest  request1=req1.addNewSetUvedRequest();
	     request1.setDocId(docid);
	     request1.setSignature(signXml);
	     request1.setXml(xml);
	     request1.setKorrguid(guid);
	     SoapActionCallback sa2=new SoapActionCallback("http://www.vendor.example/edt/SetuvedSF");
	     // The reply to this second call is not read.
	     ws.marshalSendAndReceive(req1,sa2);
	    
		}catch(Exception e){
			StringWriter outError=new StringWriter();
			
			try {
				Logger("AisaTaskUved: "+e+outError.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		}}.start();	
		}

}
