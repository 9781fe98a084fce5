/*
 * Builds the settings tab: an audio switch and rows that open the FAQ, about and license screens,
 * send feedback by e-mail, and change the language. The audio switch and the language choice are
 * both kept in the "language_sp" preferences file, which MainActivity also reads for the language
 * at startup. A language change restarts the host activity with a flag that makes MainActivity
 * open on this tab again. The feedback dialog stays referenced in a field so that onActivityResult
 * can close it once the mail chooser returns.
 */
package com.landano.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landano.app.util.Util;
import com.landano.app.widget.CustomDialog;
import com.landano.app.widget.CustomSwitchButton;
import com.landano.app.widget.DialogListener;

/*
 * 
 * The final TabFragment of the whole application.
 * It holds the audio switch and the FAQ, about, feedback, language and license entries.
 * */
public class MoreFragment extends BaseFragment {

	/**
	 * Stores the given text in the arguments under "hello"; nothing in this class reads it back.
	 */
	static MoreFragment newInstance(String s){
		MoreFragment newFragment = new MoreFragment();
		
		Bundle bundle = new Bundle();
        bundle.putString("hello", s);
        newFragment.setArguments(bundle);
        
		return newFragment;
	}
	
	private CustomSwitchButton toggle;
	private LinearLayout faq;
	private CustomDialog addFeedbackDialog;
	private CustomDialog setLanguageDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendAppViewTracker("MoreFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		LinearLayout about_btn = (LinearLayout) view.findViewById(R.id.more_about);
		// The switch is set from the stored value before its listener is attached, so this initial
		// setChecked does not write the value back to preferences.
		this.toggle = (CustomSwitchButton)view.findViewById(R.id.toggle);
		
		// The flag lives in the same "language_sp" file as the language keys; when no value is
		// stored yet, audio starts off.
		boolean hasAudio = this.getActivity().getSharedPreferences("language_sp", Context.MODE_PRIVATE).getBoolean("hasAudio", false);
		toggle.setChecked(hasAudio);
		this.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				SharedPreferences l_sp = MoreFragment.this.getActivity().getSharedPreferences("language_sp", Context.MODE_PRIVATE);
				SharedPreferences.Editor l_editor = l_sp.edit();
				l_editor.putBoolean("hasAudio", isChecked);
				// commit writes synchronously, so the new value is already on disk when the
				// callback returns.
				l_editor.commit();
			}
		});
		
		faq = (LinearLayout)view.findViewById(R.id.faq);
		faq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FaqActivity.class);
				// Request code 1 is shared with the about screen and the mail chooser;
				// onActivityResult handles each of them by closing any open feedback dialog.
				startActivityForResult(intent, 1);
			}
		});
        
        about_btn.setOnTouchListener(Util.TouchDark);
		about_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(MoreFragment.this.getActivity(), AboutActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		
		LinearLayout feedback_btn = (LinearLayout) view.findViewById(R.id.more_feedback);
		feedback_btn.setOnTouchListener(Util.TouchDark);//register anonymous inner class of OnTouchListener, using Util.java
		// Called by the feedback dialog with the typed text; an empty string only shows a toast
		// and leaves the dialog open for another try.
		final DialogListener addFeedbackListener = new DialogListener() {
			
			@Override
			public void showDialog(Object obj) {
				String f_content = (String)obj;
				if(f_content!=null&&f_content.equals("")){
					Toast.makeText(MoreFragment.this.getActivity(),
							R.string.feedback_empty,
							1000).show();
					return;
				}
				// send the feedback as an e-mail through the chooser of installed mail apps
				 Intent i = new Intent(Intent.ACTION_SEND); 
				 i.setType("message/rfc822") ;
				 i.putExtra(Intent.EXTRA_EMAIL , new String[]{"support@mail.example"}); 
				 try { 
					 // Subject follows "Feedback-[name version]-[Android release]-[model]", e.g.
					 // app name Cam, version 1.2, Android 4.4 and model X give "Feedback-[Cam
					 // 1.2]-[Android 4.4]-[X]". If building it throws, the subject is skipped and
					 // the mail is still offered.
					 i.putExtra( Intent.EXTRA_SUBJECT,
							 "Feedback-[" + MoreFragment.this.getActivity().getString(R.string.app_name) + " " + Util.getVersionName(MoreFragment.this.getActivity()) + "]-[Android " + Build.VERSION.RELEASE + "]-[" + Build.MODEL + "]");
				 } catch (Exception e) { 
					 e.printStackTrace(); } 
		         i.putExtra( Intent.EXTRA_TEXT, f_content);
				 // Started for a result with code 1, so returning from the chooser dismisses the
				 // feedback dialog in onActivityResult.
				 startActivityForResult(Intent.createChooser(i,
					 		getResources().getString(R.string.feedback_send)), 1) ;
				
			}
		};
		feedback_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFeedbackDialog = CustomDialog.createAddFeedbackDialog(container.getContext(), addFeedbackListener);
				addFeedbackDialog.show();
			}
		});
		
		final SharedPreferences language_sp=MoreFragment.this.getActivity().getSharedPreferences("language_sp", Context.MODE_PRIVATE);
		LinearLayout language_btn = (LinearLayout) view.findViewById(R.id.more_language);
		language_btn.setOnTouchListener(Util.TouchDark);
		DialogListener l_Listener=new DialogListener() {
			
			@Override
			public void showDialog(Object obj) {
				Intent i = new Intent(MoreFragment.this.getActivity(), SplashActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        MoreFragment.this.startActivity(i);
		        MoreFragment.this.getActivity().finish();
			}
		};
		// The dialog hands back a "key,name" string, e.g. "en,English": element 0 is stored as
		// default_l_key and element 1 as default_l_name, which MainActivity.initLanguage applies
		// on its next start.
		final DialogListener setLanguageListener = new DialogListener() {
			@Override
			public void showDialog(Object obj) {
				String[] l_l=((String)obj).split(",");
				
				SharedPreferences.Editor et = language_sp.edit();
				et.putString( "default_l_key", l_l[0]);
				et.putString( "default_l_name", l_l[1]);
				et.commit();
				Log.e("Camera","language="+l_l[0]+";"+l_l[1]);
				
				// Reusing the activity's own launching intent keeps its extras such as
				// camera_name. The added is_from_language value of 1 makes MainActivity switch to
				// page 3, this tab, after the restart.
				Intent intent = MoreFragment.this.getActivity().getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("is_from_language", 1);
				MoreFragment.this.getActivity().finish();
				startActivity(intent);
			}
		};
		language_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored key, or an empty string when none is stored yet, is passed so the
				// dialog knows the current choice.
				setLanguageDialog = CustomDialog.createSetLanguageDialog(container.getContext(), setLanguageListener, language_sp.getString( "default_l_key", ""));
				setLanguageDialog.show();
			}
		});
		
		LinearLayout ffmpeg_btn = (LinearLayout) view.findViewById(R.id.more_ffmpeg);
		ffmpeg_btn.setOnTouchListener(Util.TouchDark);
		ffmpeg_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LicenseActivity.class);
				// Code 10 is the only request code that onActivityResult leaves without action.
				startActivityForResult(intent, 10);
			}
		});

		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 10, the license screen, needs nothing. Every other code closes the feedback dialog
		// if one was ever created.
		if(requestCode == 10){
			
		}else{
			if(addFeedbackDialog!=null)
				addFeedbackDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
