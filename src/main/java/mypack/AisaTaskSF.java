/*
 * Fetches a notice for each document id in SF from a SOAP service, signs it and posts it back. It
 * either does this without asking (autosgn) or waits for the user to press a button in a Swing
 * window opened for each document. run() starts a background thread that walks SF, and signSF(i)
 * does the get-sign-set exchange for one index and then pauses two seconds.
 */
package mypack;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.iit.portal8888.portal.NoticeRequestDocument;
import ru.iit.portal8888.portal.NoticeResponseDocument;
import ru.iit.portal8888.portal.SetNoticeRequestDocument;

public class AisaTaskSF implements Runnable {
	
 /**
  * Document ids; opisanie is read with the same index, so it must hold at least as many entries as
  * SF.
  */
 List<Long> SF;
 List<String> opisanie;
 int predId,persId;
 WebServiceTemplate ws;
 SecurityManager secman;
 boolean autosgn;

 
 
 
public AisaTaskSF(List<Long> SF,List<String> opisanie,int predId,int persId,WebServiceTemplate ws , SecurityManager secman,boolean autosgn)
{
 this.SF=SF;
 this.predId=predId;
 this.persId=persId;
 this.ws=ws;
 this.secman=secman;
 this.autosgn=autosgn;
 this.opisanie=opisanie;
}
public void run() {
	new Thread () {
	    public void run () {
	    	
	
	// The loop does not wait for a choice: in prompt mode it opens every window at once and leaves
	// signing to the button handlers.
	for (int i=0; i<SF.size();i++){
	
	if (autosgn==false){
	 // A copy of i for the listener, which can only capture an effectively final local.
	 final int j=i;
 final JFrame frame=new JFrame("Подпись квитанций");
 frame.setSize(400, 100);		
 frame.setLocation(600, 400);
 final JLabel label=new JLabel("Подписать квитанцию Счет-фактуры с описанием "+opisanie.get(i)+"?");
 Container content=frame.getContentPane();
 content.setLayout(new FlowLayout());
 label.setSize(200,100);
 JButton signButton=new JButton("Подписать");
 JButton skipButton=new JButton("Не подписывать");

 signButton.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent event) {
		 try {
			 // This runs on the Swing event thread, so the network calls and the two-second pause
			 // in signSF hold the UI before the window closes.
			 signSF(j);
		 
		 } catch (InterruptedException e) {
			 e.printStackTrace();
		 }frame.setVisible(false);
		 frame.dispose();
	 }});

 skipButton.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent event) {
		
		 frame.setVisible(false);
		 frame.dispose();
	 }});



	content.add(label);
	content.add(signButton);
	content.add(skipButton);
	frame.setVisible(true);	
	}else
	{ 
		try {
			 signSF(i);
		 
		 } catch (InterruptedException e) {
			 e.printStackTrace();
		 }
		}
	}
	}}.start();	
}



private void signSF(int i) throws InterruptedException {
 NoticeRequestDocument req = NoticeRequestDocument.Factory.newInstance();
 NoticeRequestDocument.NoticeRequest r = req.addNewNoticeRequest();
 r.setPredId(predId);
 r.setPersonId(persId);
 r.setDocId(SF.get(i));

 SoapActionCallback sa1=new SoapActionCallback("http://www.vendor.example/edt/getnotice");

 Object wsObjNotice = ws.marshalSendAndReceive(req,sa1);
 NoticeResponseDocument resp = (NoticeResponseDocument) wsObjNotice;
 NoticeResponseDocument.NoticeResponse res = resp.getNoticeResponse();


 SetNoticeRequestDocument s_req = SetNoticeRequestDocument.Factory.newInstance();
SetNoticeRequestDocument.SetNoticeRequest s_r = s_req.addNewSetNoticeRequest();

 s_r.setDocId(SF.get(i));
 s_r.setPredId(predId);
 s_r.setPersonId(persId);
 s_r.setNotice(res.getNotice());
 s_r.setNoticeType(res.getNoticeType());
 // A one-byte placeholder, and the signature that is actually sent when the stage is 0.
 byte[] signXml= new byte[1];
 s_r.setSignature(signXml);

 // Подписываем
 if(res.getStage()>0){

	 signXml=secman.getNewSignatureCMS(res.getNotice());
	 
	 if (signXml.length>4){
		
		 s_r.setSignature(signXml);

		 sa1=new SoapActionCallback("http://www.vendor.example/edt/setnotice");
		 
		
		 
		 ws.marshalSendAndReceive(s_req, sa1);
	 }
 }else if (res.getStage()==0)
 {	
	 sa1=new SoapActionCallback("http://www.vendor.example/edt/setnotice");
	 ws.marshalSendAndReceive(s_req, sa1);
 }
 
 // The pause follows every document, whichever branch ran.
 Thread.sleep(2000);

}


}
