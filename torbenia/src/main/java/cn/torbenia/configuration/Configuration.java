/*
 * Loads an INI-style configuration into a list of named sections, each mapping lowercase keys to
 * string values, and answers lookups by section and key. The source comes from the constructor
 * argument, then the TACFG_INTERFACE_J environment variable, then the decoded classpath root path.
 * A source wrapped in braces is parsed as inline text; anything else is read as a file. getReader
 * builds the reader, LoadInfo turns it into domainList, and the getValue family reads from that
 * list afterwards. The static getInstance methods replace the shared instance after each
 * successful load and keep the old one when a reload fails.
 */
package cn.torbenia.configuration;

import cn.torbenia.kits.structures.SLList;
import cn.torbenia.kits.structures.StructException;
import cn.torbenia.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.naming.ConfigurationException;

public class Configuration {
	/**
	 * Shared instance returned by getInstance; it is replaced only after a constructor finishes
	 * without throwing.
	 */
	private static Configuration conf = null;
	private final static String envName = "TACFG_INTERFACE_J";	// 配置文件的环境变量名
	/**
	 * Static, so every load shares it: the change-checking path reopens the file only when its
	 * timestamp is strictly greater than this value.
	 */
	private static long lastModified = 0;  // 配置文件的上一次修改时间
	/**
	 * Static and overwritten by every constructor, so it holds the last source attempted even when
	 * that load failed.
	 */
	protected static String stringConfigure = null;
	
	/**
	 * Static handoff between getReader and LoadInfo: the constructor stores the reader here and
	 * LoadInfo reads from it, so two constructions running at once would share it; getInstance is
	 * synchronized around this.
	 */
	protected static BufferedReader bReader ;
	/**
	 * Sections in file order, keyed by uppercase name; every LoadInfo call rebuilds it from
	 * scratch.
	 */
	protected SLList<domain> domainList ;	// 域表
	
	/** 
	 * 构造方法。 
	 * <pre>
	 * static synchronized getInstance(...)方法为单例的入口点，若要使用单例，不可直接调用本构造方法。
	 * 每次调用getInstance(...)方法，则调用本构造方法获得一个Configuration类实例对象，若本实例创建失败，
	 * 则getInstance(...)中捕获到本处抛出的异常，此时若单例不存在(为NULL)，则将异常再次抛出；若单例存在，
	 * 则保留原来的单例实例化对象。
	 * 若能够创建新的实例化对象，则将新的实例化对象赋予单例。
	 * </pre>
	 * @param configure 配置源字符串；为空时取环境变量TACFG_INTERFACE_J，环境变量也不存在时取类路径根目录
	 * @throws ConfigurationException  创建目标Configuration实例对象失败时抛出异常
	 */
	public Configuration(String configure) throws ConfigurationException {
		if(configure != null && configure.length() != 0) 
			stringConfigure = configure; // 设置配置源字符串
		else {
			// An empty-string argument falls through to here, the same as null.
			stringConfigure = System.getenv(envName);
			if(stringConfigure == null)
				try {
					// Falls back to the filesystem path of the classpath root, URL-decoded so that
					// escapes such as %20 become real characters.
					stringConfigure=URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8"); 
				} catch (UnsupportedEncodingException e) {
					stringConfigure=null;
				}
		}
		
		// With the change check, a file whose timestamp has not advanced since the last load makes
		// getReader throw, so reloading an unchanged file fails here.
		bReader = getReader(stringConfigure);
		if(bReader == null)
			throw new ConfigurationException("Failed to Create Reader.");

		try {
			// LoadInfo treats a failing readLine as end of input, so this catch can only receive
			// an error from close.
			LoadInfo();
			bReader.close();
		} catch (IOException e) {
			throw new ConfigurationException("Failed to Load configurations.");
		}
	}
	
	/**
	 * Resolves the source the same way as the one-argument constructor, but with ifCheckModify
	 * false the file is read again even if it has not changed.
	 */
	public Configuration(String configure, boolean ifCheckModify) throws ConfigurationException {
		if(configure != null && configure.length() != 0) 
			stringConfigure = configure; // 设置配置源字符串
		else {
			stringConfigure = System.getenv(envName);
			if(stringConfigure == null)
				try {
					stringConfigure=URLDecoder.decode(Logger.class.getResource("/").getPath(), "UTF-8"); 
				} catch (UnsupportedEncodingException e) {
					stringConfigure=null;
				}
		}
		
		bReader = getReader(stringConfigure,ifCheckModify);
		if(bReader == null)
			throw new ConfigurationException("Failed to Create Reader.");
		
		try {
			LoadInfo();
			bReader.close();
		} catch (IOException e) {
			throw new ConfigurationException("Failed to Load configurations.");
		}
	}
	
