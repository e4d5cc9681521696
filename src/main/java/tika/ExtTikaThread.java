/*
 * Runs one Apache Tika auto-detect parse of a file on its own thread and appends the detected MIME
 * type to a list supplied by the caller, which is how the result reaches the thread that started
 * it. The parser is configured from config/tika-config.xml under the PathUtils base directory. An
 * encrypted document yields "ENCRYT", a Tika error whose message mentions "AutoCAD" yields
 * "image/vnd.dwg", and other exceptions yield an empty string.
 */
package tika;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

public class ExtTikaThread implements Runnable{
	
	private static Logger logger = null;
		
	private String filePath = "";
	List<String> tikaMimeTypeResult = null;
	
	public ExtTikaThread(Logger log, String filePath, List<String> tikaMimeTypeResult ) {
		this.logger = log;
		this.filePath = filePath;
		this.tikaMimeTypeResult = tikaMimeTypeResult;
	}
	   
	public void run() {
		
		String mimeType=""; 
		
		FileInputStream is = null;
		
		try {
			File f = new File(filePath);
			is = new FileInputStream(f);
			
			String currDir = new PathUtils().getUserHome();
			TikaConfig config = new TikaConfig(currDir+"/config/tika-config.xml");
			// A limit of -1 lets the whole body text be collected without the handler stopping at
			// a size limit.
			ContentHandler contenthandler = new BodyContentHandler(-1);
			Metadata metadata = new Metadata();
			Parser parser = new AutoDetectParser(config);
			ParseContext pc = new ParseContext();
			
			metadata.set("resourceName", f.getName());
			
			parser.parse(is, contenthandler, metadata, pc);
			
			mimeType = metadata.get("Content-Type");
			
			// Drops parameters, e.g. "text/plain; charset=UTF-8" becomes "text/plain"; a missing
			// Content-Type makes split throw NullPointerException, which the generic catch turns
			// into "".
			mimeType = mimeType.split(";")[0];
			
		}catch (EncryptedDocumentException e) {
			System.out.println("=============== ENCRYT EXCEPTION(1) 암호화 예외처리 ===============");
			mimeType="ENCRYT";
			try { if(is != null) is.close(); } catch(Exception e2) {}
			
		}catch (TikaException e) {
			System.out.println("=============== TIKA EXCEPTION(1) 예외처리(dwg) 및 2차 simpleMagic 진행===============");
			Boolean dwgUse = e.getMessage().contains("AutoCAD");
			if(dwgUse == true){
				mimeType="image/vnd.dwg";
			}else{
				mimeType=""; 
			}
			try { if(is != null) is.close(); } catch(Exception e2) {}
		}catch(Exception e){
			System.out.println("=============== EXCEPTION(1) > 2차 simpleMagic 진행===============");
			mimeType=""; 
			try { if(is != null) is.close(); } catch(Exception e2) {}
		}finally {
			try { if(is != null) is.close(); } catch(Exception e) {}
		}
		// The add runs after every handled exception too, so a finished run always leaves exactly
		// one entry for the caller.
		tikaMimeTypeResult.add(mimeType);
	}

}
