/*
 * Splash screen that checks storage and coarse-location permissions and requests whichever are
 * missing. One second later it routes the user without waiting for those answers. On a first
 * launch it opens either Agreement or GuideActivity, depending on the stored agreement flag.
 * Otherwise it copies the saved member data into MusicApplication, prepares local data and music,
 * and jumps to MainFragment. It also holds a full-screen-fraction agreement dialog that saves
 * consent before opening the guide, and a Wi-Fi availability helper.
 */
package com.jalroria.music.ui;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.PermissionUtils;
import com.jalroria.music.utils.UIHelper;

/**
 * 欢迎页
 */
public class WelcomeActivity extends BaseActivity {
	/**
	 * Handler bound to the main thread. It runs the delayed routing runnable and lets onDestroy
	 * cancel it.
	 */
	private Handler handler = new Handler();
    boolean isFirstIn = false;   
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private int WRITE_EXTERNAL_STORAGE = 10;
    /**
     * Request code for the coarse-location request. Its value 1 also matches case 1 in
     * mPermissionGrant.
     */
    private int ACCESS_COARSE_LOCATION = 1;
    /**
     * Raised once for each permission found missing in onCreate, and lowered once for each
     * matching result, whether granted or denied.
     */
    private int needPermissionTimes = 0;//判断初始化权限申请个数
    /**
     * Maps request codes 0 to 8 to a toast naming the granted permission. Any other code does
     * nothing.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
    	
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_RECORD_AUDIO", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_GET_ACCOUNTS", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_READ_PHONE_STATE", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_CALL_PHONE", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_CAMERA", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_ACCESS_FINE_LOCATION", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_ACCESS_COARSE_LOCATION", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_READ_EXTERNAL_STORAGE", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(WelcomeActivity.this, "Result Permission Grant CODE_WRITE_EXTERNAL_STORAGE", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
      
    /**
     * Routing step posted from onCreate. First-launch users go to Agreement until agreement is
     * saved, then to GuideActivity. Returning users go to MainFragment.
     */
    private Runnable runnable = new Runnable()
    {

        @Override
        public void run()
        {
        	if(SharePreference.getIsFirstIn(WelcomeActivity.this)) {
        		if(!SharePreference.getAgree(WelcomeActivity.this)) {
        			Intent intent = new Intent(WelcomeActivity.this, Agreement.class);
                	startActivity(intent);
            		finish();
        		} else {
        			Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
            		startActivity(intent);
            		finish();
        		}
        		
        	} else {
        		// A stored member ID means a signed-in user. Their ID and mobile are copied into
        		// MusicApplication and a database is created before the local music scan. Without
        		// an ID, only assets and local music are prepared.
        		if (!TextUtils.isEmpty(SharePreference.getMemberID(WelcomeActivity.this))) {
                    MusicApplication.memberID = SharePreference.getMemberID(WelcomeActivity.this);
                    MusicApplication.bindMobile = SharePreference.getMobile(WelcomeActivity.this);
                    MusicApplication.copyAssertToData();
                    MusicApplication.createDB();
                    MusicApplication.memberID.replaceAll("-", "_");
                    MusicApplication.initLocalFileMusic();
                    UIHelper.jump(mContext, MainFragment.class, true);
                } else {
                    MusicApplication.copyAssertToData();
                    MusicApplication.initLocalFileMusic();
                    UIHelper.jump(mContext, MainFragment.class, true);
                }
        		// Closes the splash for both returning-user branches, so back navigation does not
        		// return here.
        		finish();
        	}
        }
    };
    

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.welcome);                
        // mContext must be set before the runnable is posted, because the runnable passes it to
        // UIHelper.jump.
        mContext = this;
		boolean permission_WRITE_EXTERNAL_STORAGE;
		// Starts as true, so if the location check throws, the permission is treated as granted
		// and no request is made.
		boolean permission_ACCESS_COARSE_LOCATION = true;
        if (ContextCompat.checkSelfPermission(mContext, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permission_WRITE_EXTERNAL_STORAGE = true;
        } else {
        	permission_WRITE_EXTERNAL_STORAGE = false;
        }

        try {
        	if (ContextCompat.checkSelfPermission(mContext, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        		permission_ACCESS_COARSE_LOCATION = true;
        	} else {
        		permission_ACCESS_COARSE_LOCATION = false;
        	}
        } catch (Exception e) {
        	Log.e("pemissionerror",e.toString());
        }

        // Counts missing permissions before any request goes out. With both missing, the counter
        // reaches 2.
        if (!permission_WRITE_EXTERNAL_STORAGE) {
        	needPermissionTimes++;
        }
        
        if (!permission_ACCESS_COARSE_LOCATION) {
        	needPermissionTimes++;
        }

        if (!permission_WRITE_EXTERNAL_STORAGE) {
            // When Android says a rationale should be shown, only a toast appears and no request
            // is sent. A request is sent only when the rationale flag is false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "播放本地音乐时候需要使用到访问本地存储的权限，您没有授权该权限，请在设置中打开授权", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
            }
        }
        // Both requests can be issued back to back. Each one carries its own code, so results are
        // told apart later.
        if (!permission_ACCESS_COARSE_LOCATION) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "使用蓝牙时候需要使用到地理信息，您没有授权该权限，请在设置中打开授权", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION);
            }
        }

        // Routing runs 1000 ms after creation no matter whether the permission dialogs have been
        // answered.
        handler.postDelayed(runnable, 1000);//1s后执行
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops a destroyed splash from starting another screen or
        // finishing itself.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with empty grantResults falls into the denied branch and shows the toast. The
        // counter drops in both branches.
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted

            } else {
                // Permission Denied
                Toast.makeText(this, "您没有授权存储权限，请在设置中打开授权", Toast.LENGTH_SHORT)
                        .show();
            }
            --needPermissionTimes;
            
        } else if (requestCode == ACCESS_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted

            } else {
                // Permission Denied
                Toast.makeText(this, "您没有授权地理信息权限，请在设置中打开授权", Toast.LENGTH_SHORT)
                        .show();
            }
            --needPermissionTimes;

        } else {
            // Codes other than the two requested here go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
	/**
	 * Builds an agreement dialog that first shows the privacy page in its WebView. The two text
	 * links switch the page between agreement and privacy. The submit button only takes effect
	 * after the checkbox is ticked, and cancel leaves the activity.
	 */
	private void showClauseDialog() {

		View v = LayoutInflater.from(mContext).inflate(R.layout.lisencemain, null);	
		final Dialog clauseDialog = new AlertDialog.Builder(mContext).setView(v).show();//修改WIDTH
		android.view.WindowManager.LayoutParams params = clauseDialog.getWindow().getAttributes();  
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();  
		// Integer division runs before Math.round, so the size is truncated. For a 1080x1920
		// screen this gives 864x1536, and a 1081-pixel width gives 4324/5 = 864.
		params.width =Math.round(dm.widthPixels*4/5); 
		params.height = Math.round(dm.heightPixels*4/5);
		clauseDialog.getWindow().setAttributes(params);	
		clauseDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
		
		final WebView mWebView = (WebView) v.findViewById(R.id.webView);
		mWebView.loadUrl("http://portal.example/apk/隐私政策.htm");
		final CheckBox mCheckBox	=(CheckBox)v.findViewById(R.id.checkBox);
		TextView tv_xieyi = (TextView) v.findViewById(R.id.tv_xieyi);
		tv_xieyi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mWebView.loadUrl("http://portal.example/apk/用户协议.htm");
			}
		});
		TextView tv_yinsi = (TextView) v.findViewById(R.id.tv_yinsi);
		tv_yinsi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mWebView.loadUrl("http://portal.example/apk/隐私政策.htm");
			}
		});
		final Button mButtonSubmit=(Button) v.findViewById(R.id.clause_submit);
		final Button mButtonCancel=(Button) v.findViewById(R.id.clause_cancel);
		
		mCheckBox.setChecked(false);
		// The submit listener is attached only when the box is first ticked. Unticking just greys
		// the text and leaves that listener in place.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mButtonSubmit.setTextColor(getResources().getColor(R.color.text_color_b));
					mButtonSubmit.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Checked again at click time because the listener survives after the
							// box is unticked. An unticked box makes the click do nothing.
							if (mCheckBox.isChecked()) {
								clauseDialog.dismiss();
								// Agreement is saved before GuideActivity opens, so on the next
								// first-launch check the runnable goes to the guide instead of
								// Agreement.
								SharePreference.putAgree(mContext,true);
								Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
								startActivity(intent);
								finish();
							}							
						}
					});
				} else {
					mButtonSubmit.setTextColor(getResources().getColor(R.color.color_gray));
				}
			}
		});	

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops any fragment back-stack entry, closes the dialog and finishes, so the user
				// leaves without agreeing.
				getFragmentManager().popBackStack();
				clauseDialog.dismiss();
				finish();
			}
		});	
			
		clauseDialog.show();
		
	}
	/**
	 * Returns false for a null context or when no Wi-Fi NetworkInfo exists. Otherwise it returns
	 * that network's isAvailable() value.
	 */
	public boolean isWifiConnected(Context context) {
        if (context != null) {
            NetworkInfo mWiFiNetworkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
