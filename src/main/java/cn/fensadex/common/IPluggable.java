/*
 * Contract for a command handler that takes a string argument array and reports through
 * IAsyncResult.
 */
package cn.fensadex.common;

public interface IPluggable {
	
	public void execute(String[] param, IAsyncResult callback);
		
}
