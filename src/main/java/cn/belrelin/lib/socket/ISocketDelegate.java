/*
 * Callbacks a socket client makes for each message, on connecting and on disconnecting.
 */
package cn.belrelin.lib.socket;

public interface ISocketDelegate {
  
	  public void onReceiveMSG(String MSG) ;

	  public void onConnected();

	  public void onDisconnected(String errorMsg) ;
}
