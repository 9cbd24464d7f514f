/*
 * Renders timer entries as rows that show the trigger time, the ON/OFF action, the repeat days and
 * a summary of the colour, white level or mode the timer sets. getView builds a fresh row and
 * writes the time and days. For active timers it then passes the mode views to bindModeDetail, or
 * to bindSoundPlayback for device type 0xF5, which falls back to bindModeDetail for most actions.
 * deviceType, fixed at construction, decides how the value, extra and actionType bytes are
 * decoded. Disabled timers are drawn at reduced opacity.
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
import smb.bytes.DateFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TimerItemAdapter extends BaseAdapter {

    ArrayList<TimerDetailItem> timerItems;
    Context context;
    LayoutInflater inflater;

    /**
     * Chooses which branch in getView and bindModeDetail decodes each timer's colour bytes.
     */
    int deviceType;
    int minDeviceVersion = 255;

    //获得格式
    DecimalFormat twoDigitFormat;


    public TimerItemAdapter(Context context, ArrayList<TimerDetailItem> timerItems, int deviceType, int minDeviceVersion) {

        this.deviceType = deviceType;
        this.minDeviceVersion = minDeviceVersion;
        this.timerItems = timerItems;

        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The "00" pattern pads to at least two digits, so month 3 prints as "03" while larger
        // numbers keep all their digits.
        twoDigitFormat = new DecimalFormat("00");
    }

    /**
     * getView joins these tagged labels and passes them through Html.fromHtml, so unselected
     * weekdays appear dimmed.
     */
    private String wrapGrayFont(String text) {
        return "<font color=\"#505050\">" + text + "</font>";
    }

    /**
     * Action 0x03 hides the colour views and the ON/OFF label and shows a play label: extra2 1
     * picks the FM string and 2 the ring string. A positive extra7 appends a minute count, so
     * extra2 2 with extra7 10 shows the ring label, "10" and the minute word.
     */
    private void bindSoundPlayback(TimerDetailItem item, View modeLayout, TextView tvStaticColor, TextView tvRGBLabel, TextView tvWWInfo, TextView tvRunMode, TextView tvPowerOn) {

        if (item.actionType == 0x03) {
            tvStaticColor.setVisibility(View.GONE);
            tvRGBLabel.setVisibility(View.GONE);
            tvWWInfo.setVisibility(View.GONE);
            tvPowerOn.setVisibility(View.INVISIBLE);
            tvRunMode.setVisibility(View.VISIBLE);

            // For any other extra2 the method returns without setting tvRunMode, which stays
            // visible with the layout's own text.
            String playModeString = "";
            if (item.extra7 > 0) {
                if (item.extra2 == 1) {
                    playModeString = context.getString(R.string.sound_timer_paly_fm) + item.extra7 + context.getString(R.string.TIMER_SUN_minute);
                } else if (item.extra2 == 2) {
                    playModeString = context.getString(R.string.sound_timer_paly_ring) + item.extra7 + context.getString(R.string.TIMER_SUN_minute);
                } else
                    return;
            } else {
                if (item.extra2 == 1) {
                    playModeString = context.getString(R.string.sound_timer_paly_fm);
                } else if (item.extra2 == 2) {
                    playModeString = context.getString(R.string.sound_timer_paly_ring);
                } else
                    return;
            }
            tvRunMode.setText(playModeString);
        } else if (item.actionType != 0x00 && item.actionType != 0x02) {
            bindModeDetail(item, modeLayout, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
        } else {
            modeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /// <summary>
/// 绘制详细的模式信息
/// </summary>
    private void bindModeDetail(TimerDetailItem item, View modeLayout, TextView tvStaticColor, TextView tvRGBLabel, TextView tvWWInfo, TextView tvRunMode, TextView tvPowerOn) {

        // actionType picks the branch: 0x41 for a static colour, 0x42 for warm and cool white,
        // 0xa1 or 0xa2 for sunrise or sunset, and any other non-zero value for a named mode
        // lookup. Branches that fill tvRunMode return early; the rest fall through to the single
        // tvWWInfo write at the end.
        if (item.actionType == 0x00) {
            modeLayout.setVisibility(View.INVISIBLE);
        } else {
            String text = "";
            if (item.actionType == 0x41) {

                //模式为纯色模式

                int rgb = 0;
                tvStaticColor.setVisibility(View.VISIBLE);
                tvRGBLabel.setVisibility(View.VISIBLE);
                tvWWInfo.setVisibility(View.VISIBLE);
                tvRunMode.setVisibility(View.GONE);

                // Device types 0x22 and 0x32 keep warm white in value1 and cool white in value2,
                // shown as rounded percentages: value1 128 gives 128/255 ≈ 0.502, so "50%".
                if (deviceType == 0x22 || deviceType == 0x32) {


                    tvStaticColor.setVisibility(View.GONE);
                    tvRGBLabel.setVisibility(View.GONE);
                    double ww, cw;

                    //返回的是0-255
                    ww = (item.value1 & 0xFF) / 255.0;
                    cw = (item.value2 & 0xFF) / 255.0;


                    // The localized string holds {WW} and {CW} placeholders, which are replaced
                    // with the two percentages.
                    text = context.getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%"
                    ).replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");

                } else if (deviceType == 0xE3) {
                    rgb = Color.rgb(item.value1 & 0xFF, item.value2 & 0xFF, item.value3 & 0xFF);
                    int red = Color.red(rgb);
                    int green = Color.green(rgb);
                    int blue = Color.blue(rgb);
                    // Only the exact colour 200,15,0 is changed, to full yellow for the swatch;
                    // the white check leaves the value as it was. text stays empty, so tvWWInfo
                    // shows nothing for this device.
                    if (red == 200 && green == 15 && blue == 0) {
                        rgb = Color.rgb(255, 255, 0);

                    } else if (red == 255 && green == 255 && blue == 255) {
                        rgb = Color.rgb(255, 255, 255);

                    }
                    tvStaticColor.setBackgroundColor(rgb);
                    text = "";

                } else if (deviceType == 0x54) {
                    // Device type 0x54 has its own rules for colour plus white, so the shared
                    // tvWWInfo write at the end is skipped.
                    bindColorWhite(item, modeLayout, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
                    return;//直接退出
                } else {

                    float[] hsv = new float[3];
                    // The HSV value of the RGB bytes becomes the brightness label, and the swatch
                    // is drawn at full value: RGB 128,0,0 gives value ≈ 0.502, shown as "50%" with
                    // a pure red swatch.
                    Color.colorToHSV(Color.rgb(item.value1 & 0xFF, item.value2 & 0xFF, item.value3 & 0xFF), hsv);
                    tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
                    hsv[2] = 1;//设置为纯颜色

                    int color = Color.HSVToColor(hsv);

                    tvStaticColor.setBackgroundColor(color);

                    double ww = (item.value4 & 0xFF) / 255.0;

                    text = context.getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%";
                }
            } else if (item.actionType == 0x42) {

                tvStaticColor.setVisibility(View.GONE);
                tvRGBLabel.setVisibility(View.GONE);
                tvWWInfo.setVisibility(View.VISIBLE);
                tvRunMode.setVisibility(View.GONE);

                // Action 0x42 reads warm white from value4 and cool white from extra1, not from
                // the value1 and value2 pair the CCT devices use.
                double ww = (item.value4 & 0xFF) / 255.0;
                double cw = (item.extra1 & 0xFF) / 255.0;

                text = context.getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%"
                ).replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");
            } else if (item.actionType == (byte) 0xa1 || item.actionType == (byte) 0xa2)//日出日落
            {

                // The (byte) casts compare against the signed byte forms of 0xa1 and 0xa2. Sunrise
                // and sunset put their title in tvPowerOn in place of ON/OFF.
                tvStaticColor.setVisibility(View.GONE);
                tvRGBLabel.setVisibility(View.GONE);
                tvWWInfo.setVisibility(View.GONE);
                tvRunMode.setVisibility(View.VISIBLE);

                byte[] timeByte = new byte[2];
                timeByte[0] = item.value1;
                timeByte[1] = item.value2;

                ByteConvert.bytesToShort(timeByte);

                tvPowerOn.setVisibility(View.VISIBLE);

                if (item.actionType == (byte) 0xa1) {
                    tvPowerOn.setText(context.getString(R.string.TIMER_SUN_Title_Sunrise));
                } else {
                    tvPowerOn.setText(context.getString(R.string.TIMER_SUN_Title_Sunset));
                }

                //亮度，从
                int start = 100 * ((item.value2 & 0xFF)) / 255;
                // Start and end brightness are integer percentages of 255, truncated: value2 255
                // gives 100 and value3 51 gives 20, shown as "100% → 20%".
                int end = 100 * ((item.value3 & 0xFF)) / 255;


                text = context.getString(R.string.str_Brightness) + ": " + start + "%    →    " + end + "%";
                tvRunMode.setText(text);
                return;
            } else {

                //模式为自定义或者内置模式
                MenuItem menuItem = null;
                // Device type 0xE3 resolves the action code through a device-specific lookup, and
                // other devices search by mode id; a null result hides the block.
                if (deviceType == 0xE3)
                {
                    menuItem = EffectDataLoader.getMenuItemForDevice(item.actionType, context);
                } else {
                    menuItem = EffectDataLoader.findModeById(item.actionType, context);
                }

                if (menuItem == null) {
                    modeLayout.setVisibility(View.INVISIBLE);
                    return;
                }


                tvStaticColor.setVisibility(View.GONE);
                tvRGBLabel.setVisibility(View.GONE);
                tvWWInfo.setVisibility(View.GONE);

                tvRunMode.setVisibility(View.VISIBLE);
                text = menuItem.name;
                tvRunMode.setText(text);
                return;
            }

            // Only the 0x41 branches other than 0x54 and the 0x42 branch reach this line; all
            // other branches have already returned.
            tvWWInfo.setText(text);
        }
    }

    /// <summary>
/// 纯白模式
/// </summary>
    private void bindColorWhite(TimerDetailItem item, View modeLayout, TextView tvStaticColor, TextView tvRGBLabel, TextView tvWWInfo, TextView tvRunMode, TextView tvPowerOn) {

        // Brightness and the white level value4 decide what is shown. With both above zero, the
        // swatch and the white percentage appear. With colour only, the white text stays empty,
        // and with white only, the swatch and its label are hidden. With neither, a swatch is
        // still drawn: RGB 0,0,0 gives hue 0, saturation 0 and value 0, so it reads "0%" and is
        // painted white at value 1.
        String text = "";
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(item.value1 & 0xFF, item.value2 & 0xFF, item.value3 & 0xFF), hsv);


        float brightness = hsv[2];
        double ww = (item.value4 & 0xFF) / 255.0;

        if (brightness > 0 && ww > 0) {
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;//设置为纯颜色

            int color = Color.HSVToColor(hsv);
            tvStaticColor.setBackgroundColor(color);

            text = context.getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%";

        } else if (brightness > 0) {
            //没有白光

            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;//设置为纯颜色

            int color = Color.HSVToColor(hsv);
            tvStaticColor.setBackgroundColor(color);
        } else if (ww > 0) {
            //没有rgb
            tvRGBLabel.setVisibility(View.GONE);
            tvStaticColor.setVisibility(View.GONE);

            text = context.getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%";

        } else {
            //什么都没有
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;//设置为纯颜色

            int color = Color.HSVToColor(hsv);

            tvStaticColor.setBackgroundColor(color);
        }

        tvWWInfo.setText(text);


    }

    public TimerDetailItem getTimerItem(int position) {
        return this.timerItems.get(position);
    }

    @Override
    public int getCount() {

        return this.timerItems.size();

    }

    @Override
    public Object getItem(int position) {

        return getTimerItem(position);

    }

    @Override
    public long getItemId(int position) {

        return position;

    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        // A fresh row is inflated each time, so every visibility starts from the layout defaults
        // and the bind methods only change what differs.
        contentView = this.inflater.inflate(R.layout.uc_cell_timeritem2, null);

        TextView tvTime = (TextView) contentView.findViewById(R.id.uc_cell_timeritem_tvTime);
        TextView tvPowerOn = (TextView) contentView.findViewById(R.id.uc_cell_timeritem_tvPowerOn);

        BorderTextView tvStaticColor = (BorderTextView) contentView.findViewById(R.id.uc_cell_timeritem_tvStaticColor);

        TextView tvRGBLabel = (TextView) contentView.findViewById(R.id.uc_cell_timeritem_tvRGBLable);
        TextView tvWWInfo = (TextView) contentView.findViewById(R.id.uc_cell_timeritem_tvWWInfo);
        TextView tvRunMode = (TextView) contentView.findViewById(R.id.uc_cell_timeritem_tvRunMode);

        TextView tvDayInfo = (TextView) contentView.findViewById(R.id.uc_cell_timeritem_tvDayInfo);

        LinearLayout modeLayout = (LinearLayout) contentView.findViewById(R.id.uc_cell_timeritem_layoutToMode);


        TimerDetailItem item = this.timerItems.get(position);

        tvTime.setText(DateFormatter.format(context, item.hour, item.minute));
        // The ON/OFF text set here is replaced later for sunrise and sunset rows and hidden for
        // sound playback.
        tvPowerOn.setText(item.active ? context.getString(R.string.txt_ON) : context.getString(R.string.txt_OFF));

        //绘制日期
        boolean[] weekdays = item.getWeekDays();
        // When no weekday is set, a single date is shown, with year stored as an offset from 2000
        // and month and day padded to two digits.
        if (TimerDetailItem.noneTrue(weekdays)) {//未选择星期时显示具体日期


            String dt = this.twoDigitFormat.format(item.year + 2000) + "-" + this.twoDigitFormat.format(item.month) + "-" + this.twoDigitFormat.format(item.day);

            tvDayInfo.setText(dt);
        } else if (TimerDetailItem.allTrue(weekdays)) {
            String dayText = this.context.getString(R.string.TIMER_Every_Day);
            tvDayInfo.setText(dayText);
        } else {
            String dayText = "";
            String day = "";
            // Index 0 is Monday through index 6 Sunday, and each label gets a trailing space.
            // Unselected days are grayed, not dropped, so all seven are always listed.
            for (int i = 0; i < weekdays.length; i++) {
                day = "";
                if (i == 0) {
                    day = context.getString(R.string.TIMER_Mo) + " ";
                } else if (i == 1) {
                    day = context.getString(R.string.TIMER_Tu) + " ";
                } else if (i == 2) {
                    day = context.getString(R.string.TIMER_We) + " ";
                } else if (i == 3) {
                    day = context.getString(R.string.TIMER_Th) + " ";
                } else if (i == 4) {
                    day = context.getString(R.string.TIMER_Fr) + " ";
                } else if (i == 5) {
                    day = context.getString(R.string.TIMER_Sa) + " ";
                } else if (i == 6) {
                    day = context.getString(R.string.TIMER_Su) + " ";
                }

                if (weekdays[i]) {
                    dayText += day;
                } else {
                    dayText += wrapGrayFont(day);
                }
            }

            tvDayInfo.setText(Html.fromHtml(dayText));
        }


        if (!item.active) {
            modeLayout.setVisibility(View.INVISIBLE);
        } else {

            modeLayout.setVisibility(View.VISIBLE);

            if (deviceType != 0xF5) {
                bindModeDetail(item, modeLayout, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
            } else {
                bindSoundPlayback(item, modeLayout, tvStaticColor, tvRGBLabel, tvWWInfo, tvRunMode, tvPowerOn);
            }
        }


        // Disabled timers keep their layout but draw every text view at 40% opacity.
        float textAlpha = item.enabled ? 1f : 0.4f;
        tvTime.setAlpha(textAlpha);
        tvPowerOn.setAlpha(textAlpha);

        tvDayInfo.setAlpha(textAlpha);
        tvRGBLabel.setAlpha(textAlpha);
        tvRunMode.setAlpha(textAlpha);
        tvStaticColor.setAlpha(textAlpha);
        tvWWInfo.setAlpha(textAlpha);


        return contentView;
    }


}
