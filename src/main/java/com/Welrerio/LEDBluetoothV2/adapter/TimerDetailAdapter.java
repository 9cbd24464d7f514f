/*
 * Renders timer entries as list rows showing the time, the schedule, the light action and the
 * sound action. getView formats the time and the date fields and builds the day text, then hands
 * off to bindActionRow. That method picks fixed text for simple action types and calls bindRunMode
 * for the others, which shows an RGB swatch, warm/cool percentages or a named effect. The sound
 * column is driven by extra2 and the other extra fields, with ringtone names looked up through
 * EffectDataLoader. Disabled timers are drawn faded.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.EffectDataLoader;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.aurora.LEDBlue.R;
import smb.bytes.ByteConvert;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TimerDetailAdapter extends BaseAdapter {
    ArrayList<TimerDetailItem> items;
    Context context;
    int deviceType;
    LayoutInflater inflater;
    DecimalFormat timeFormat;
    int minDeviceVersion=255;

    public TimerDetailAdapter(Context context, ArrayList<TimerDetailItem> items, int deviceType, int minDeviceVersion) {
        this.deviceType = deviceType;
        this.minDeviceVersion=minDeviceVersion;
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pads to at least two digits: 7 becomes "07", while a four-digit year keeps all four
        // digits.
        timeFormat = new DecimalFormat("00");
    }

    /**
     * Wraps a day label in an HTML font tag so Html.fromHtml draws it gray; used to dim the
     * weekdays the timer does not run on.
     */
    private String wrapInGrayFont(String value) {
        final String frontCode = "<font color=\"#505050\">";
        final String endCode = "</font>";
        return frontCode + value + endCode;
    }



    public TimerDetailItem getTimerItem(int index) {
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getTimerItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sets the light action for types other than off, on and 0x03. The swatch starts hidden and is
     * shown only for 0x41, whose value1 to value3 are the red, green and blue bytes, masked to
     * 0..255. For 0x42 the warm byte value4 and the cool byte extra1 become percentages: a value4
     * of 128 gives 128/255 ≈ 0.502, which rounds to "50%". Any other type is looked up as an
     * effect mode id, and when no mode matches, actionValue keeps its previous text.
     */
    private void bindRunMode(TimerDetailItem item,TextView actionColor,TextView actionValue)
    {
        actionColor.setVisibility(View.GONE);
        if (item.actionType == 0x41) {
            actionValue.setText("RGB:");
            actionColor.setVisibility(View.VISIBLE);
            actionColor.setBackgroundColor(Color.rgb(item.value1 & 0xff, item.value2 & 0xff, item.value3 & 0xff));
        } else {
            String runModeName = "";
            if (item.actionType == 0x42) {
                float warm = (float) (item.value4 & 0xff) / 255;
                float cool = (float) (item.extra1 & 0xff) / 255;
                String ww = Math.round(warm * 100) + "%";
                String cw = Math.round(cool * 100) + "%";
                runModeName = context.getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", ww).replace("{CW}", cw);
            } else {
                MenuItem mode = EffectDataLoader.findModeById(item.actionType,context);
                if(mode==null)
                    return;
                runModeName = mode.name;
            }
            actionValue.setText(runModeName);
        }
    }

    /**
     * Fills the action and sound columns of one row. Types 0x03, 0x00 and 0x01 get "-", turn-off
     * and turn-on text, and the rest go to bindRunMode. extra2 selects the sound source: 0 hides
     * the music section, 1 is the radio and 2 is a ringtone file. Other values leave the sound
     * views as inflated. A positive extra7 is appended as a stop time in minutes.
     */
    private void bindActionRow(TimerDetailItem timerItem,
                           TextView actionColor,
                           TextView actionValue,TextView soundValue,
                           LinearLayout layoutLightHolder,LinearLayout layoutMusicHolder)
    {
        /*根据动作设置动作相关*/
        if (timerItem.actionType == 0x03) {
            actionValue.setText("-");
        } else if (timerItem.actionType == 0x00) {
            actionValue.setText(context.getString(R.string.TIMER_Will_Trun_OFF));
        } else if (timerItem.actionType == 0x01) {
            actionValue.setText(context.getString(R.string.TIMER_Will_Trun_ON));
        } else {
            bindRunMode(timerItem,actionColor,actionValue);
        }

        /*根据触发根据触发类型设置音乐部分*/
        if(timerItem.extra2==0) {
            //什么都不会发生
            soundValue.setText("-");
            layoutMusicHolder.setVisibility(View.GONE);
        }else if(timerItem.extra2==1) {
            //播放收音机
            layoutMusicHolder.setVisibility(View.VISIBLE);
            if (timerItem.extra7 > 0) {
                //有停止计时
                String source = context.getString(R.string.sound_timer_paly_fm) + ", " + timerItem.extra7 + context.getString(R.string.TIMER_SUN_minute);
                soundValue.setText(source);
            } else {
                String source = context.getString(R.string.sound_timer_paly_fm) + ", " + context.getString(R.string.sound_timer_play);
                soundValue.setText(source);
            }
        }else if(timerItem.extra2==2) {
            layoutMusicHolder.setVisibility(View.VISIBLE);
            //播放文件
            ArrayList<MenuItem> musicItems = EffectDataLoader.getRingtones(context);
            // The bytes go to bytesToInt in the order extra6, extra5, extra4, extra3, and the
            // result is used directly as an index into the ringtone list from getRingtones.
            int trackIndex=ByteConvert.bytesToInt(new byte[]{timerItem.extra6, timerItem.extra5, timerItem.extra4, timerItem.extra3});
            MenuItem music=musicItems.get(trackIndex);
            if (timerItem.extra7 > 0) {
                //有停止计时
                String source = music.name + ", " + timerItem.extra7 + context.getString(R.string.TIMER_SUN_minute);
                soundValue.setText(source);
            } else {
                String source = music.name+ ", " + context.getString(R.string.sound_timer_play);
                soundValue.setText(source);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on each call and convertView is not reused.
        View layout = inflater
                .inflate(R.layout.uc_cell_timeritem_speaker, null);
        TextView time = (TextView) layout.findViewById(R.id.uc_cell_timeritem_tvTime);
        BorderTextView actionColor = (BorderTextView) layout
                .findViewById(R.id.uc_cell_timeritem_tvStaticColor);
        TextView soundValue = (TextView) layout
                .findViewById(R.id.uc_cell_timeritem_tvSoundMode);
        TextView actionValue = (TextView) layout
                .findViewById(R.id.uc_cell_timeritem_tvRunMode);
        TextView days = (TextView) layout
                .findViewById(R.id.uc_cell_timeritem_tvDayInfo);
        LinearLayout layoutLightHolder = (LinearLayout)   layout.findViewById(R.id.layoutLight);
        LinearLayout layoutSoundHolder = (LinearLayout)   layout.findViewById(R.id.layoutSound);
        TimerDetailItem timerItem = items.get(position);
        // For example, hour 7 and minute 5 show as "07:05".
        time.setText(timeFormat.format(timerItem.hour) + ":"
                + timeFormat.format(timerItem.minute));
        CharSequence day;
        boolean[] weekDays = timerItem.getWeekDays();
        // With no weekday set the timer runs once, so its stored date is shown instead, with the
        // year kept as an offset that is added to 2000.
        if (TimerDetailItem.noneTrue(weekDays)) {
            int year = 2000 + timerItem.year;
            day = timeFormat.format(year) + "-"
                    + timeFormat.format(timerItem.month) + "-"
                    + timeFormat.format(timerItem.day);
        } else {
            if (TimerDetailItem.allTrue(weekDays)) {
                day = context.getString(R.string.TIMER_Every_Day);
            } else {
                // Builds HTML in weekDays order, from Monday at index 0 to Sunday at index 6.
                // Active days stay plain and inactive ones are wrapped gray, and each label ends
                // with a space.
                String dayHtml = "";
                for (int i = 0; i < weekDays.length; i++) {
                    boolean isEnable = weekDays[i];
                    String curDay = "";
                    if (i == 0) {
                        curDay = context.getString(R.string.TIMER_Mo) + " ";
                    } else if (i == 1) {
                        curDay = context.getString(R.string.TIMER_Tu) + " ";
                    } else if (i == 2) {
                        curDay = context.getString(R.string.TIMER_We) + " ";
                    } else if (i == 3) {
                        curDay = context.getString(R.string.TIMER_Th) + " ";
                    } else if (i == 4) {
                        curDay = context.getString(R.string.TIMER_Fr) + " ";
                    } else if (i == 5) {
                        curDay = context.getString(R.string.TIMER_Sa) + " ";
                    } else if (i == 6) {
                        curDay = context.getString(R.string.TIMER_Su) + " ";
                    }
                    if (isEnable)
                        dayHtml = dayHtml + curDay;
                    else
                        dayHtml = dayHtml + wrapInGrayFont(curDay);
                }
                day = Html.fromHtml(dayHtml);
            }
        }
        days.setText(day);

        /*根据动作设置动作相关*/
        bindActionRow(timerItem,actionColor,actionValue,soundValue,layoutLightHolder, layoutSoundHolder);
        // Disabled timers keep their row, but every text view is faded to 0.4 alpha.
        float textAlpha = timerItem.enabled ? 1.0f : 0.4f;
        time.setAlpha(textAlpha);
        days.setAlpha(textAlpha);
        actionValue.setAlpha(textAlpha);
        actionColor.setAlpha(textAlpha);
        soundValue.setAlpha(textAlpha);
        return layout;
    }

}
