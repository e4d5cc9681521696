package tika;

/**
 * 다음과 같이 설정파일들에 접근한다.
 * String configPath = new PathUtils().getUserHome() + "/config/config.properties";
 * 상대경로로 path를 사용할경우, jar파일로 실행됐을때 문제가 생길수 도 있으므로, 절대경로를 사용하여 처리한다.
 */
public class PathUtils{

	/**
	 * After the first construction this holds "WIN" or "OTHER", not the raw OS name.
	 */
	private static String OSInfo = System.getProperty("os.name");
	public PathUtils(){
		if(OSInfo.matches("(?i).*win.*")){
			OSInfo = "WIN";
		}else{
			OSInfo = "OTHER";
		}

	}
	
	/**
	 * jar 로 실행된 경우 jar 파일이 있는 디렉토리를, 그 외에는 user.dir 을 반환
	 * @return String
	 */
	public String getUserHome(){

		String CommonPath = "";
		CommonPath= PathUtils.class.getResource("").getPath().replaceAll("%20", " ");		//getResource로 절대경로 뽑음 - 인코딩된 공백(%20)을 공백으로 치환
		if( CommonPath.indexOf("jar") > -1 ){
			// For "file:/opt/app/x.jar!/tika/", drops "file:", cuts at the last "jar", then at the
			// previous "/", giving "/opt/app".
			CommonPath = CommonPath.substring(5);
			CommonPath = CommonPath.substring(0, CommonPath.lastIndexOf("jar"));
			CommonPath = CommonPath.substring(0, CommonPath.lastIndexOf("/"));
		}else{
			CommonPath = System.getProperty("user.dir");
		}
		return CommonPath;
	}
}
