/*
 * Shows a non-cancellable progress dialog and stores it in Globalvalue.dialog, where
 * Wait_alertdismiss dismisses it. alertshow saves the context and text in static fields, then a
 * worker thread messages a Handler that builds the dialog on its Looper thread.
 */
package com.jalroria.music.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class Wait_alertshow {
    
    static Context context;
    static String message;
    static Thread wait=new Thread(new Runnable(){
    	public Handler wait=new Handler(){
    	@Override
		public void handleMessage(Message msg) {
    		wait_alert();
		}
    };
    @Override
	public void run() {
		Message msg =new Message();
		wait.sendMessage(msg);
	}
    }); 
    
    
    /**
     * Each call overwrites the shared context and message, so the dialog uses whichever values
     * were set last before the Handler runs.
     */
    public static void alertshow(String msg,Context ctx){
	    context=ctx;
	    message=msg;
	    Thread thread = new Thread(wait);
	    thread.start();		
    }
	
    public static void wait_alert(){
	  
    Globalvalue.dialog=ProgressDialog.show(context,"",message,true);
    Globalvalue.dialog.setCancelable(false);
    Globalvalue.dialog.show();
    }
    
 }
