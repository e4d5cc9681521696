/*
 * Standalone check that runs Tika auto-detection on every entry of the fixed directory D:/EXT and
 * prints each path followed by its detected Content-Type. Unlike MimeCheck, the value keeps
 * parameters such as "; charset=...", and any failure prints a stack trace and yields an empty
 * string.
 */
package tika;

import java.io.File;
import java.io.FileInputStream;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;

public class Tika {

	public static void main(String[] args) throws Exception {
		
		// listFiles returns null when the directory is missing or unreadable, so the loop below
		// then throws NullPointerException.
		File[] listFile = new File("D:/EXT").listFiles();
		
		for(int i=0; i<listFile.length; i++) {
			String mimeType = fileHeaderMimeType(listFile[i].getPath());
			System.out.println(listFile[i].getPath());
			System.out.println(mimeType);
		}
		
	}
	
	public static String fileHeaderMimeType(String filePath) throws Exception {
		
		String mimeType="";
		
		FileInputStream is = null;
		
		try {
			File f = new File(filePath);
			is = new FileInputStream(f);
			
			String currDir = new PathUtils().getUserHome();
			TikaConfig config = new TikaConfig(currDir+"/config/tika-config.xml");
			ContentHandler contenthandler = new BodyContentHandler(-1);
			Metadata metadata = new Metadata();
			Parser parser = new AutoDetectParser(config);
			ParseContext pc = new ParseContext();
			
			metadata.set("resourceName", f.getName());
			
			parser.parse(is, contenthandler, metadata, pc);
			
			mimeType = metadata.get("Content-Type");
			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// A failing close throws out of finally, which the throws clause allows to reach main.
			if(is != null)is.close();
		}
		return mimeType;
	}

}
