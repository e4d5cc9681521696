/*
 * Command-line entry that prints a MIME type for the file path given as the first argument, trying
 * up to three detectors in turn. Extensions listed in the "extention" property of
 * config/config.properties go first to SimpleMagic through MimeTypeCheck; all others go first to
 * Tika on an ExtTikaThread, waited on for up to "timeout" seconds, and fall back to MimeTypeCheck2
 * (SimpleMagic, then the system file command) when the answer is empty or
 * application/octet-stream. Each stage passes on only null, empty or octet-stream results. main
 * ends with System.exit(0) whether detection succeeds or fails.
 */
package tika;

import com.j256.simplemagic.ContentInfo;
import com.j256.simplemagic.ContentInfoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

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

public class MimeCheck {
	
	/**
	 * Never assigned here, so ExtTikaThread always receives null from this class.
	 */
	private static Logger log = null;
	
	public static void main(String[] args) throws Exception{
		
		String argsStr = "";

		try{
			// Only the first argument is used; any others are ignored.
			if(args.length>0)argsStr = args[0];
			
			// A missing or empty argument prints FAIL(0) and exits before any configuration is
			// read.
			if(argsStr == null || argsStr.equals("")){
				System.out.println("FAIL(0)");
				System.exit(0);
			}
			
			
			String mimeType = ""; 
			
			// Created fresh per run, so index 0 can only hold this file's Tika result.
			List<String> tikaMimeTypeResult = new ArrayList();     //tika context 점검
			
			Properties mainProperties = new Properties();
			String currDir = new PathUtils().getUserHome();		
			
			try(FileInputStream in = new FileInputStream(currDir+"/config/config.properties")){ mainProperties.load(in); }
			
			// Default of 2 seconds when "timeout" is absent or not numeric; fractions are
			// truncated by the cast, e.g. "3.9" gives 3 one-second waits.
			int time = 2 ;

			if(isStringDouble(mainProperties.getProperty("timeout"))){
				time = (int)Double.parseDouble(mainProperties.getProperty("timeout"));   //tika 스레드 대기 시간(초)
			}
			
			// A missing "extention" property makes getProperty return null and trim throw, which
			// the outer catch reports as FAIL(1).
			String extention = mainProperties.getProperty("extention").trim();
			String extList[];
			// Only the whole string is trimmed, so "hwp, pdf" yields " pdf", which never equals
			// "pdf".
			extList = extention.split(",");
			
			//Mime Type 작업
			int idx = argsStr.lastIndexOf(".");
			// Case-sensitive and taken after the last dot: "a.PDF" gives "PDF", and a path with no
			// dot gives the whole path, so neither matches a lowercase list entry.
			String ext = argsStr.substring(idx+1);
			
			boolean extCheck = false;
			for(int i=0; i<extList.length; i++){
				if(ext.equals(extList[i])){
					extCheck = true;
				}
			}
			
			try {
				
				if(extCheck){
					System.out.println("=============== simpleMagic 1차 ===============");
					mimeType = MimeTypeCheck(argsStr);
				}else{
					System.out.println("=============== tika 1차 ===============");
					
					Thread scTh = new Thread(new ExtTikaThread(log, argsStr, tikaMimeTypeResult));
					scTh.start();
					
					// Polls once a second and stops early once the thread finishes, so the wait is
					// at most about time seconds.
					for(int period=0; scTh != null && scTh.isAlive() && period < time; period++){
						try{
							Thread.sleep(1000);
						}catch(InterruptedException ie){}
					}
					// Interrupting only requests a stop; a result added after this point is not
					// read, and the empty list leaves mimeType empty so the fallback below runs.
					if(scTh != null && scTh.isAlive()){
						System.out.println("extCheck interrupt - 10 seconds exceed!!");
						scTh.interrupt();
					}
					if(tikaMimeTypeResult.size() > 0){
						mimeType = tikaMimeTypeResult.get(0);
					}
					
					// "ENCRYT" and "image/vnd.dwg" from the Tika thread count as final answers;
					// only empty or octet-stream results fall through.
					if(mimeType == null || mimeType.length()==0 || "application/octet-stream".equals(mimeType)){
							mimeType = MimeTypeCheck2(argsStr);
					}
					
				}
				System.out.println("MimeType Check End ======  "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// On this path the MIME type is the last line written to stdout, after all the
			// progress messages.
			System.out.println(mimeType);
			
			System.exit(0);
		
		} catch( Exception e ){
			
			e.printStackTrace();
			System.out.println("FAIL(1)");
			System.exit(0);
			
			
		}
	}

	/**
	 * Accepts anything Double.parseDouble accepts, including surrounding whitespace, "1e1" and
	 * "NaN"; (int)NaN is 0, so a timeout of "NaN" means no wait at all.
	 */
	public static boolean isStringDouble(String s) {
	    if (s == null) {
	        return false;
	    }
	    try {
	        Double.parseDouble(s);
	        return true;
	    } catch (NumberFormatException e) {
	        return false;
	    }
	}
	
	
	/**
	 * Performs the same parse and result mapping as ExtTikaThread.run, but synchronously and
	 * without any timeout.
	 */
	public static String fileHeaderCheck(String filePath){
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
			
			mimeType = mimeType.split(";")[0];
		
		}catch (EncryptedDocumentException e) {
			System.out.println("=============== ENCRYT EXCEPTION(2) 암호화 예외처리 ===============");
			mimeType="ENCRYT";
			try { if(is != null) is.close(); } catch(Exception e2) {}
			
		}catch (TikaException e) {
			System.out.println("=============== TIKA EXCEPTION(2) 예외처리(dwg) 및 file 명령어 진행 ===============");
			Boolean dwgUse = e.getMessage().contains("AutoCAD");
			if(dwgUse == true){
				mimeType="image/vnd.dwg";
			}else{
				mimeType=""; 
			}
			try { if(is != null) is.close(); } catch(Exception e2) {}
		}catch(Exception e){
			System.out.println("=============== EXCEPTION(2) > file 명령어 진행 ===============");
			mimeType=""; 
			try { if(is != null) is.close(); } catch(Exception e2) {}
		}finally {
			try { if(is != null) is.close(); } catch(Exception e) {}
		}
		
		return mimeType;
		
		
	}
	
	/**
	 * SimpleMagic first; a null, octet-stream or zip match goes to a Tika thread limited by
	 * "timeout2", then to the file command. If SimpleMagic or the config read throws, the catch
	 * repeats the Tika and file steps, and if that also throws, only the file command is used.
	 */
	public static String MimeTypeCheck(String filePath){
		
		ContentInfoUtil util = new ContentInfoUtil();
		String mimeType="";

		List<String> tikaMimeTypeResult = new ArrayList();     //tika context 점검
		
		Properties mainProperties = new Properties();
		String currDir = new PathUtils().getUserHome();
		
		try{
			// findMatch reads the file itself, so an unreadable or missing path throws and takes
			// the catch branch below.
			ContentInfo info = util.findMatch(filePath);
			
			// A missing config file throws here into the outer catch, whose retry of the same read
			// fails again and ends in the file command.
			try(FileInputStream in = new FileInputStream(currDir+"/config/config.properties")){ mainProperties.load(in); }
			int time = 2 ;
			
			if(isStringDouble(mainProperties.getProperty("timeout2"))){
				time = (int)Double.parseDouble(mainProperties.getProperty("timeout2"));
			}
			// zip is also rechecked because many document formats are ZIP containers that Tika can
			// tell apart by content.
			if(info == null || info.getMimeType()==null || "application/octet-stream".equals(info.getMimeType()) || "application/zip".equals(info.getMimeType())){    //octet-stream, zip 으로 판별된 경우에도 Tika 검사
	
				System.out.println("=============== simpleMagic null(1차) > tika 진행 ===============");

					Thread scTh = new Thread(new ExtTikaThread(log, filePath, tikaMimeTypeResult));
					scTh.start();
					
					for(int period=0; scTh != null && scTh.isAlive() && period < time; period++){
						try{
							Thread.sleep(1000);
						}catch(InterruptedException ie){}
					}
					if(scTh != null && scTh.isAlive()){
						System.out.println("2차 검사  extCheck interrupt - 10 seconds exceed!!");
						scTh.interrupt();
					}
					if(tikaMimeTypeResult.size() > 0){
						mimeType = tikaMimeTypeResult.get(0);
					}
					
					if(mimeType == null || mimeType.length()==0 || "application/octet-stream".equals(mimeType)){
						
						System.out.println("=============== 2차 검사 tika null 이거나 application/octet-stream 일경우 > file 명령어 진행 ===============");
						String cmdPath = "file --mime-type ";
	
						// exec adds "--" before the path, so the command cannot read a path
						// beginning with "-" as an option.
						mimeType = exec( cmdPath, filePath );
					}
			}else{
				// A specific SimpleMagic match is returned as is, without consulting Tika.
				mimeType = info.getMimeType();
				
				System.out.println("SimpleMagic 1차 ContentType : "+info.getName());
				System.out.println("SimpleMagic 1차 MimeType : "+info.getMimeType());
			}
		}catch(Exception e){
			System.out.println("=============== simpleMagic Exception(1) > tika진행 ===============");
			
			try {
				try(FileInputStream in = new FileInputStream(currDir+"/config/config.properties")){ mainProperties.load(in); }
				int time = 2 ;

				if(isStringDouble(mainProperties.getProperty("timeout2"))){
					time = (int)Double.parseDouble(mainProperties.getProperty("timeout2"));
				}
					
				Thread scTh = new Thread(new ExtTikaThread(log, filePath, tikaMimeTypeResult));
				scTh.start();
				
				for(int period=0; scTh != null && scTh.isAlive() && period < time; period++){
					try{
						Thread.sleep(1000);
					}catch(InterruptedException ie){}
				}
				if(scTh != null && scTh.isAlive()){
					System.out.println("2차 검사 extCheck interrupt - 10 seconds exceed!!");
					scTh.interrupt();
				}
				if(tikaMimeTypeResult.size() > 0){
					mimeType = tikaMimeTypeResult.get(0);
				}
				if(mimeType == null || mimeType.length()==0 || "application/octet-stream".equals(mimeType)){
						
					System.out.println("=============== 2차 검사 tika null 이거나 application/octet-stream 일경우 > file 명령어 진행 ===============");
					String cmdPath = "file --mime-type ";

					mimeType = exec( cmdPath, filePath );
				}
				return mimeType;
			}catch(Exception e2) {
				// Reached when the config cannot be loaded or starting the thread fails; the
				// answer then rests on the file command alone.
				System.out.println("=============== 2차 검사 tika Exception > file 명령어 진행 ===============");
				String cmdPath = "file --mime-type ";
				mimeType = exec( cmdPath, filePath );
				return mimeType;
			}
		}
		return mimeType;
	}
	
	
	/**
	 * True only for application/zip on a name whose extension is not exactly "zip", e.g. "a.docx"
	 * gives true, "a.zip" false, and "a" (extension "") true.
	 */
	private static boolean extendsCondition(String mimeType, String filePath) {
		if(mimeType.equals("application/zip")){
			String ext = getFileExtension(filePath);
			
			if(!ext.equals("zip")){				
				return true;		
			}
		}
		return false;
	}
	
	
	/**
	 * Text after the last dot: "x.tar.gz" gives "gz" and "noext" gives ""; a dotted directory such
	 * as "/d.v/f" gives "v/f".
	 */
	public static String getFileExtension(String filename) {
        if (filename.indexOf(".") > -1) {
            int idx = filename.lastIndexOf(".");
            return filename.substring(idx + 1);
        }
        return "";
    }

	
	/**
	 * Unlike MimeTypeCheck, a zip match is accepted as the answer; only a null or octet-stream
	 * match goes to the file command.
	 */
	public static String MimeTypeCheck2(String filePath){
		
		ContentInfoUtil util = new ContentInfoUtil();
		String mimeType="";
		try{
			ContentInfo info = util.findMatch(filePath);
			if(info == null || info.getMimeType()==null || "application/octet-stream".equals(info.getMimeType())){    //판별 실패 또는 octet-stream 인 경우 file 명령어 검사
	
				System.out.println("=============== simpleMagic null(2차) > file 명령어 진행 ===============");
				String cmdPath = "file --mime-type ";
				mimeType = exec( cmdPath, filePath );
			}else{
				System.out.println("SimpleMagic 2차 ContentType-2 : "+info.getName());
				System.out.println("SimpleMagic 2차 MimeType-2 : "+info.getMimeType());
				mimeType = info.getMimeType();
			}
		}catch(Exception e){
			System.out.println("=============== simpleMagic Exception(2차) > file 명령어 진행 ===============");
			String cmdPath = "file --mime-type ";
			mimeType = exec( cmdPath, filePath );
		}
		return mimeType;
	}

	/**
	 * Splits on whitespace, so no single argument can contain a space; the two-argument overload
	 * keeps the path whole.
	 */
	public static String exec(String command){
		StringTokenizer st = new StringTokenizer(command);
		String[] cmdarray = new String[st.countTokens()];
		for(int i=0; st.hasMoreTokens(); i++){
			cmdarray[i] = st.nextToken();
		}
		return exec(cmdarray);
	}

	private static String exec(String command, String filePath){
		StringTokenizer st = new StringTokenizer(command);
		List<String> cmd = new ArrayList<String>();
		while(st.hasMoreTokens()){
			cmd.add(st.nextToken());
		}
		// "--" ends option parsing, so filePath is always taken as a file name.
		cmd.add("--");
		cmd.add(filePath);
		return exec(cmd.toArray(new String[0]));
	}

	/**
	 * Returns stdout with its lines joined and no separator, or "FAIL" if the process cannot
	 * start. stderr is discarded, so it cannot fill up and stall the command.
	 */
	private static String exec(String[] command){
		String result = "";
		Process p = null;
		BufferedReader in = null;
		StringBuffer sb = new StringBuffer();
		try{
			// ProcessBuilder runs the program directly with no shell, so shell characters in the
			// path are passed through literally.
			p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String cl = null;
			// Reads to end of stream, which comes when the process closes its output; the
			// process's exit code is never checked.
			while((cl = in.readLine()) != null){
				sb.append(cl);
			}
			result = sb.toString();
		}catch(IOException e){
			
			System.out.println(e.getMessage());
			System.out.println("FAIL(2)");
			// "FAIL" is returned as if it were a MIME type, and main prints it as the result.
			return "FAIL";
		}finally {
			try { if(in != null) in.close(); } catch(Exception e) {}
		}
		
		// "파일명: mime/type" 형식의 출력에서 마지막 ':' 이후를 취한다
		int idx = result.lastIndexOf(":");
		result = result.substring(idx+1).trim();
		System.out.println("=============== 3차 file system : "+result);
		return result;
	}
}
