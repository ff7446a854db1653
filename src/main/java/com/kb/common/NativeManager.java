/*
 * Gathers the platform services the game needs behind one singleton, Instance, which holds no
 * other fields. Nearly every call goes unchanged to another singleton: sound and images to
 * SoundManager and PngManager, HTTP to NetProcessor, socket traffic to NetClient, Bluetooth to
 * BluetoothProcessor, purchases to Market, ads to Ad and sign-in to SocialNetworkManager. Results
 * and failures therefore come from those targets. Calls that touch views, such as the keyboard
 * methods and resetCore, are posted to the UI thread through Utils.context.runOnUiThread. Intents
 * are started directly through Utils.context or Application.application.
 */
package com.kb.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.kb.billing.Market;
import com.kb.mob.Ad;
import com.kb.mob.Application;
import com.kb.notifications.FCMService;
import com.kb.notifications.LocalNotification;

import java.util.Date;

public class NativeManager 
{
    /**
     * Created when the class is loaded; NetClient hands this same object to every Native callback
     * it raises.
     */
    public static NativeManager Instance = new NativeManager();

    /**
     * Sound calls reach SoundManager.Instance with their arguments unchanged, so volume ranges and
     * looping rules are whatever SoundManager accepts.
     */
    public void play               (int soundID, float leftVolume, float rightVolume, boolean looping) { SoundManager.Instance.play          (soundID,leftVolume,rightVolume,looping); }
    public void stopSound          (int soundID)       										   		   { SoundManager.Instance.stop          (soundID);                                }
    public int  loadSound          (String filePath,   boolean isMusic)                                { return SoundManager.Instance.loadSound    (filePath, isMusic); }
    public void vibrate            ()                                                                  { SoundManager.Instance.vibrate             ();       }
    /**
     * Image calls pass the same Bitmap objects back and forth with PngManager.Instance: open and
     * openExternal produce them, and the size, config, texture and close calls take them back.
     */
    public Bitmap open               (String imgPath,      int  flag)      { return PngManager.Instance.open                     (imgPath,flag);     }
    public Bitmap openExternal       (String imgPath                      ){ return PngManager.Instance.openExternal             (imgPath);          }
    public int  getWidth           (Bitmap obj)                             { return PngManager.Instance.getWidth                 (obj);            }
    public int  getHeight          (Bitmap obj)                             { return PngManager.Instance.getHeight                (obj);            }
    public int  getConfig          (Bitmap obj)                             { return PngManager.Instance.getConfig                (obj);            }
    public void loadTexture          (Bitmap obj)                           {        PngManager.Instance.loadTexture              (obj);            }
    public void close              (Bitmap obj)                             {        PngManager.Instance.close                    (obj);            }
    public void removeDirectory    (String directory)                       {        PngManager.Instance.removeDirectory          (directory);      }
    /**
     * Despite sitting among the image calls, this goes to Backgammon.Instance, not PngManager.
     */
    public void showImageLibrary   				    ()                      {        Backgammon .Instance.showCameraOrGallery         ();               }
    public byte[] getScaledAndCroppedImage (String imgName, int dstWidth, int dstHeight, int cropX, int cropY, int cropWidth, int cropHeight) { return PngManager.Instance.getScaledAndCroppedImage (imgName,dstWidth,dstHeight,cropX,cropY,cropWidth,cropHeight);}

    /**
     * HTTP work goes to NetProcessor.Instance; param and autosave are forwarded unchanged for
     * NetProcessor to interpret.
     */
    public void clearRequests      ()                                    {        NetProcessor.Instance .clearRequests();}
    public void postUrl            (String link, byte[]data, long param, boolean autosave) {        NetProcessor.Instance   .postUrl(link,data,param,autosave);     }
    public void sendUrl            (String link,           long param, boolean autosave) {        NetProcessor.Instance   .sendUrl(link,param,autosave);     }
    public void getFile            (String link,String path, long param, boolean autosave) {        NetProcessor.Instance   .getFile(link,path,param,autosave);     }
    public String getDeviceUUID    ()                                    { return Utils.getDeviceUUID();   }
    public String[] getDeviceList  ()                                    { return Utils.getListDevices();   }

