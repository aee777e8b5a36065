/*
 * Pluggable command handler that also names itself and lists its methods and properties.
 */
package cn.fensadex.common;

public interface IScriptable extends IPluggable {

	public String objectId();
	public String allMethods();
	public String allProperties();
	
}
