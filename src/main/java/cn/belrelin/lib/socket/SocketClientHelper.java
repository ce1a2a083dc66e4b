/*
 * Maps integer handles to socket clients for native code. createSocket builds a client whose
 * delegate forwards each event name and text, with the handle, to the native onCallback on the
 * Cocos2d-x GL thread. Handles come from a counter that only grows, so a removed handle is not
 * given out again. connect runs the blocking connect on an AsyncTask; send, disConnect and
 * removeSocket act on the calling thread and do nothing for an unknown handle.
 */
package cn.belrelin.lib.socket;

import android.os.AsyncTask;
import android.util.SparseArray;

import org.cocos2dx.lib.Cocos2dxHelper;

public class SocketClientHelper {

    private static final SparseArray<SocketClient> mSocketArray = new SparseArray<SocketClient>();
    private static int mObjectTag;


    /**
     * Client events arrive on scheduler threads; posting them keeps every native callback on the
     * GL thread.
     */
    public static void __onCallback(final int index,final String event,final String MSG){
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onCallback(index, event, MSG);
            }
        });
    }

    public static int createSocket(){

        // The first client gets handle 0, the next 1, and so on.
        final int index = mObjectTag;


        SocketClient client = new SocketClient(new ISocketDelegate() {
            @Override
            public void onConnected(){
                __onCallback(index,"onConnected","");
            }

            @Override
            public void onDisconnected(String errorMsg) {
                __onCallback(index,"onDisconnected",errorMsg);
            }

            @Override
            public void onReceiveMSG(String MSG) {
                 __onCallback(index,"onReceiveMSG",MSG);
            }
        });
        // The table is changed on the calling thread and read by connect tasks on a background
        // thread, so each change and that read hold its lock.
        synchronized (mSocketArray) {
            mSocketArray.put(index,client);
        }

        mObjectTag ++;

        return index;
    }
    /**
     * release runs before the entry is removed, so its onDisconnected still goes out with this
     * handle.
     */
    public static void removeSocket(int index){
        SocketClient client = mSocketArray.get(index);
        if(client!=null){
            client.release();
            synchronized (mSocketArray) {
                mSocketArray.remove(index);
            }
        }
    }
     /**
      * The task's result is not used; the outcome reaches native code through the onConnected or
      * onDisconnected callback.
      */
     public static void connect(int index,final String host,final int port){
               new AsyncTask<Integer, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Integer... params) {
                            int index= params[0];
                            SocketClient socketClient;
                            synchronized (mSocketArray) {
                                socketClient = mSocketArray.get(index);
                            }
                            if(socketClient!=null){
                                 return socketClient.connect(host,port);
                            }

                            return false;
                        }

                        @Override
                        protected void onProgressUpdate(Void... values) {
                          super.onProgressUpdate(values);
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {

                        }
                    }.execute(index);

     }

    public static void send(int index,String msg){
       SocketClient client = mSocketArray.get(index);
       if(client!=null){
            client.send(msg);
       }
    }

    public static void disConnect(int index){
        SocketClient client = mSocketArray.get(index);
        if(client!=null){
           client.disconnect();
        }
    }




    /**
     * Receives the handle, one of "onConnected", "onDisconnected" or "onReceiveMSG", and the
     * message or error text.
     */
    private native static void onCallback(int index,String event,String MSG );
}
