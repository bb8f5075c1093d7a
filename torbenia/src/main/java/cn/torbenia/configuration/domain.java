/*
 * Holds one parsed section: its uppercase name and its key/value list, filled in by
 * Configuration.LoadInfo.
 */
package cn.torbenia.configuration;

import cn.torbenia.kits.structures.SLList;

class domain{
	protected boolean ifFresh = false;
	protected String name  ; // 域名
	protected SLList<String> keyList  = null; // 在本域内的所有键值对的<key,value>的表
	
	protected domain(){}
}