	public synchronized static Configuration getInstance(String configure) throws ConfigurationException{
		try {
			// Every call parses the source again; on failure the previous instance is returned
			// unchanged, and the exception escapes only when no previous instance exists.
			Configuration tmpConf = new Configuration(configure);
			if(tmpConf != null)
				conf = tmpConf;
		} catch (ConfigurationException e) {
			if(conf == null){
				throw e;
			}
		}
		return conf;
	}
	
	public synchronized static Configuration getInstance(String configure,boolean ifCheckModify) throws ConfigurationException{
		try {
			Configuration tmpConf = new Configuration(configure,ifCheckModify);
			if(tmpConf != null)
				conf = tmpConf;
		} catch (ConfigurationException e) {
			if(conf == null){
				throw e;
			}
		}
		return conf;
	}
	
	@Override
	public void finalize(){
		try {
			super.finalize();
		} catch (Throwable e) {}
		// Clears the shared reference only if this object is the one held, so collecting an older,
		// replaced instance does not drop the current one.
		if (conf == this)
			conf = null;
	}
	
	/**
	 * 创建新的Reader。<br>
	 * 若配置源字符串以"{"开头、以"}"结尾，则由内存字符串创建Reader，字符串中使用";"作为分隔符，而不是"\n"。<br>
	 * 否则将配置文件的修改时间与lastModified比较，若新，则更新lastModified并由文件创建Reader。
	 * 
	 * @throws ConfigurationException 无法创建Reader时抛出
	 */
	private static BufferedReader  getReader(String stringConfigure) throws ConfigurationException{
		long modified = 0;
		BufferedReader br = null;
		
		// Example: "{[DB];host=a b;port=1}" becomes "[DB]\nhost=ab\nport=1" after dropping the
		// opening brace, turning semicolons into newlines and removing spaces and closing braces.
		if(stringConfigure.startsWith("{",0) && stringConfigure.endsWith("}")){
			String lines = stringConfigure.substring(1, stringConfigure.length()).replaceAll(";", "\n").replaceAll(" ", "").replaceAll("}", "");
			return new BufferedReader(new StringReader(lines));
		}
		
		// File.lastModified gives 0 for a missing file, and 0 is never greater than lastModified,
		// so a missing path ends in the null-reader exception rather than FileNotFoundException.
		modified = new File(stringConfigure).lastModified();
		if(modified > lastModified){
			lastModified = modified;
			try {
				// read from disk file
				br = new BufferedReader(new FileReader(stringConfigure));
			} catch (FileNotFoundException e) {
				throw new ConfigurationException(e.getMessage());
			}
		} 
		
		if(br == null)
			throw new ConfigurationException(String.format("Get null Reader, modified=%d, lastModified=%d", modified,lastModified));
		
		return br;
	}

