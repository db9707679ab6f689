/*
 * Shows a gesture-lock screen and checks each drawn pattern against a stored hash. Each completed
 * pattern is MD5-hashed. The agent's register file is then read, AES-decrypted with the agent's
 * HEX and PWD values and parsed as XML, and the hash is compared with the gesturespassword node. A
 * match calls cleanTime, reports SUCCESS and closes the screen. A mismatch counts a failure, and
 * the fifth one clears login info and messages the agent's handler.
 */
package com.welmerex.mobileark.mam.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.welmerex.mobiark.mam._ArkMAMAgent;
import com.welmerex.mobiark.mam.util.DomElement;
import com.welmerex.mobiark.mam.util.DomParser;
import com.welmerex.mobiark.sso_v2.util.KAesUtil;
import com.welmerex.mobileark.common.util.Md5Utils;
import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.mam.ui.widget.GestureView;
import com.welmerex.mobileark.sdk.utils.ErrorCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class GesturesActivity extends Activity {
	private Context mContext=this;
	private _ArkMAMAgent mAgent;
	private TextView tvTip;
	private GestureView gestureView;
	/**
	 * Holds the last hash read, or "-1" after a failed read; if the XML lacks the node, it keeps
	 * its previous value.
	 */
	private String password;
	private Animation shake;
	/**
	 * Counts failures since this activity was created; nothing persists it, so a new instance
	 * starts again at zero.
	 */
	private int pwdTime=0;
	private boolean isPad = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		initLayout();
		initEvent();
	}

	private void initData() {
		isPad = getIntent().getBooleanExtra("isPad", false);
		mAgent=_ArkMAMAgent.getInstance(mContext);
		shake = AnimationUtils.loadAnimation(this, Utils.getResourcesIdentifier(mContext, "R.anim.mam_gesture_shake"));
	}

	private void initLayout() {
		if (isPad) {
			setContentView(Utils.getResourcesIdentifier(mContext,
					"R.layout.mam_gesture_pad"));
		} else {
			setContentView(Utils.getResourcesIdentifier(mContext,
					"R.layout.mam_gesture"));
		}
		tvTip=(TextView) findViewById(Utils.getResourcesIdentifier(mContext,"R.id.tv_gesture_tip"));
		gestureView=(GestureView) findViewById(Utils.getResourcesIdentifier(mContext,"R.id.gesture_view"));
	}

	private void initEvent() {
		gestureView.setOnCompleteListener(new GestureView.OnCompleteListener() {
			@Override
			public void onComplete(String pattern) {
				Md5Utils md5=new Md5Utils();
				String encodedPwd= md5.toMd5(pattern,"");
				try {
					File registerFile= new File(mAgent.registerPath);
					int registerTime=0;
					BufferedReader reader = null;
					String result="";
					if(registerFile.exists()){
						// wait until the file is no longer locked by another writer
						while(!registerFile.renameTo(registerFile)){
							// Renaming the file onto itself is the probe. It is retried once a
							// second, and after three waits (1000, 2000, 3000 ms) the handler
							// returns without comparing, marking an error or counting an attempt.
							if(registerTime<3000){
								registerTime+=1000;
								Thread.sleep(1000);
							}else{
								password="-1";
								Log.d("GesturesActivity", "READ: time out");
								return;
							}
						}
					}else{
						Log.d("GesturesActivity", "READ: file not exist");
						password="-1";
					}
					// When the file is missing, this constructor throws, so control lands in the
					// catch and the attempt is compared against "-1".
					reader = new BufferedReader(new FileReader(registerFile));
					String tempString = null;
					while ((tempString = reader.readLine()) != null) {
						result+=tempString;
					}
					reader.close();
					String registerXml= KAesUtil.getInstance(mAgent.HEX, mAgent.PWD).decrypt(result);
					DomElement dom=DomParser.parseXmlText(registerXml);
					DomElement gesturePassword=dom.selectChildNode("gesturespassword");
					if(null!=gesturePassword){
						password=gesturePassword.getText();
					}
				} catch (Exception e) {
					password="-1";
					Log.d("GesturesActivity", e.getMessage());
				}
				if(encodedPwd.equals(password)){
					mAgent.cleanTime();
					mAgent.finishCallBack(ErrorCode.SUCCESS, 2,null);
					finish();
				}else{
					gestureView.markError();
					pwdTime=pwdTime+1;
					// Only the fifth failure triggers the clearing; later failures just update the
					// tip.
					if(pwdTime == 5){
						mAgent.cleanArkLoginInfo();
						mAgent.mamHandler.sendEmptyMessage(_ArkMAMAgent.CLEARARK);
					}
					// Shows the remaining tries as 5 minus failures, e.g. 3 after two failures,
					// and 0 once the count reaches or passes 5.
					tvTip.setText(mContext.getResources().getString(Utils.getResourcesIdentifier(mContext,"R.string.more_watch_tip"))
							+(pwdTime>5?"0":5-pwdTime)+mContext.getResources().getString(Utils.getResourcesIdentifier(mContext,"R.string.more_watch_ci")));
					tvTip.setTextColor(Color.parseColor("#ffff695e"));
					tvTip.startAnimation(shake);
				}
			}
		});
	}

	/**
	 * Back is absorbed without calling super, so the screen cannot be left this way; it only
	 * shakes the tip.
	 */
	public void onBackPressed() {
		tvTip.startAnimation(shake);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
