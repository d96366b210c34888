/*
 * Dismisses the shared progress dialog in Globalvalue.dialog. A worker thread posts an empty
 * message to a Handler, which then calls wait_alertdismiss on that Handler's Looper thread.
 */
package com.jalroria.music.ui;

import android.os.Handler;
import android.os.Message;

public class Wait_alertdismiss {
   
   static Thread wait_alertdismiss=new Thread(new Runnable(){
	  // This Handler is created with no Looper argument during class initialisation, so it
	  // delivers to the Looper of the thread that first loads this class.
	  public Handler wait_alertdismiss=new Handler(){
    	@Override
	public void handleMessage(Message msg) {
    		wait_alertdismiss();
	}
    };

	@Override
	public void run() {
		Message msg =new Message();
		wait_alertdismiss.sendMessage(msg);
	}
    });
   public static void alertdismiss(){
	    Thread thread = new Thread(wait_alertdismiss);
	    thread.start();		
    }
   
   public static void wait_alertdismiss(){
	   if(Globalvalue.dialog!=null){
       Globalvalue.dialog.dismiss();
	   }
    }
}
