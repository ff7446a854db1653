/*
 * Keeps one TCP connection to the game server and relays its traffic to native code. connect
 * starts a ConnectingThread that opens the socket; on success it posts message 201 to a Handler
 * created on the UI thread, and that Handler starts a ConnectionThread reader and reports
 * NetConnected. The reader cuts incoming bytes into length-prefixed packets and sends each one as
 * message 2 to the same Handler, which forwards it to the GL thread through
 * Backgammon.mGLView.queueEvent. socket, both thread references and the connecting flag are
 * static, so both threads and every instance share them. Failures while connecting, reading or
 * writing all pass through connectFails, which allows three NetConnectFailed reports before it
 * raises NetServerUnavailable.
 */
package com.kb.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetClient  implements NetProcessor.INetProcessorDelegate {
	/**
	 * Set while a ConnectingThread runs so that a second connect call returns instead of opening
	 * another socket; that thread clears it on success, and failed clears it on error.
	 */
	public static boolean connecting = false;
	private static Socket socket = null;

    
    private static ConnectingThread connectingThread;
    private static ConnectionThread connectionThread;
    /**
     * Created on the UI thread, so messages from the worker threads are handled there.
     */
    private Handler mHandler = null;
	
	public static NetClient Instance;
	private String serverHost;
	private int serverPort;
	
	/**
	 * Disconnects first so the reader stops before the Instance reference is dropped.
	 */
	public  void Destroy()
	{
		disconnect();
		Instance = null;
	}  
	
	public NetClient() { 
		CreateHandler();
	}

	private void CreateHandler()
	{
		final Runnable runThread =
	    new Runnable()
	    {
	        public void run()
	        {
				// Inside the runnable because ConnectingThread may call CreateHandler again while
				// this is still pending; both run in order on the UI thread, so only one Handler
				// is made.
				if( mHandler != null) return; 
			    // A Handler built with no arguments binds to the looper of the constructing
			    // thread, which is why construction is posted to the UI thread.
			    mHandler = new Handler()
			    {
					@Override
			        public void handleMessage(Message msg)
			        {
			        	switch(msg.what)
			        	{
			        	// Message 2 carries one complete packet in obj and its length in arg1;
			        	// NetReceivePacket is queued onto the GL thread, and the packet is dropped
			        	// if there is no GL view.
			        	case 2:
			        		final byte[] buffer = (byte[])msg.obj;
			                final int size = msg.arg1;
			                if(Backgammon.mGLView != null) {
			                    Backgammon.mGLView.queueEvent(new Runnable(){
			                        public void run() {
			        		        	Native.NetReceivePacket(NativeManager.Instance, buffer, size);
			                        }});
			                }
			        		break;
			        	// Message 201 means the socket has just opened; only now is the reader
			        	// thread started, and native code hears NetConnected after that.
			        	case 201:
			        		if(socket != null)
			        		{
			        			connectionThread = new ConnectionThread(socket);
		        				connectionThread.start(); 
		        				if(Backgammon.mGLView != null) {
		        					Backgammon.mGLView.queueEvent(new Runnable(){
		    		                        public void run() {
		    		                        	Native.NetConnected(NativeManager.Instance);
		    		                        }});
		        				}
			        		}
			        		break;
			        	}

			        	
			        }
			    };
			}
	    };
	    
	    // Runs at once on the UI thread but is only posted from other threads, so mHandler can
	    // still be null right after the constructor returns there.
	    Utils.context.runOnUiThread(runThread);
	    
	}
	
	public void connect(String host, int port)
	{
		// While an attempt is running, a new call returns without error, so the host and port of
		// the running attempt are kept.
		if(connecting) return;
		connecting = true;

		// Stored for ConnectingThread, which reads them only once it runs.
		serverHost = host;
		serverPort = port;

  	  	Log.e("MOB", "Попытка соединения с "+host+":"+port);

		connectingThread = new ConnectingThread();
        connectingThread.start();
		
	}
	public void disconnect() 
	{
	  	Log.e("MOB", "Вынужденный разрыв связи");

		try 
		{ 
			// Closes the socket only when isConnected reports it open, then tells the reader to
			// stop; the reader notices on its next pass, which sleeps about 10 ms.
			if(isConnected())
			{
				 socket.close();
				 socket = null;
			}
			if(connectionThread!= null) connectionThread.cancel();
			connectionThread = null;
		} 
		catch(IOException e) { e.printStackTrace(); }

	}
	public boolean isConnected() { return (socket!=null && socket.isConnected()); };
	public void sendNetworkPacket(byte[] data)
	{
		// Writes on the caller's thread; until message 201 has been handled there is no
		// ConnectionThread, and the data is dropped.
		if(connectionThread!= null) connectionThread.write(data);
	} 
	
	public class ConnectingThread extends Thread
	{
		public ConnectingThread()
		{

		}
		
		public void run()
		{
			try  
			{ 					 
				// Blocks this worker thread until the TCP connection is made or fails, which is
				// why the attempt runs off the UI thread.
				socket = new Socket(serverHost, serverPort);

				connecting = false;

				if(socket == null) return;

				// A success resets the count kept by connectFails, so the next three failures are
				// again reported as NetConnectFailed.
				connectTryings = 0;
				connectingThread = null;

			  	Log.e("MOB", "Прямое соединение установлено");

			  	// Message 201 needs the Handler; a creation request posted before this runnable
			  	// executes first on the UI thread, so the post below finds mHandler set.
			  	if(mHandler == null) CreateHandler();

			    final Runnable runThread =
			    new Runnable()
			    {
			        public void run()
			        {
			        	Message msg = mHandler.obtainMessage(201);
						msg.sendToTarget();
			        }
			    };

			    Utils.context.runOnUiThread(runThread);  
				
			} catch(NullPointerException e) {
				Log.e("NullPointerException", "Ошибка при соединении");
				 failed();
			 }
			catch(UnknownHostException e) {
				Log.e("UnknownHostException", "Ошибка при соединении");
				 failed();
			}
			catch(IOException e) {
				Log.e("IOException", "Ошибка при соединении");
				failed();
			}
			
			
		}

        /**
         * Clears the attempt state so that connect can be called again. On the first failure with
         * an active network it also starts checkServerStatus, and NetConnectFailed goes to native
         * code only while connectFails returns true.
         */
        private void failed(){
            connecting = false;
            socket = null;
            if(connectFails()) {
                if(isInternetAvailable() && connectTryings == 1) checkServerStatus();
                if(Backgammon.mGLView != null) {
                    Backgammon.mGLView.queueEvent(new Runnable(){
                        public void run() {
                            Native.NetConnectFailed(NativeManager.Instance);
                        }});
                }
            }
        }

	}

	public class ConnectionThread extends Thread 
	{
		private InputStream  mInput   = null;
		private OutputStream mOutput  = null;
		private boolean mRunning = true;
		/**
		 * Holds received bytes from mBufferOffset onward; bytes already consumed before the offset
		 * stay until the whole buffer is used, and then both are reset.
		 */
		private byte[] mBuffer = null;
		private int mBufferOffset = 0;
	    public ConnectionThread(Socket socket)
	    {
	        try
	        {
	        	mInput  = socket.getInputStream();
				mOutput = socket.getOutputStream();
			}
	        catch(IOException e)
	        {
	            Log.e("MOB", "temp sockets not created", e);
	        }	
	    }


	    /**
	     * Writes each byte as two lowercase hex digits, padding values below 0x10 with a zero, so
	     * {0x00,0x00,0x01,0x0a} becomes 0000010a.
	     */
	    public String asHex (byte buf[])
	    {
	       StringBuffer strbuf = new StringBuffer(buf.length * 2);
	       for (int i = 0; i < buf.length; i++)
	       {
	          if ((buf[i] & 0xff) < 0x10)
	          {
	             strbuf.append("0");
	          }

	          strbuf.append(Long.toString(buf[i] & 0xff, 16));
	       }

	       return strbuf.toString();
	    }
	    
	    @Override
	    public void run()
	    {
	    	byte[] localBuffer;
	    	// At most 8192 bytes are read per pass, so larger packets build up in mBuffer over
	    	// several passes.
	    	int localBufferSize = 8192;
	    	int localBytes; // bytes returned from read()
	    	int offset = 0;
	        // Keep listening to the InputStream while connected
	        while (mRunning)
	        {
	            try
	            {
	            	// Read from the InputStream
	            	if(mInput.available() > 0)
	            	{
	            		// Reading only when available() reports data keeps read from blocking, so
	            		// the loop can still see mRunning; otherwise it sleeps 10 ms and polls
	            		// again.
	            		localBuffer = new byte[localBufferSize];
	            		localBytes = mInput.read(localBuffer);
	            	
	            		// New bytes are appended after whatever is left, by copying both into a
	            		// fresh array.
	            		if(mBuffer != null)
	            		{
	            			byte[] tmp = new byte[mBuffer.length + localBytes];
	            			System.arraycopy(mBuffer, 0, tmp, 0, mBuffer.length);
	            			System.arraycopy(localBuffer, 0, tmp, mBuffer.length, localBytes);
	            			mBuffer = tmp;
	            		}
	            		else
	            		{
	            			mBuffer = new byte[localBytes];
	            			System.arraycopy(localBuffer, 0, mBuffer, 0, localBytes);
	            		}

	            		// Parsing waits until at least 8 unconsumed bytes are present, enough for
	            		// a whole header.
	            		while(mBuffer != null && mBufferOffset + 8 <= mBuffer.length)
	            		{
	            			int messageSize = 0;	            		

	            			// Packet length is stored little-endian in header bytes 4..7
	            			offset = mBufferOffset + 4;
	            			byte[] size = new byte[4];
	            			// Header bytes 4..7 of 0x10,0x00,0x00,0x00 are reversed to 00 00 00
	            			// 10, turned into the hex text 00000010 and parsed as 16.
	            			size[0] = mBuffer[offset + 3]; 
	            			size[1] = mBuffer[offset + 2]; 
	            			size[2] = mBuffer[offset + 1]; 
	            			size[3] = mBuffer[offset + 0]; 
	            			
	            			messageSize = (int)Long.parseLong(asHex(size),16);
	            			
	            			// The length includes the header itself, so a value under 8 cannot be
	            			// valid; the buffer is discarded and the exception ends the connection
	            			// through the catch below.
	            			if(messageSize < 8)
	            			{
	            				mBuffer = null;
	            				mBufferOffset = 0;
	            				throw new IOException("invalid packet length: " + messageSize);
	            			}
	            			// An incomplete packet stays in mBuffer until a later read brings the
	            			// rest.
	            			if(messageSize > mBuffer.length - mBufferOffset) break;
	            			// With 20 bytes buffered and a first packet of 16, bytes 0..15 are
	            			// sent, the offset moves to 16, and the 4 bytes left over wait for
	            			// more data.
	            			byte[] dataBuffer = new byte[messageSize];
	            			
	            			System.arraycopy(mBuffer, mBufferOffset, dataBuffer, 0, messageSize);

	            			mBufferOffset += messageSize;
	                    	// Each message carries its own copy, so the reader can keep changing
	                    	// mBuffer while the UI thread handles it.
	                    	mHandler.obtainMessage(2, messageSize, -1, dataBuffer).sendToTarget();
	                    	
	                    	if(mBuffer.length == 0) return;
	                    	if(mBufferOffset == mBuffer.length)
	                    	{
	                    		mBuffer = null;
	                    		mBufferOffset = 0;
	                    	}
	            		}
	            	}
	            	Thread.sleep(10);
	            }
	            catch (Exception e)
	            {
	                // Any exception, including the invalid length above, ends the loop and closes
	                // the shared socket; connectFails then decides between NetConnectFailed and,
	                // on the fourth failure, NetServerUnavailable.
	                Log.e("MOB", "disconnected", e);
	                // The connection is over: the reader stops and the socket is closed.
	                mRunning = false;
	                try { socket.close(); } catch (Exception closeError) { }
	                socket = null;
	                if(connectFails()){
	                    if(Backgammon.mGLView != null) {
	                        Backgammon.mGLView.queueEvent(new Runnable(){
	                            public void run() {
	                                Native.NetConnectFailed(NativeManager.Instance);
	                            }});
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * Runs on whatever thread calls sendNetworkPacket, not on the reader; if the streams could
	     * not be obtained, mOutput is null and writes are ignored.
	     */
	    public void write(byte[] buffer) 
	    {
	    	if(mOutput == null) return;
	        try {
	        	mOutput.write(buffer);
	        } catch (IOException e) {
	            Log.e("MOB", "Exception during write", e);
	            // A failed write stops the reader and drops the socket, and it counts as one
	            // connection failure just like a failed read.
	            cancel();
	            try { socket.close(); } catch (Exception closeError) { }
	            socket = null;
                if(connectFails()) {
                    if(Backgammon.mGLView != null) {
                        Backgammon.mGLView.queueEvent(new Runnable(){
                            public void run() {
                                Native.NetConnectFailed(NativeManager.Instance);
                            }});
                    }
                }
	        }
	    }

	    public void cancel() {
	    	// Only clears the flag; the reader exits after its current pass, and the socket is
	    	// left to whoever called this.
	    	mRunning = false;
	    }

	}

    private int connectTryings = 0;
    /**
     * Counts failures since the last successful connect. Calls 1 to 3 return true so callers
     * report NetConnectFailed; call 4 resets the count to 0, reports NetServerUnavailable itself
     * and returns false, and the cycle starts over.
     */
    public boolean connectFails() {

        connectTryings++;
        if(connectTryings > 3) {
            connectTryings = 0;

            Log.e("MOB", "Не удалось подключиться к серверу");
            if(Backgammon.mGLView != null) {
                Backgammon.mGLView.queueEvent(new Runnable(){
                    public void run() {
                        Native.NetServerUnavailable(NativeManager.Instance);
                    }});
            }

            return false;
        }
        return true;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)Utils.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only checks that an active network exists, not that the server can be reached;
        // checkServerStatus tests that.
        return activeNetwork != null;
    }

    /**
     * False until a checkServerStatus request completes, and set back to false when a request
     * fails.
     */
    private boolean testRequestSuccess = false;
    public boolean isTestRequestSuccess() { return testRequestSuccess; }
    public void checkServerStatus(){
        Log.i("MOB", "Проверяем доступ к публичному адресу...");
        // Passes this object as delegate, so requestComplete or requestFailed records the outcome
        // in testRequestSuccess.
        NetProcessor.Instance.sendUrlWithDelegate("http://gameserver.example/backgammon/settings/test.cfg", null,null,this);
    }

    @Override
    public void requestComplete(NetProcessor.NetRequest request) {
        Log.i("MOB", "Доступ к публичному адресу есть!");
        testRequestSuccess = true;
    }

    @Override
    public void requestFailed(NetProcessor.NetRequest request, int code) {
        Log.e("MOB", "Доступа к публичному адресу нету!");
        testRequestSuccess = false;
    }
}
