/*
 * Edits one custom lighting mode. onCreate loads the mode named by the modeUniID extra, or creates
 * a new one, and showMode copies it into the name field, speed bar, effect radio buttons and color
 * view. A color change, an effect-type change or the end of a speed drag calls sendPreview, which
 * encodes the current controls into one frame and sends it to every address in the DeviceUniIDs
 * extra. Save copies the controls back into the same CustomModeData, stores it and its colors, and
 * closes the screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeData;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Data.ModeColor;
import com.Welrerio.LEDBluetoothV2.Data.ModeSaver;
import com.Welrerio.LEDBluetoothV2.Data.ModeStorage;
import com.Welrerio.LEDBluetoothV2.View.Color16View;
import com.aurora.LEDBlue.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import smb.android.controls.AutofitTextView;
import smb.android.controls.SMBActivityBase;

public class CustomEditModeActivity extends SMBActivityBase{


	Button saveButton;
	EditText nameEdit;
	Color16View colorView;
	ImageButton backButton;
	RadioGroup  modeGroup;
	RadioButton gradualRadio,jumpRadio,strobeRadio;
	TextView speedValueView;
	SeekBar speedSeekBar;
	AutofitTextView titleView;
	String title;
	/**
	 * Comes from the DeviceType extra, defaulting to 20; the value 227 hides the color view's text
	 * and relabels the three effect radio buttons.
	 */
	int deviceType;
	
	private void initViews(){
		backButton =(ImageButton)findViewById(R.id.activity_custom_mode_btnBack);
		titleView=(AutofitTextView)findViewById(R.id.activity_custom_mode_tvTitle);
		saveButton=(Button)findViewById(R.id.activity_custom_mode_btnSave);
		nameEdit=(EditText)findViewById(R.id.activity_custom_mode_txtName);
		colorView=(Color16View) findViewById(R.id.activity_custom_mode_colorView1);
		modeGroup=(RadioGroup)findViewById(R.id.activity_custom_mode_radioGroup1);
		gradualRadio=(RadioButton)findViewById(R.id.activity_custom_mode_rb_Gradual);
		jumpRadio=(RadioButton)findViewById(R.id.activity_custom_mode_rb_Juimp);
		strobeRadio=(RadioButton)findViewById(R.id.activity_custom_mode_rb_Strobe);
		speedValueView=(TextView)findViewById(R.id.activity_custom_mode_tvSpeedValue);
		speedSeekBar=(SeekBar)findViewById(R.id.activity_custom_mode_seekBarSpeed);
		
		speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				saveMode();
				
			}
		});
		
		
		
		// Gradual is checked before the listener is attached, so this default never sends a
		// preview; showMode may change the selection later.
		modeGroup.check(R.id.activity_custom_mode_rb_Gradual);
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 // showMode checks a radio button during onCreate, and without this guard loading
				 // a mode would send a preview before setup is done.
				 if(!initialized)
			        return;
				 sendPreview();
				
			}
		});
		colorView.setOnColorChangedListener(new Color16View.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(final Integer colorval,int index) {
				sendPreview();		     
			}
		});
	}
	
	/**
	 * Becomes true in onCreate only after showMode has restored the saved selection.
	 */
	boolean initialized=false;
	/**
	 * The label follows every progress step, but a preview is sent only when the drag ends, so one
	 * drag sends one frame instead of one per step.
	 */
	SeekBar.OnSeekBarChangeListener speedChangeListener=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			speedValueView.setText(String.valueOf(seekBar.getProgress()));
			sendPreview();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {			
			speedValueView.setText(String.valueOf(seekBar.getProgress()));
		}
	};
	
	/**
	 * Radio buttons are checked only for the three known effect types; any other type leaves the
	 * current check. Mode color slots are 1-based: view index 0 reads slot 1, and a null slot
	 * leaves that view color unchanged.
	 */
	private void showMode(CustomModeData mode){
			 
		 
			nameEdit.setText(customMode.getName());
			speedSeekBar.setProgress(mode.getSpeed());
			speedValueView.setText(String.valueOf(mode.getSpeed()));
						
			if(mode.getModeType()==EffectDataLoader.MODE_GRADUAL)  gradualRadio.setChecked(true);	
			else if(mode.getModeType()==EffectDataLoader.MODE_JUMP) jumpRadio.setChecked(true); 
			else if(mode.getModeType()==EffectDataLoader.MODE_STROBE) strobeRadio.setChecked(true);
			
			int[]colors=colorView.getColors();
			for(int i=0;i<colors.length;i++)
			{
				ModeColor modeColor=mode.getColor(i+1);
				if(modeColor!=null)
				{
					colorView.setColor(i, modeColor.getColor());
				}
			}
		
	}
	
	/**
	 * Returns MODE_DEFAULT when no radio button is checked.
	 */
	private int selectedModeType(){
		if(modeGroup.getCheckedRadioButtonId()==R.id.activity_custom_mode_rb_Gradual) return  EffectDataLoader.MODE_GRADUAL;
		else if(modeGroup.getCheckedRadioButtonId()==R.id.activity_custom_mode_rb_Juimp) return EffectDataLoader.MODE_JUMP;
		else if(modeGroup.getCheckedRadioButtonId()==R.id.activity_custom_mode_rb_Strobe) return EffectDataLoader.MODE_STROBE;		
		else return EffectDataLoader.MODE_DEFAULT;
	}
	
	/**
	 * Writes the controls into the mode loaded or created in onCreate. Slot i+1 is updated in
	 * place when it exists; otherwise a new color tied to the mode's id is appended, so saving
	 * twice does not duplicate slots. The mode is stored by ModeStorage and its color list by
	 * ModeSaver, then the screen closes.
	 */
	private void saveMode(){
		customMode.setName(nameEdit.getText().toString());
		customMode.setSpeed(speedSeekBar.getProgress());
		customMode.setModeType(selectedModeType());
		
		int[] colors=colorView.getColors();
		for(int i=0;i<colors.length;i++)
		{
			ModeColor modeColor=customMode.getColor(i+1);
			if(modeColor!=null)
				modeColor.setColor(colors[i]);
			else
			{
				modeColor=EffectDataLoader.createColor(colors[i],i+1,customMode.getId());
				customMode.getColors().add(modeColor);
			}
		}
		ModeStorage modeStorage=new ModeStorage(CustomEditModeActivity.this);
		modeStorage.save(customMode);			
		new ModeSaver(CustomEditModeActivity.this).save(customMode.getColors());
		Toast.makeText(CustomEditModeActivity.this, getString(R.string.str_SaveSuccessfull), Toast.LENGTH_LONG).show();
		finish();
		
	}
	
	CustomModeData customMode;
	String[] deviceAddresses;
	  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_mode);
		// Previews need a ConnectionManager, so without one the user is sent back to the device
		// list with CLEAR_TOP and this screen finishes before any view is set up.
		if(ConnectionManager.getInstance()==null){
			Intent intent=new Intent(this.self(), DeviceListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			self().finish();
			return;
		}
		initViews();
		// These addresses are the targets of every preview, and the extra is expected to be
		// present.
		ArrayList<String> devices=getIntent().getStringArrayListExtra("DeviceUniIDs");
		deviceAddresses =new String[devices.size()];
		deviceAddresses=devices.toArray(deviceAddresses);
		
		title=getIntent().getStringExtra("Title");
		deviceType=getIntent().getIntExtra("DeviceType", 20);
		colorView.setDeviceType(deviceType);		
		if(deviceType==227)colorView.setTextVisible(false);
		else colorView.setTextVisible(true);
		
		String modeid= getIntent().getStringExtra("modeUniID");
		// The title shows the new-mode text only when no mode id was passed; otherwise it stays
		// empty.
		titleView.setText(modeid==null||modeid.equals("")? getString(R.string.java_Newmode):"");
		if(modeid!=null&&!modeid.equalsIgnoreCase(""))
			customMode =EffectDataLoader.loadMode(CustomEditModeActivity.this, modeid);
		// This covers both a missing id and a failed load. The new name is the custom-mode string
		// followed by the time, such as " 14:05:09", including the pattern's leading space.
		if(customMode==null){
			SimpleDateFormat formatter = new SimpleDateFormat(" HH:mm:ss");
			String time=formatter.format(new Date());
			customMode =EffectDataLoader.createMode(getString(R.string.str_custom_mode)+time);
		}
		
		showMode(customMode);
		// This is set after showMode so that restoring the effect type does not send a preview.
		initialized=true;
		if(deviceType==227){
			gradualRadio.setText(R.string.GV_Mode_Dance);
			jumpRadio.setText(R.string.GV_Mode_Flash);
			strobeRadio.setText(R.string.GV_Mode_Strobe);
		}
	}

	 

	  @Override
	  protected void onStart() {
	    super.onStart();
	    
	  }

	  
	  private void sendPreview(){
		  
		  int[] colors=colorView.getColors();
		  
		  int speed=speedSeekBar.getProgress();
		  int modeType= selectedModeType();
		  
		  // Speed is scaled by progress/100*30 and rounded: progress 50 gives 15, 100 gives 30,
		  // and 1 gives 0.3, which rounds to 0.
		  byte[] effectData=LedCommandCodec.buildColorFrame(colors, Math.round(speed*1.0f/100*30), modeType);
		  // This relies on the ConnectionManager instance that onCreate checked.
		  ConnectionManager.getInstance().sendDataSplit(deviceAddresses, effectData);
	  }
	  
	  
	 @Override
	 protected void onStop() {
		 super.onStop();
		    
	 }
}