    /**
     * Joins five values as manufacturer.model_package_version_AndroidOS followed by the release
     * with no separator, so a device on release 11 gives a string ending in _AndroidOS11.
     */
    public String getAgent         () {
    	String OSVer = Build.VERSION.RELEASE;
    	return Build.MANUFACTURER + "." + Build.MODEL + "_" + Application.application.getApplicationContext().getPackageName() + "_" + Utils.GetVersion(Utils.context) + "_AndroidOS" + OSVer;
    };
    public String getAndroidID ()
    {
    	// Reads the per-device ANDROID_ID from the secure settings through the activity's content
    	// resolver.
    	return Settings.Secure.getString(Utils.context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
    public String getOSVersion(){
        return Build.VERSION.RELEASE;
    };

    public void openURL      (String url){
    	// Opens the link in the app's own Browser activity, which receives it in the url extra;
    	// openExternalURL instead hands it to any app that can view it.
    	Intent i = new Intent(Utils.context, Browser.class);
    	i.putExtra("url", url);
    	Utils.context.startActivity(i);
    };
    public void openExternalURL      (String url){
        try {
            // First tries any installed app that handles ACTION_VIEW for this URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		Utils.context.startActivity(intent);
        }catch(ActivityNotFoundException e){
        	if(url.contains("market://")) {
        		//Not on market, play online
        		String httpUrl = url.replace("market://", "http://play.google.com/store/apps/");
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl));
        		Utils.context.startActivity(intent);
        	}
        }
    }
    public void openMail(String mail){
    	// Builds a mailto: URI from the address exactly as given, with no subject or body.
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+mail));
    	Utils.context.startActivity(intent);
    }

    /**
     * Bluetooth start, stop and packet sending go to BluetoothProcessor.Instance, a path separate
     * from the socket calls through NetClient below.
     */
    public void start        ()                   { BluetoothProcessor.Instance   .start ();                                  }
    public void stop         ()                   { BluetoothProcessor.Instance   .stop  ();                                  }
    public void sendBluetoothPacket (byte[] data) { BluetoothProcessor.Instance   .sendNetworkPacket(data); }    
    public void createAd ()                       {};
    /**
     * Purchases and product loading go to Market.Instance; loadProducts passes every SKU in one
     * string and leaves splitting it to Market.
     */
    public void addPurchase(String sku)           { Market.Instance.purchase(sku); };
    public void loadProducts(String skus)         { Market.Instance.loadSkus(skus); };
    public void hideAd() {};
    public void showAd() {};
    public void timeoutAd(float timeout) {};

    /**
     * The reboot is posted to the UI thread, so rebootApplication runs there whichever thread
     * called resetCore.
     */
    public void resetCore() {
        final Runnable resetCoreDlg = new Runnable() {
            @Override
            public void run(){
                Application.application.rebootApplication();
            }
        };
        Utils.context.runOnUiThread(resetCoreDlg);
    };
	
    /**
     * The four arguments are final so the anonymous runnable can capture them and pass them to
     * Backgammon.Instance.showKeyboard on the UI thread.
     */
    public void showKeyboard(final int maxTextLength,final String text,final int rollback,final int keyboardType)
    {
    	final Runnable r =
    	new Runnable()
	    {
	        public void run()
	        {
	        	// The null check runs when the runnable executes, not when it is posted, so a call
	        	// made before Backgammon exists is ignored.
	        	if(Backgammon.Instance != null) Backgammon.Instance.showKeyboard(maxTextLength,text,rollback,keyboardType);
	        }

	    };

	    Utils.context.runOnUiThread(r);
    }
    /**
     * Follows the same pattern as showKeyboard: posted to the UI thread and skipped if
     * Backgammon.Instance is null at that moment.
     */
    public void hideKeyboard()
    {
    	final Runnable r =
    	new Runnable()
	    {
	        public void run()
	        {
	        	if(Backgammon.Instance != null) Backgammon.Instance.hideKeyboard();
	        }

	    };

	    Utils.context.runOnUiThread(r);
    }

    public void cleanKeyboard()
    {
    	final Runnable r =
    	new Runnable()
	    {
	        public void run()
	        {
	            if(Backgammon.Instance != null)Backgammon.Instance.cleanKeyboard();
	        }

	    };

	    Utils.context.runOnUiThread(r);
    }

	/**
	 * connect returns at once; success or failure arrives later through the Native callbacks that
	 * NetClient raises on the GL thread.
	 */
	public void connect(String host, int port){ NetClient.Instance.connect(host, port); }
	public boolean isConnected() { return NetClient.Instance.isConnected(); };
	public void disconnect() { NetClient.Instance.disconnect(); };
    public boolean isInternetAvailable() { return NetClient.Instance.isInternetAvailable();  }
    public boolean isTestRequestSuccess() { return NetClient.Instance.isTestRequestSuccess(); };
    public void sendNetworkPacket(byte[] packet){ NetClient.Instance.sendNetworkPacket(packet); }
	public void storeUUID(String newUUID) {
		Utils.storeDeviceUUID(newUUID);
	}

	/**
	 * Interstitial and rewarded ads go to the static Ad methods, with slot_id passed as is.
	 */
	public boolean isInterstitialBannerLoaded() { return Ad.isInterstitialBannerLoaded(); }
    public void displayInterstitialAd() { Ad.displayInterstitialAd(); }
	public void preloadInterstitialAd() { Ad.preloadInterstitialAd(); }

	public void forceCloseRewardedAd() { Ad.forceCloseRewardedAd(); }
	public void displayRewardedAd(int slot_id) { Ad.displayRewardedAd(slot_id); }

	/**
	 * Returns the current push-messaging token held by FCMService.
	 */
	public String getToken() { return FCMService.getToken(); }
    
    /**
     * 0 - если клавиатура скрыта
     * >0 - высота клавиатуры
     */
    public int getKeyboardHeight(){
    	// Reads keyboardHeight straight from Application.application; nothing is measured here.
    	return Application.application.keyboardHeight;
    }

    
    //Sign in
    public void socialLogin(int social) {
    	// The social int picks the network and is passed as is, so login, logout and the state
    	// check must use the same value.
    	SocialNetworkManager.Instance.Login(social);
    }
    
    public void socialLogout(int social) {
    	SocialNetworkManager.Instance.Logout(social);
    }
    
    public boolean socialIsLoggedIn(int social) {
    	return SocialNetworkManager.Instance.IsLoggedIn(social);
    }
    public void registerTournamentNotification(int tournamentId, int interval){
        // Schedules the local tournament reminder by passing the id and interval unchanged to
        // LocalNotification.
        LocalNotification.registerTournamentNotification(tournamentId, interval);
    }

    public int getTimeZoneOffset(){
        // Date.getTimezoneOffset returns minutes and is positive west of UTC, so a device at UTC+3
        // returns -180 and one at UTC-5 returns 300.
        return new Date().getTimezoneOffset();
    }

    public void shareLink(String link)
	{
		 // Sends the link as plain text through a system chooser titled Share, so the user picks
		 // the app that receives it.
		 Intent intent = new Intent();
		 intent.setAction(Intent.ACTION_SEND);
		 intent.putExtra(Intent.EXTRA_TEXT, link);
		 intent.setType("text/plain");

		 Application.application.startActivity(Intent.createChooser(intent, "Share"));
	}

}
