/*
 * Edits one sunrise or sunset fade timer for a set of LED devices, then sends the whole timer list
 * to them through the connection manager. onCreate finds or builds the item to edit. initViews
 * wires the controls, and applyEncodedValues turns the item's stored bytes back into seekbar
 * positions. The duration and interval seekbars drive updateDuration and updateInterval, which
 * keep ttlSec, intervalSec and diffValue in step. updateDurationInfo and saveTimer read those
 * three fields, so the fields must be recomputed before either one runs. Saving packs the fields
 * into the item's action bytes, encodes the list off the UI thread and closes the screen with
 * result 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.CommonUtils;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiValuePickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.TimerPickerPopup;
import com.Welrerio.LEDBluetoothV2.View.TimeLineView;
import com.aurora.LEDBlue.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteConvert;
import smb.bytes.DateFormatter;

public class TimerEditSunModeActivity extends SMBActivityBase {
    LinearLayout rootLayout;
    Button cancelButton, saveButton;
    TextView titleText, timeText, dayInfoText;
    ImageButton timeButton, weekButton;

    TextView durationText, intervalText, durationInfoText;
    SeekBar durationSeekBar, intervalSeekBar;
    TimeLineView timeLineView;

    SimpleDateFormat hourMinFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat hourMinSecFormat = new SimpleDateFormat("HH:mm:ss");

    int deviceType;
    int sunMode;
    String[] deviceIds;
    /**
     * Lowest firmware version among the target devices, as passed in. saveTimer uses the alternate
     * encoding for device type 21 when this is 5 or less; the 0xFF default keeps the standard
     * path.
     */
    int minDeviceVersion = 0xFF;
    ArrayList<TimerDetailItem> timerItems;
    /**
     * Alias that lets the anonymous listeners and the AsyncTask reach the activity.
     */
    TimerEditSunModeActivity self = this;
    TimerDetailItem editItem;
    /**
     * True when no existing timer matched the requested uuid, so saveTimer appends editItem to the
     * sent list instead of finding it already inside timerItems.
     */
    boolean isNew = false;

    // values
    int ttlSec = 0;
    /**
     * Shared fade settings: ttlSec is the target length in seconds, intervalSec the seconds
     * between changes, and diffValue the amount each change moves across the 255-unit range.
     * updateDuration and updateInterval write them; updateDurationInfo and saveTimer read them.
     */
    int intervalSec = 0;
    int diffValue = 0;

    /**
     * Find item
     */
    private TimerDetailItem findItem(ArrayList<TimerDetailItem> items, String findUuid) {
        // A null uuid means a new timer, so no search is made. Matching ignores case, and items
        // must not be null.
        if (findUuid == null)
            return null;
        for (TimerDetailItem item : items) {
            if (item.uuid.equalsIgnoreCase(findUuid))
                return item;
        }
        return null;
    }

    /**
     * Get parameters
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_edit_sunmode);

        deviceType = getIntent().getIntExtra("DeviceType", 20);
        sunMode = getIntent().getIntExtra("SunMode", 0);

        // Init device ids
        ArrayList<String> deviceIdList = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // The "DeviceUniIDs" extra is required, because size() is called on it without a null
        // check.
        deviceIds = new String[deviceIdList.size()];
        deviceIds = deviceIdList.toArray(deviceIds);

        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);

        // Check whether need edit or add new
        timerItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String editUuid = getIntent().getStringExtra("EditUniID");
        editItem = findItem(timerItems, editUuid);
        // With no uuid, or no match, a new item is built. Types 34 and 50 also get value1 0xFF and
        // value2 0, which applyEncodedValues later reads as the stored duration bytes.
        if (editUuid == null || editItem == null) {
            // New
            if (deviceType == 34 || deviceType == 50) {
                editItem = TimerDetailItem.createAfterMinutes(2);
                editItem.value1 = (byte) 0xFF;
                editItem.value2 = 0;
            } else {
                editItem = TimerDetailItem.createAfterMinutes(2);
            }

            // Sunrise defaults to 06:30 and active; sunset defaults to 17:30 and inactive.
            if (sunMode == 0) {
                editItem.setActive(true);
                editItem.setTimeOfDay(6, 30);
            } else {
                editItem.setActive(false);
                editItem.setTimeOfDay(17, 30);
            }

            isNew = true;
        }

        // Check Manager is null
        if (ConnectionManager.getInstance() == null) {
            Intent intent = new Intent(self(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            self().finish();
            return;
        }

        // Order matters here. The views must exist before applyEncodedValues moves the seekbars,
        // and applyEncodedValues fills diffValue and intervalSec, which refreshDisplay's call to
        // updateDurationInfo divides by.
        initViews();
        applyEncodedValues(editItem.value1, editItem.value2, editItem.value3, editItem.value4);
        refreshDisplay(editItem);

        if (0 == sunMode) {
            titleText.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunrise));
        } else {
            titleText.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunset));
        }
    }

    /**
     * Init views
     */
    public void initViews() {
        // 获取布局文件中的控件
        rootLayout = (LinearLayout) findViewById(R.id.activity_timer_edit_sunmode_layoutRoot);
        cancelButton = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnCancel);
        saveButton = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnSave);
        titleText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTitle);
        timeText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTime);
        timeButton = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnTime);
        dayInfoText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDayInfo);
        weekButton = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo);

        durationSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration);
        intervalSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarIntervalProgress);
        durationText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDuration);
        intervalText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvInterval);
        durationInfoText = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDurationInfo);

        timeLineView = (TimeLineView) findViewById(R.id.activity_timer_edit_sunmode_timeLineView1);

        // 设置事件
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        weekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.saveTimer(deviceIds);
            }
        });

        // While the user drags, only the labels are recomputed. The timeline and end-time text are
        // redrawn once on release through updateDuration(true). Calls to setProgress from code
        // report fromUser false, so they are ignored here.
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateDuration(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updateDuration(false);
                }
            }
        });

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateInterval(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updateInterval(false);
                }
            }
        });
    }

    /**
     * Get/Set progress value
     */
    // region Values
    private void applyEncodedValues(byte value1, byte value2, byte value3, byte value4) {
        // Reverses saveTimer's packing: value1 and value2 hold ttlSec, value3 the interval seconds
        // (only tested for zero here), and value4 diffValue. A zero in value3 means nothing was
        // saved, so the item falls back to 2550 s (seekbar position 10) with a change of 1 per
        // step.
        int sec = ByteConvert.bytesToShort(new byte[]{value1, value2});
        int loopCount = value3 & 0xFF;
        int diffValue = value4 & 0xFF;
        if (loopCount == 0) {
            sec = 255 * 10;
            loopCount = 10;
            diffValue = 1;
        }

        applyProgressValues(sec, diffValue, loopCount);
    }

    private void applyProgressValues(int duration, int intervalProgress, int loopCount) {
        // loop & interval
        int intervalDivider = 1;
        // A duration of 127 s is the short setting at position 0, where each step moves by 2, so
        // the stored diffValue is halved to recover the interval position. Any other duration maps
        // back by dividing by 255, for example 2550 to position 10.
        if (duration == 127) {
            durationSeekBar.setProgress(0);
            intervalDivider = 2;
        } else {
            durationSeekBar.setProgress(duration / 255);
        }

        // updateDuration resets the interval bar to its maximum and to position 1. The saved
        // interval position must therefore be applied after it, and updateInterval then rebuilds
        // the shared fields from that position.
        updateDuration(false);
        setIntervalProgress(intervalProgress / intervalDivider);
        updateInterval(false);
        updateDurationInfo();
    }


    /**
     * Position 0 (127 s) moves 2 units per change; every longer duration moves 1.
     */
    private int getStepValue() {
        if (durationSeekBar.getProgress() == 0) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Position 0 gives 127 s, and position n gives n × 255 s; for example, 4 gives 1020 s.
     */
    private int getDurationValue() {
        int position = durationSeekBar.getProgress();
        int seconds = 0;
        if (position == 0) {
            seconds = 127;
        } else {
            seconds = Math.round(1 * position * 255);
        }

        return seconds;
    }

    private int getIntervalProgress() {
        // The bar is offset by one so its value never drops below 1. Bar progress 0 is value 1,
        // and setIntervalMax(n) allows values 1 to n.
        return intervalSeekBar.getProgress() + 1;
    }

    private void setIntervalProgress(int value) {
        intervalSeekBar.setProgress(value - 1);
    }

    private void setIntervalMax(int value) {
        intervalSeekBar.setMax(value - 1);
    }

    /**
     * The result is only used in updateInterval's log line. Position 0 gives 1, and longer
     * durations give secTTL / 255 with integer division.
     */
    private int getMinIntervalSec(int secTTL) {
        int minIntervalSec = 1;

        if (durationSeekBar.getProgress() == 0) {
            minIntervalSec = 1;
        } else {
            minIntervalSec = secTTL / 255;
        }

        return minIntervalSec;
    }

    private int adjustDiffValue(int stepDiff) {
        // Multiplies the interval value by the step size, with stepDiff as the floor. For example,
        // value 26 at step 1 gives 26, and value 3 at step 2 gives 6.
        int diffValue = getIntervalProgress() * stepDiff;

        if (diffValue < stepDiff) {
            diffValue = stepDiff;
        }

        return diffValue;
    }


    private int findIntervalCount(int secTTL, int stepDiff, int countChange) {
        // Searches upward from countChange for the first multiplier whose per-change interval
        // reaches 255 s; updateDuration uses that count as the interval bar's maximum. At 2550 s
        // and step 1, count 25 gives ceil(255/25)=11 changes of ceil(2550/11)=232 s, while count
        // 26 gives 10 changes of 255 s, so 26 is returned. Durations that can never reach 255 s
        // per change, such as 127 s, stop at 31, which also bounds the recursion depth.
        int diffValue = stepDiff * countChange;
        if (diffValue < stepDiff) {
            diffValue = stepDiff;
        }
        int changeTimes = (int) Math.ceil(255.0f / diffValue);

        int realTTL = (int) Math.ceil(secTTL * 1.0f / changeTimes);

        if (realTTL >= 255) {
            return countChange;
        }

        int nextCount = countChange + 1;
        if (nextCount > 30) {
            return nextCount;
        }

        return findIntervalCount(secTTL, stepDiff, nextCount);
    }

    // endregion

    /**
     * Duration changed event
     */
    // region Duration calc, interval, etc..
    private void updateDuration(boolean updateDuration) {
        // Resets the interval to its finest setting: one stepDiff per change, spread over
        // ceil(255/stepDiff) changes. At 2550 s that is 255 changes of 10 s; at 127 s it is 128
        // changes of 1 s. The flag only decides whether the timeline and end time are redrawn.
        int stepDiff = getStepValue();
        int secTTL = getDurationValue();
        int minIntervalSec = getMinIntervalSec(secTTL);

        int count = findIntervalCount(secTTL, stepDiff, 1);

        durationText.setText(CommonUtils.formatDuration(secTTL, self));

        setIntervalMax(count);
        setIntervalProgress(1);

        int countChange = (int) Math.ceil(255.0f / stepDiff);
        int diffValue = stepDiff;
        int intervalSec = (int) Math.ceil(secTTL * 1.0f / countChange);
        this.diffValue = diffValue;
        this.intervalSec = intervalSec;
        this.ttlSec = secTTL;

        intervalText.setText(CommonUtils.formatDuration(intervalSec, self) + " (每次变化值：" + diffValue + ")");

        if (updateDuration) {
            updateDurationInfo();
        }
    }

    private void updateInterval(boolean updateDuration) {
        // Rebuilds the shared fields from the chosen interval value: diffValue is value × step,
        // changes are ceil(255/diffValue), and the interval is ceil(secTTL/changes). At 2550 s
        // with value 26, that gives 10 changes of 255 s.
        int secTTL = getDurationValue();
        int stepDiff = getStepValue();
        int minIntervalSec = getMinIntervalSec(secTTL);

        int diffValue = adjustDiffValue(stepDiff);
        int countChange = (int) Math.ceil(255.0f / diffValue);
        int intervalSec = (int) Math.ceil(secTTL * 1.0f / countChange);
        this.diffValue = diffValue;
        this.intervalSec = intervalSec;
        this.ttlSec = secTTL;

        intervalText.setText(CommonUtils.formatDuration(intervalSec, self) + " (每次变化值：" + diffValue + ")");

        // Changes × interval is the real fade length, and rounding can push it above secTTL. The
        // log separates overshoots under 60 s from larger ones; for example, 2550 s at value 2
        // gives 128 × 20 = 2560 s.
        int realTTL = intervalSec * countChange;


        if (realTTL >= secTTL && realTTL - secTTL < 60) {
            AppLog.log("onChangeDuration minIntervalSec:" + minIntervalSec + " secTTL:" + secTTL + "-" + realTTL + "   intervalSec:" + intervalSec + "  diffValue:" + diffValue + "  countChange:" + countChange);
        } else {
            AppLog.log("================----------------------secTTL:" + secTTL + "   realTTL:" + realTTL);
        }

        if (updateDuration) {
            updateDurationInfo();
        }
    }

    // endregion

    /**
     * Time
     */
    private void showTimePicker() {
        // A chosen time changes only hour and minute; refreshDisplay then redraws the date line
        // and the end time.
        TimerPickerPopup dialog = new TimerPickerPopup(self()) {
            @Override
            public void onTimeChosen(int hour, int minute) {
                editItem.setTimeOfDay(hour, minute);
                refreshDisplay(editItem);
            }
        };

        dialog.setCurrentTime(editItem.hour, editItem.minute);
        dialog.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Week days
     */
    private void showRepeatDialog() {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();

        boolean[] weekDays = editItem.getWeekDays();
        // Menu ids 1 to 7 run Monday to Sunday and map to weekDays index id - 1, matching
        // getDayName and refreshDisplay.
        for (int i = 1; i <= 7; i++) {
            MenuItem item = new MenuItem(i, getDayName(i));
            item.setChecked(weekDays[i - 1]);
            items.add(item);
        }

        MultiValuePickerPopup dlg = new MultiValuePickerPopup(self()) {
            @Override
            public void onItemsConfirmed(ArrayList<MenuItem> items) {
                // Each item in the confirmed list marks its day, and days not in the list stay
                // false. The time of day is kept as it was.
                boolean[] weekDays = new boolean[7];
                for (MenuItem item : items) {
                    weekDays[item.id - 1] = true;
                }

                editItem.setTimeOfDayOnDays(editItem.hour, editItem.minute, weekDays);
                refreshDisplay(editItem);
            }
        };
        dlg.setTitleText(getString(R.string.TIMER_EditRepeat));
        dlg.setItems(items);
        dlg.showPopup(rootLayout, Gravity.CENTER, 0, 0);
    }

    // region Utils


    private String getDayName(int wday) {
        // Ids outside 1 to 7 give an empty name.
        int nameRes = 0;
        switch (wday) {
            case 1:
                nameRes = R.string.TIMER_Monday;
                break;
            case 2:
                nameRes = R.string.TIMER_Tuesday;
                break;
            case 3:
                nameRes = R.string.TIMER_Wednesday;
                break;
            case 4:
                nameRes = R.string.TIMER_Thursday;
                break;
            case 5:
                nameRes = R.string.TIMER_Friday;
                break;
            case 6:
                nameRes = R.string.TIMER_Saturday;
                break;
            case 7:
                nameRes = R.string.TIMER_Sunday;
                break;
            default:
                return "";
        }

        return getString(nameRes);
    }

    private void refreshDisplay(TimerDetailItem editItem) {
        DecimalFormat df = new DecimalFormat("00");

        timeText.setText(DateFormatter.formatTime(self, editItem.hour, editItem.minute));

        // With no repeat days, the one-off date is shown, with the year stored as an offset from
        // 2000. All seven days show the every-day text. Otherwise each day's abbreviation is
        // listed Monday first, with unselected days grayed through HTML.
        boolean[] weekDays = editItem.getWeekDays();
        if (TimerDetailItem.noneTrue(weekDays)) {
            dayInfoText.setText(df.format(2000 + editItem.year) + "-" + df.format(editItem.month) + "-" + df.format(editItem.day));
        } else if (TimerDetailItem.allTrue(weekDays)) {
            dayInfoText.setText(getString(R.string.TIMER_Every_Day));
        } else {
            String text = "";

            for (int i = 0; i < weekDays.length; i++) {
                String prefix = "";
                if (i == 0) {
                    prefix = getString(R.string.TIMER_Mo) + " ";
                } else if (i == 1) {
                    prefix = getString(R.string.TIMER_Tu) + " ";
                } else if (i == 2) {
                    prefix = getString(R.string.TIMER_We) + " ";
                } else if (i == 3) {
                    prefix = getString(R.string.TIMER_Th) + " ";
                } else if (i == 4) {
                    prefix = getString(R.string.TIMER_Fr) + " ";
                } else if (i == 5) {
                    prefix = getString(R.string.TIMER_Sa) + " ";
                } else if (i == 6) {
                    prefix = getString(R.string.TIMER_Su) + " ";
                }

                if (weekDays[i]) {
                    text += prefix;
                } else {
                    text += grayText(prefix);
                }
            }

            dayInfoText.setText(Html.fromHtml(text));
        }


        // The start time may have changed, so the end time and timeline are redrawn as well.
        updateDurationInfo();
    }

    private String grayText(String content) {
        return "<font color=\"#505050\">" + content + "</font>";
    }


    private void updateDurationInfo() {
        // The fade ends at start plus changes × interval seconds. A 06:30 start with diffValue 26
        // and 255 s intervals gives 10 × 255 = 2550 s, shown as 07:12:30. The start uses today's
        // date with seconds zeroed, so only the clock part counts.
        int countChange = (int) Math.ceil(255.0f / diffValue);

        // sunMode 0 is passed to the timeline as true, the same value that selects sunrise
        // throughout.
        timeLineView.setTransition(diffValue, intervalSec, sunMode == 0, editItem.hour, editItem.minute);


        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, editItem.hour);
        startCalendar.set(Calendar.MINUTE, editItem.minute);
        startCalendar.set(Calendar.SECOND, 0);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
        endCalendar.add(Calendar.SECOND, countChange * intervalSec);

        String startHourMinute = hourMinFormat.format(startCalendar.getTime());
        String endHourMinuteSecond = hourMinSecFormat.format(endCalendar.getTime());

        // The string resource holds {StartTime} and {EndTime} placeholders, which are filled here.
        String infoText = getString(R.string.TIMER_SUN_FromTo);
        infoText = infoText.replace("{StartTime}", startHourMinute);
        infoText = infoText.replace("{EndTime}", endHourMinuteSecond);
        durationInfoText.setText(infoText);
    }

    // endregion

    /**
     * Save timer
     */
    private void saveTimer(final String[] deviceIds) {
        // Action code -95 marks sunrise and -94 sunset. ttlSec fills two bytes, while intervalSec
        // and diffValue are cast to one byte each, keeping only their low 8 bits.
        // applyEncodedValues reads these same four values back.
        byte[] sec = ByteConvert.shortToBytes(ttlSec);
        if (sunMode == 0) {
            editItem.setActionValues((byte) -95,
                    sec[0],
                    sec[1],
                    (byte) intervalSec,
                    (byte) diffValue
            );
        } else {
            editItem.setActionValues((byte) -94,
                    sec[0],
                    sec[1],
                    (byte) intervalSec,
                    (byte) diffValue
            );
        }

        // An existing editItem came out of timerItems itself, so its changes are already in this
        // copy; only a new item has to be appended.
        final ArrayList<TimerDetailItem> sendItems = new ArrayList<TimerDetailItem>(timerItems);
        if (isNew) {
            sendItems.add(editItem);
        }

        showProgress(getString(R.string.txt_Loading));

        // Sends off the UI thread. Device type 21 at firmware 5 or below gets the alternate timer
        // encoding and the adjusted current-time command; other devices get the standard pair. A
        // 500 ms pause separates the timer write from the clock write, and a further 1 s passes
        // before the result is reported.
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                ConnectionManager manager = ConnectionManager.getInstance();

                // Device type 21 with version 5 or lower
                if (deviceType == 21 && minDeviceVersion <= 0x05) {
                    byte[] newCmds = LedCommandCodec.encodeTimersAlt(sendItems);
                    AppLog.log("Set Time:" + ByteConvert.bytesToHex(newCmds));
                    manager.sendToAll(deviceIds, newCmds);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    BleCommands.sendCurrentTimeAdjusted(deviceIds);
                } else {
                    byte[] cmds = LedCommandCodec.encodeTimers(sendItems);
                    AppLog.log("Set Time:" + ByteConvert.bytesToHex(cmds));
                    manager.sendToAll(deviceIds, cmds);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    // Refresh
                    BleCommands.sendCurrentTime(deviceIds);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // The task always reports true, so the screen closes with result 1 after every
                // send.
                return true;

            }

            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread once the sends and pauses are done, so the progress dialog
                // stays up for at least 1.5 s.
                self.dismissProgress();

                if (result) {
                    self.setResult(1);
                    self.finish();
                }

                super.onPostExecute(result);
            }
        }.execute();
    }
}
