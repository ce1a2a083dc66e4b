/*
 * Keeps one lazily created SmartFox client and relays its events to a single Lua handler.
 * connect() copies String parameters from a map and starts the connection. After that, events
 * drive the flow: a successful connection sends a zone login, and a login event sends a room join.
 * Extension responses, connection errors and lost connections become JSON strings with cmd and
 * obj, passed to Lua on the GL thread. s_send() turns a map of Integer and String values into an
 * SFSObject and sends it as the "ClientCmd" extension request.
 */
package cn.ss911.android;

import android.util.Log;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.HashMap;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;

public class SFSClient implements IEventListener {
	private static SFSClient MyClient;
	private static  final String TAG=SFSClient.class.getSimpleName();
	
	private boolean debug;
	private String host;
	private Integer port;
	private String zoneName;
	private String roomName;
	private SmartFox sfsClient;
	private Integer luaHandel;
	private String UV;
	private String clientIP;
	private String device;
	private Integer L;
	/**
	 * The defaults are replaced by connect(). Listeners are added here, once per instance, and
	 * getClient() creates only one instance.
	 */
	public SFSClient()
	{
		debug=false;
		host= "203.0.113.10";
		port= 1993;
		zoneName= "sk";
		L = 1;
		roomName = "";
		UV="Tmtl/NFq278=";
		clientIP="203.0.113.10";
		device="android1.4";
		sfsClient = new SmartFox(false);
		sfsClient.setUseBlueBox(false);
		sfsClient.addEventListener("connection", this);
		sfsClient.addEventListener("connectionLost", this);
		sfsClient.addEventListener("login", this);
		sfsClient.addEventListener("roomJoin", this);
		sfsClient.addEventListener("extensionResponse", this);
	}
	private static SFSClient getClient()
	{
		if(MyClient==null)
		{
			MyClient=new SFSClient();
		}
		return MyClient;
	}
	/**
	 * Every map value is cast to String; a missing port or a non-numeric L throws before any
	 * connection starts. Without an "L" key, L becomes -1000.
	 */
	public static void connect(int listener,HashMap params)
	{
		SFSClient client=getClient();
		if(client!=null)
		{
			client.luaHandel=listener;
			client.debug = Boolean.parseBoolean((String) params.get("debug"));
			client.host =  (String) params.get("host");
			client.port = Integer.parseInt((String) params.get("port"));
			client.zoneName = (String) params.get("zoneName");
			// For example, L "3" with no roomName makes joinRoom() request room "line3".
			if (params.containsKey("L")) {
				client.L =  Integer.parseInt((String) params.get("L"));
			}else {
				client.L =  -1000;
			}
			client.UV = (String) params.get("UV");
			client.clientIP = (String) params.get("clientIP");
			client.device = (String) params.get("device");
			client.sfsClient.setDebug(client.debug);
			// roomName is set before connect() starts, so the login and roomJoin handlers on the
			// network thread read this call's value.
			if (params.containsKey("roomName")) {
				client.roomName =  (String) params.get("roomName");
			}else {
				// A null roomName makes loginZone() add IP and L, and makes joinRoom() build the
				// room name from L.
				client.roomName =  null;
			}
			client.sfsClient.connect(client.host, client.port);
			
		}
	}
	/**
	 * Values that are neither Integer nor String are skipped without notice, and any exception is
	 * logged rather than thrown.
	 */
	public static void s_send(HashMap params){
		try {
			Set<String> keys = params.keySet();
			SFSObject sfsObject = new SFSObject();
			for (String key : keys) {
				Object v = params.get(key);

				if (v instanceof Integer) {
					sfsObject.putInt(key, (Integer)v);
				} else if (v instanceof String) {
					sfsObject.putUtfString(key, (String)v);
				}
			}
			Log.d(TAG, "send:"+sfsObject.toString());
			
			getClient().send("ClientCmd", sfsObject);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		
	}
	public static void s_disconnect(){
		if (getClient().sfsClient.isConnected()) {
			getClient().sfsClient.disconnect();
		}
	}
	
	private void log(String msg)
	{
		if(debug)
		{
			Log.d(TAG, msg);
		}
	}
	private void logE(String msg)
	{
		Log.e(TAG, msg);
	}
	/**
	 * Conversion runs on the GL thread; a null sfsObj yields an empty obj, which is how
	 * onConnectError and onConnectLost arrive.
	 */
	private void callLua(final String cmd,final SFSObject sfsObj)
	{
		MainActivity.mSelf.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject jsonObj = sfsObjectToJson(sfsObj);
					JSONObject jObj = new JSONObject();
					jObj.put("cmd", cmd);
					jObj.put("obj", jsonObj);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaHandel, jObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					logE(e.getMessage());
				}
			}
		});
	}
	/**
	 * Event types are compared without regard to case; roomJoin is only logged, so Lua is not told
	 * of a successful join.
	 */
	@Override
	public void dispatch(BaseEvent event) throws SFSException {
		log("Dispatching " + event.getType() + " (arguments=" + event.getArguments() + ")");
		if(event.getType().equalsIgnoreCase("extensionResponse"))
		{
			String cmd = event.getArguments().get("cmd").toString();
			SFSObject params = (SFSObject) event.getArguments().get("params");
			callLua(cmd, params);
		} else if (event.getType().equalsIgnoreCase("connection")) {
			if (event.getArguments().get("success").equals(true)) 
			{
				log("You are now connected to SFS2X");
				loginZone();
			}
			else
			{
				logE("Connection error: " + event.getArguments().get("error"));
				callLua("onConnectError", null);
			}
			
		} else if (event.getType().equalsIgnoreCase("connectionLost")) 
		{
			Set<String> keys = event.getArguments().keySet();
			for (String key : keys) {
				logE("onConnectionLost: "+key+":"+event.getArguments().get(key)+" zone:"+sfsClient.getCurrentZone());
			}
			callLua("onConnectLost", null);
			log("You have been disconnected from SFS2X");
			
		} else if (event.getType().equalsIgnoreCase("login")) 
		{
			joinRoom();
			
		} else if (event.getType().equalsIgnoreCase("roomJoin")) 
		{
			log("You are now joined room ge");
			
		}
		
	}
	public void loginZone()
	{
		SFSObject params = new SFSObject();
		params.putUtfString("UV", UV);
		// IP and L are sent only when connect() got no roomName; the user name and password are
		// empty strings.
		if (roomName==null) {
			params.putUtfString("IP", clientIP);
			params.putInt("L", L);
		}
		params.putUtfString("device", device);
		LoginRequest request = new LoginRequest("", "", zoneName, params);
		sfsClient.send(request);
	}
    public void joinRoom()
    {
    	if (roomName==null||"".equals(roomName)) {
    		JoinRoomRequest request = new JoinRoomRequest("line"+L);
    		sfsClient.send(request);
		}else {
			JoinRoomRequest request = new JoinRoomRequest(roomName);
    		sfsClient.send(request);
		}
    	
    }
    public void send(String cmd,SFSObject params)
    {
    	// Each request targets the room this client joined most recently.
    	sfsClient.send(new ExtensionRequest(cmd, params,sfsClient.getLastJoinedRoom()));
    }
    /**
     * Recurses into nested objects and into objects inside arrays, and turns booleans into 1 or 0.
     * Values of any type the checks do not match are left out of the result.
     */
    private JSONObject sfsObjectToJson(SFSObject sfsObject) throws JSONException
    {
    	JSONObject jsonObj = new JSONObject();
    	if (sfsObject!=null) {
    		Set<String> keys = sfsObject.getKeys();
    		for (String key : keys) {
    			Object value=sfsObject.getClass(key);
    			
    			if (value instanceof Boolean) {
    				jsonObj.put(key,sfsObject.getBool(key)?1:0);
    			}
    			if (value instanceof Integer) {
    				jsonObj.put(key, sfsObject.getInt(key));
				}else if (value instanceof String) {
					jsonObj.put(key, sfsObject.getUtfString(key));
				}else if (value instanceof SFSArray) {
					ISFSArray array = sfsObject.getSFSArray(key);
					JSONArray jsonArr=new JSONArray();
					for (int i = 0; i <array.size(); i++) {
						Object o=array.getElementAt(i);
						// As for the object's values: booleans become 1 or 0, other types are skipped.
						if (o instanceof Integer) {
							jsonArr.put(array.getInt(i));
						}else if (o instanceof String) {
							jsonArr.put(array.getUtfString(i));
						}else if (o instanceof Boolean) {
							jsonArr.put((Boolean) o ? 1 : 0);
						}else if (o instanceof SFSObject) {
							jsonArr.put(sfsObjectToJson((SFSObject)o));
						}
					}
					jsonObj.put(key, jsonArr);
				}else if (value instanceof SFSObject) {
					jsonObj.put(key, sfsObjectToJson((SFSObject)sfsObject.getSFSObject(key)));
				}
    		}
    	}
    	return jsonObj;
    }
}