	/**
	 * 创建新的Reader。<br>
	 * ifCheckModify为false时不比较修改时间，总是由文件创建Reader。
	 */
	private static BufferedReader  getReader(String stringConfigure,boolean ifCheckModify) throws ConfigurationException{
		BufferedReader br = null;
		long modified = 0;
		
		if(stringConfigure.startsWith("{",0) && stringConfigure.endsWith("}")){
			String lines = stringConfigure.substring(1, stringConfigure.length()).replaceAll(";", "\n").replaceAll(" ", "").replaceAll("}", "");
			return new BufferedReader(new StringReader(lines));
		}
		
		modified = new File(stringConfigure).lastModified();
		// Without the check, lastModified is left untouched, so a later checked load still
		// compares against the last checked timestamp.
		if(ifCheckModify){
			if(modified > lastModified){
				lastModified = modified;
				try {
					// read from disk file
					br = new BufferedReader(new FileReader(stringConfigure));
				} catch (FileNotFoundException e) {
					throw new ConfigurationException(e.getMessage());
				}
			} 
		}else{
			try {
				// read from disk file
				br = new BufferedReader(new FileReader(stringConfigure));
			} catch (FileNotFoundException e) {
				throw new ConfigurationException(e.getMessage());
			}
		}

		if(br == null)
			throw new ConfigurationException(String.format("Get null Reader, modified=%d, lastModified=%d", modified,lastModified));
		
		return br;
	}

	
	/**
	 * 负载配置表。<br>
	 * bReader已经针对不同的情况做了处理。具体参见getReader(...)函数。
	 */
	private void LoadInfo() throws IOException {
		String line, key, value;
		line = key = value = "";
		domainList = new SLList<domain>();
		// Lines that come before the first section header go into this domain, whose name stays
		// null.
		domain currentDomain = new domain(); // 当前的域对象
		currentDomain.keyList = new SLList<String>(); 
		while(true){
			try {
				line = bReader.readLine();
			} catch (IOException e) {
				line = null;
			}
			// At end of input, or on a read error, the section being filled is stored; without
			// this step the last section would be lost.
			if(line == null){
				try {
					domainList.addToTail( currentDomain.name , currentDomain);
				} catch (StructException e) {}
				return;
			}
			line = line.trim();
			// All spaces and tabs are removed, including those inside values, so "name = a b"
			// gives key "name" and value "ab".
			line = line.replaceAll(" ", "");
			line = line.replaceAll("\t", "");
				
			// 忽略注释行和空行
			if(line.startsWith("#") || line.length() == 0 )
				continue;
		
			if (line.startsWith("[") && line.endsWith("]") )
			{
				try {
					// The previous section is stored before the new one starts; a StructException
					// from the list is ignored and parsing continues.
					domainList.addToTail( currentDomain.name , currentDomain);
				} catch (StructException e) {}
				
				currentDomain = new domain();
				// change domain name to uppercase
				currentDomain.name = line.substring(line.indexOf('[') + 1, line.indexOf(']')).toUpperCase();
				currentDomain.keyList = new SLList<String>();
			}
			else if (line.indexOf('=') > 0)
			{
				key = line.substring(0, line.indexOf('='));
				// Splits at the first "=", so "url=a=b" gives key "url" and value "a=b"; the key
				// is lowercased but the value keeps its case.
				value = line.substring(line.indexOf('=') + 1, line.length());
				try {
					currentDomain.keyList.addToTail(key.toLowerCase(), value);
				} catch (StructException e) {}
			}
		}
	}

	public domain getNode(String domainName){
		// Unlike the getValue methods, this does not uppercase the name, so callers must pass it
		// in uppercase to match a stored section.
		return domainList.get(domainName);
	}
	/*
	 * 取值。<br>
	 * 每个域都可以当做是map<keyName,keyValue>
	 */
	public String getValue(String domainName,String keyName) throws ConfigurationException{
		domain tmp = domainList.get(domainName.toUpperCase());
		String str = null;
		// Throws only when the section exists and the key does not; if the section is missing,
		// null is returned.
		if(tmp != null && tmp.name.equals(domainName.toUpperCase()) ){
			str = tmp.keyList.get(keyName.toLowerCase());
			if(str == null)
				throw new ConfigurationException("No configur exist by KEY[" + keyName + "]");
		}
			
		return str;
	}
	
	public String getValue(String domainName,String keyName, String defValue) {
		domain tmp = domainList.get(domainName.toUpperCase());
		String str = null;
		if(tmp != null)
			str = tmp.keyList.get(keyName.toLowerCase());
		
		// The default is used when the section or the key is missing; a value that is present but
		// empty is returned as it is.
		if(str == null)
			str = defValue;
			
		return str;
	}
	
	public int getValueInt(String domainName,String keyName) throws ConfigurationException{
		domain tmp = domainList.get(domainName.toUpperCase());
		String str = null;
		if(tmp != null)
			str = tmp.keyList.get(keyName.toLowerCase());
		
		// Example: a stored "12a" passes this check and then fails parseInt, which raises the
		// parse exception below.
		if(str == null)
			throw new ConfigurationException("No configur exist by KEY[" + keyName + "]");
		
		try{
			return Integer.parseInt(str);
		} catch (Exception e){
			throw new ConfigurationException("ParseInt Failed: [" + str + "] does not contain a parsable integer.");
		}
	}
	
	public int getValueInt(String domainName,String keyName, int defValue) {
		domain tmp = domainList.get(domainName.toUpperCase());
		String str = null;
		if(tmp != null)
			str = tmp.keyList.get(keyName.toLowerCase());
		
		if(str == null)
			str = String.format("%d", defValue);
		
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return defValue;
		}
	}

	/*
	 * 取出配置中的某一项，检查其是否包含输入的字符串(转为小写后)<br>
	 * 如没有配置此选项，返回"false"
	 */
	public boolean existValue(String domainName,String keyName, String value) {
		domain tmp = domainList.get(domainName.toUpperCase());
		String str = null;
		if(tmp != null)
			str = tmp.keyList.get(keyName.toLowerCase());
		
		if(str == null)
			return false;
		
		// Only the argument is lowercased, not the stored value: stored "a,b" matches "B", but
		// stored "AB" does not match "ab".
		return str.contains(value.toLowerCase());
	}

}
