/*
 * Lets the user pick an LED effect and its speed, using a wheel of named effects, previous and
 * next buttons that wrap around, and a speed slider. The constructor loads the effect list through
 * EffectDataLoader, choosing the list by a model code. That list, kept in models, feeds the wheel
 * adapter, the name label and getModelCode. A finished wheel scroll, a button press or a released
 * slider each passes the current index and a speed fraction to applyEffect; the wheel and the
 * buttons also call showModel first. Callers read the chosen effect and speed through getModelCode
 * and getSpeedCode.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.View.Wheel.OnWheelScrollListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.EffectWheelAdapter;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class FunctionModeSelector extends smb.android.controls.BaseControl {

    public FunctionModeSelector(Context context,int modelCode) {
        super(context);
        setContentLayout(R.layout.uc_mode_seletor_functions);
        // bindViews runs first so the wheel exists before setupWheel gives it an adapter.
        // Listeners that read models can only fire after the constructor has filled it.
        bindViews();
        this.setupWheel(modelCode);
    }

    private void setupWheel(int modelCode) {
        models = new ArrayList<>();

        // Model code 227 loads the legacy list, and every other code loads the standard list. The
        // empty list made just above is always replaced by one of these.
        if (modelCode == 227) {
            models = EffectDataLoader.getLegacyModes(getContext());
        } else {
            models = EffectDataLoader.getStandardModes(getContext());
        }

        // The wheel shows seven rows at once.
        wheelView.setVisibleItems(7);

        EffectWheelAdapter adapter = new EffectWheelAdapter(getContext(), models);
        adapter.setTextSize(16);
        wheelView.setViewAdapter(adapter);
    }

    private void applyEffect(int index,float speed){
    }

    /**
     * index must fall inside models. The label is updated and the wheel scrolls to index with
     * animation, so it stays in step after a button press.
     */
    private void showModel(int index){
        String modelName=models.get(index).name;
        modelNameText.setText(modelName);
        wheelView.setCurrentItem(index, true);
    }

    private void bindViews() {
        wheelView = (WheelView) getContentView().findViewById(R.id.fragment_functions_pickWheelView1);
        prevButton = (ImageButton) getContentView().findViewById(R.id.fragment_functions_btnPrev);
        nextButton= (ImageButton) getContentView().findViewById(R.id.fragment_functions_btnNext);
        modelNameText = (TextView) getContentView().findViewById(R.id.fragment_functions_tvModelName);
        speedValueText = (TextView) getContentView().findViewById(R.id.fragment_functions_tvSpeedValue);
        speedSeekBar  = (SeekBar) getContentView().findViewById(R.id.fragment_functions_seekBarSpeed);

        speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);

        wheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The index the wheel settles on after scrolling drives both the name label and
                // the effect.
                int index =wheelView.getCurrentItem();
                showModel(index);
                // The slider's progress from 0 to 100 becomes a fraction, so 40 gives 0.4.
                float speed = ((float) getSpeed()) / 100f;
                applyEffect(index,speed);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index =wheelView.getCurrentItem();
                // wrap around to the last item
                if(index<=0) index = models.size();
                // With 5 items, index 0 becomes 5 and then 4; index 3 simply becomes 2.
                index--;

                showModel(index);
                float speed = ((float) getSpeed()) / 100f;
                applyEffect(index,speed);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index =wheelView.getCurrentItem();
                // With 5 items, index 3 becomes 4, and index 4 wraps around to 0.
                if (index < models.size() - 1) index++;
                else index = 0;

                showModel(index);
                float speed = ((float) getSpeed()) / 100f;
                applyEffect(index,speed);
            }
        });
    }

    /**
     * The speed label follows every progress change, including ones made from code, but the effect
     * is only applied when the touch is released.
     */
    SeekBar.OnSeekBarChangeListener speedChangeListener =new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int index =wheelView.getCurrentItem();
            float speed = ((float) getSpeed()) / 100f;
            speedValueText.setText(String.valueOf(getSpeed()));
            applyEffect(index,speed);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            speedValueText.setText(String.valueOf(getSpeed()));
        }
    };

    ArrayList<MenuItem> models;

    private int getSpeed(){
        return speedSeekBar.getProgress();
    }

    /**
     * The current item's id is cast to a byte, so ids above 127 come out negative; an id of 200
     * gives -56.
     */
    public byte getModelCode(){
        return (byte) models.get(wheelView.getCurrentItem()).id;
    }

    // maps speed 0..100 to 31..1, faster speed gives a lower code
    public byte getSpeedCode(){
        // Speed 50 gives round(0.5 * 30) = 15, so the code is 31 - 15 = 16. Speed 0 gives 31, and
        // speed 100 gives 1.
        return (byte) (31 - Math.round(getSpeed() / 100f * 30f));
    }

    WheelView wheelView;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView modelNameText;
    TextView speedValueText;
    SeekBar speedSeekBar;
}
