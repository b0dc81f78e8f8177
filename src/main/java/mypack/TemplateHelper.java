/*
 * Turns an encoded form template into XML text after the form handlers have adjusted it.
 * changeTemplateCreated skips a fixed 52-character prefix, base64-decodes and gunzips the rest
 * through Base64GzipToBinary, parses it into a DOM, stores the DOM in the FormHandlerObject and
 * gets the form name from NameHandler. Depending on that name it writes user or flag values into
 * the first element with a given tag, then serialises the document to a string, returned without
 * the prefix or any re-encoding.
 */
package mypack;

import etd.applet.OpenHandlerFactory;
import etd.handler.NameHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import sheff.rjd.utils.Base64Codec;

public class TemplateHelper {
	public static String changeTemplateCreated(String tmp,String docid,String uri,
			FormHandlerObject handleobj) {
		try {
			System.out.println("ChangeTemplateCreated");
			// tmp must be at least 52 characters long; a shorter one throws, and the method
			// returns null.
			byte[] e= Base64GzipToBinary(tmp.substring(52).getBytes("UTF-8"));
			ByteArrayInputStream ins=new ByteArrayInputStream(e);
			DocumentBuilderFactory documentFactory =DocumentBuilderFactory.newInstance();
			 documentFactory.setNamespaceAware(true);
				documentFactory.setValidating(false);
			// keep external entities and DTDs from being resolved
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder;
			docBuilder = documentFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(ins);
			
			handleobj.setDoc(doc);
			NameHandler nh=new NameHandler();
			nh.getName(handleobj);
			// Only the handleForm call depends on handlerExist; the name checks below run for
			// every form, whatever the indentation suggests.
			if (OpenHandlerFactory.handlerExist(handleobj.getName()))
				OpenHandlerFactory.handleForm(handleobj);
					// Because && binds tighter than ||, the work-name condition applies only to
					// the first name; the other three names match on the name alone.
					if (handleobj.getName().equals("ГУ-45")&&"Представитель владельца п/п (клиента)"
							.equals(handleobj.getUb().getWorkName()) ||
					 handleobj.getName().equals("Перечень вагонов РНЛ 2") || 
					 handleobj.getName().equals("Перечень вагонов РНЛ 3") || 
					 handleobj.getName().equals("ГУ-2в")) {
						doc = handleobj.getDoc();
						try {
							// If the tag is absent, item(0) returns null and setTextContent
							// throws; the catch logs a line and leaves the document unchanged, as
							// in each block below.
							doc.getElementsByTagName("user_role").item(0)
									.setTextContent(handleobj.getUb().getWorkName());
						} catch (Exception ex) {
							System.out.println("No wrkname");
						}
					}

					if (handleobj.getName().equals("Заявка ППС")) {
						try {
							doc.getElementsByTagName("dis_act").item(0)
									.setTextContent(String.valueOf(handleobj.getVisible()));
						} catch (Exception ex) {
							System.out.println("dis_act");
						}
					}
					if (handleobj.getName().equals("Пакет документов РТК")) {
						try {
							doc.getElementsByTagName("f_portal").item(0)
									.setTextContent("1");
						} catch (Exception ex) {
							System.out.println("f_portal");
						}
					}
					if (handleobj.getName().equals("ФПУ-26 ППС")|| 
							handleobj.getName().equals("Реестр ЦС")) {
						try {
							doc.getElementsByTagName("flagPortal").item(0)
							.setTextContent("1");
						} catch (Exception ex) {
							System.out.println("flagPortal");
						}
					}
					if(handleobj.getName().equals("ТОРГ-12")){
						try{
							doc.getElementsByTagName("funcrole").item(0)
							.setTextContent(String.valueOf(handleobj.getUb().getFr()));
						}
						catch(Exception ex){
							System.out.println("funcrole");
						}
					}
					if(handleobj.getName().equals("ГУ-23")){
						try{
								doc.getElementsByTagName("uzer_name").item(0)
								.setTextContent(String.valueOf(handleobj.getUb().getName()));
						}
						catch(Exception ex){
							System.out.println("uzer_name");
						}
					}
			

			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();

			transformer.transform(new DOMSource(doc), result);

			tmp = stringWriter.getBuffer().toString();

			return tmp;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	private static ArrayList<String> ReadDataFile(String fin) {
		ArrayList<String> list = new ArrayList<String>();
		try {

			FileReader in1 = new FileReader(fin);
			BufferedReader in = new BufferedReader(in1);

			String line;
			while ((line = in.readLine()) != null) {
				list.add(line);
			}
			in.close();
			in1.close();

		}

		catch (Exception e) {

			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Base64 errors reach the caller, but a gunzip failure is only printed, and theDecodedBytes
	 * then still holds the base64-decoded bytes, which are returned undecompressed.
	 */
	private static byte[] Base64GzipToBinary( byte[] theData) throws Exception
	{

	byte[] theDecodedBytes =Base64Codec.base64Decode(theData);
	try{

	ByteArrayInputStream theStream=new ByteArrayInputStream(theDecodedBytes);


	GZIPInputStream theGzipStream = new GZIPInputStream(theStream);

	ByteArrayOutputStream theOutput = new ByteArrayOutputStream(2048);
	byte[] theBytes = new byte[2048];
	// GZIPInputStream.available returns 1 until the end of the compressed data and 0 after it, so
	// 2048-byte chunks are read until then; the numBytes check also stops on a read that reaches
	// the end.
	while (theGzipStream.available()==1)
	{
	int numBytes = theGzipStream.read(theBytes);
	if (numBytes < 1)
	{
	break;
	}
	theOutput.write(theBytes, 0, numBytes);
	}
	theGzipStream.close();


	theDecodedBytes = theOutput.toByteArray();
	}
	catch(Exception e){
	e.printStackTrace();
	}
	return theDecodedBytes;
	}
}
