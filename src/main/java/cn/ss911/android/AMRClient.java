/*
 * Static entry points that route recording and playback calls, each with a Lua function handle, to
 * one lazily created shared player and recorder.
 */
package cn.ss911.android;

import java.io.File;

public class AMRClient {
	private AmrRecoder recoder;
	private AmrPlayer player;
	private static AMRClient client;
	public AMRClient()
	{
		player=new AmrPlayer();
		recoder=new AmrRecoder();
	}
	public static AMRClient initClient()
	{
		if(client==null)
		{
			client=new AMRClient();
		}
		return client;
	}
	public static void s_playStart(String filePath,int luaFun)
	{
		AMRClient.initClient().player.start(filePath,luaFun);
	}
	public static void s_recordStart(String filePath,int luaFun)
	{
		AMRClient.initClient().recoder.start(filePath,luaFun);
	}
	public static void s_recordStop()
	{
		AMRClient.initClient().recoder.stop();
	}
	public static void s_recordCancel()
	{
		// The path is read before stopping because stop() sets the recorder's filePath to null;
		// the file is deleted only if it exists and is a regular file.
		String path=AMRClient.initClient().recoder.getFilePath();
		s_recordStop();
		if(path!=null&&!"".equals(path)){
			File file = new File(path);
	        if(file.exists() && file.isFile()) {
	            file.delete();
	        }
		}
	}
}
