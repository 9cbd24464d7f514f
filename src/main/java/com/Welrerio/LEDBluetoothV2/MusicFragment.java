/*
 * Plays a list of audio files chosen by the user and turns the live waveform into colour and
 * brightness commands for a group of LED devices. onCreateView reads the device ids, type and
 * minimum version from the arguments and binds the views. After the record-audio permission check
 * it calls startSync, which builds the MediaPlayer and Visualizer, starts a timer that picks
 * random palette colours, wires the playback buttons and starts a TimedCommandSender. Each
 * waveform capture becomes a level, is shaped by the selected rhythm mode, is combined with the
 * current colour and goes to sendColor, which encodes it for the device type and queues it. The
 * timer thread writes color and playPosition, which the visualizer callback and the buttons read.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.COMM.TimedCommandSender;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.Welrerio.LEDBluetoothV2.View.CircleView;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.aurora.LEDBlue.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import smb.android.color.ColorUtils;

/**
 * 音乐控制Fragment。
 * 负责音乐播放、波形分析、颜色生成和命令发送。
 */
public class MusicFragment extends Fragment {

    /** Fragment自身引用 */
    MusicFragment fragment = this;
    /** 设备类型 */
    int deviceType;
    /** 设备最低版本 */
    int minDeviceVersion = 255;
    /** 设备唯一ID数组 */
    String[] deviceIds;

    // === 媒体播放/音频处理 ===
    private MediaPlayer mediaPlayer;
    /** 音频可视化器，用于波形分析 */
    private Visualizer visualizer;

    // === UI控件 ===
    /** 选择音乐按钮 */
    Button selectButton;
    /** 播放按钮 */
    ImageButton playButton;
    /** 下一首按钮 */
    ImageButton nextButton;
    /** 上一首按钮 */
    ImageButton prevButton;
    /** 停止按钮 */
    ImageButton stopButton;
    /** 当前歌曲名文本框 */
    TextView musicNameText;
    /** 圆形可视化视图，显示音频电平 */
    CircleView circleView;
    /** 节奏模式选择器（摇滚/爵士/古典） */
    SegmentedRadioGroup segmentGroup;

    /** 随机定时切换颜色 */
    Timer timer;
    /** 当前颜色（可视化器线程访问） */
    int color;
    /** 音乐列表 */
    ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
    /** 当前播放索引 */
    private int currentIndex = 0;
    /** MediaPlayer当前播放位置（毫秒） */
    int playPosition = 0;
    /** 上一帧电平值，用于防抖跳变 */
    int lastLevel = 0;
    /** 是否首次播放（首次播放会重新初始化播放器和同步） */
    private boolean firstPlay = true;
    /** 命令定时发送器 */
    private TimedCommandSender commSession;

    /** 随机调色板，用于颜色化音乐 */
    int[] palette = {
        Color.rgb(255, 0, 0), Color.rgb(0, 255, 0), Color.rgb(0, 0, 255),
        Color.rgb(255, 255, 0), Color.rgb(0, 255, 255), Color.rgb(255, 0, 255),
        Color.rgb(255, 128, 0), Color.rgb(128, 0, 255), Color.rgb(0, 255, 128),
        Color.rgb(255, 0, 128), Color.rgb(0, 128, 255), Color.rgb(128, 255, 0)
    };

    /** 是否启用可视化器 */
    boolean visualizerEnabled = true;

    /** 随机数生成器，用于随机通道组合 */
    Random random = new Random();

    /** 对波形数据进行简单平方求和，提取电平值 */
    private byte computeLevel(byte[] bytes) {
        // The loop body runs once, so only bytes[0] and bytes[1] count. For example, 10 and 5 give
        // 100 + 25 = 125.
        int[] output = new int[1];

        for (int i = 0; i < 1; i++) {
            output[i] = bytes[2 * i] * bytes[2 * i] + bytes[2 * i + 1] * bytes[2 * i + 1];
        }

        // The cast keeps only the low 8 bits of the sum, so 12 and 12 give 288, which becomes 32.
        // The caller masks with 0xFF to get a value from 0 to 255.
        return (byte) (output[0]);
    }

    /** 启动同步：初始化播放器、定时颜色切换、按钮监听和命令定时发送 */
    private void startSync() {
        // 初始化媒体播放器 + 设置可视化器回调
        initPlayer();
        // 每10秒随机切换颜色
        scheduleColorChange(10);
        // 绑定按钮监听
        bindButtonListeners();

        // 停止旧的定时发送任务
        if (commSession != null) {
            // startSync runs a second time on the first play, so the previous sender is stopped
            // before it is replaced. This leaves one sender queuing frames to the devices.
            commSession.stop();
            commSession = null;
        }
        // Each frame the sender emits goes to every id in deviceIds through the ConnectionManager
        // singleton. When getInstance returns null the frame is dropped.
        commSession = new TimedCommandSender() {
            @Override
            public void send(byte[] bytes) {
                ConnectionManager connMgr = ConnectionManager.getInstance();
                if (connMgr != null) {
                    connMgr.sendToAll(deviceIds, bytes);
                }
            }
        };
        commSession.start(100, 1);
    }

    /** 检查音频录音权限，未授权则请求 */
    private void checkAudioPermission() {
        // The cast requires the hosting activity to be a LEDControlTabFragmentActivityBase; any
        // other activity throws ClassCastException here.
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) fragment.getActivity();

        if (!activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // The callback records the grant result in visualizerEnabled and then runs startSync
            // either way. On denial, setupVisualizer returns early, so music still plays but no
            // LED frames are produced.
            activity.requestPermissionIfNeeded(
                Manifest.permission.RECORD_AUDIO,
                fragment.getActivity().getString(R.string.permission_record),
                112,
                new LEDControlTabFragmentActivityBase.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        // 即使没有音频权限也继续，只是不显示可视化
                        visualizerEnabled = granted;
                        startSync();
                    }
                });
            // Returning here keeps startSync from running twice, since the permission callback
            // already calls it.
            return;
        }

        startSync();
    }

    /** 检查存储写入权限，未授权则请求 */
    private void checkStoragePermission() {
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) fragment.getActivity();

        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // On denial nothing further happens and the picker stays closed. The user can tap the
            // select button again to retry.
            activity.requestPermissionIfNeeded(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                fragment.getActivity().getString(R.string.permission_store2),
                113,
                new LEDControlTabFragmentActivityBase.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            showMusicPicker();
                        }
                    }
                });
            return;
        }

        showMusicPicker();
    }

    /** 弹出音乐列表选择对话框 */
    private void showMusicPicker() {
        MusicListDialog dialog = new MusicListDialog(
            fragment.getActivity(),
            new MusicListDialog.OnMusicSelectedListener() {
                @Override
                public void onSelected(ArrayList<MusicItem> selectedList) {
                    // The selection replaces the whole list. A non-empty one restarts at index 0
                    // with position 0, so the play button cannot resume an offset from the old
                    // list. An empty one leaves currentIndex unchanged.
                    musicList = selectedList;

                    if (musicList.size() > 0) {
                        currentIndex = 0;
                        playPosition = 0;
                        playTrack(musicList.get(currentIndex));
                        updateControls();
                    }

                    AppLog.log("musicList size:" + selectedList.size());
                }
            }
        );
        dialog.show();
    }

    /** 初始化MediaPlayer和Visualizer */
    private void initPlayer() {
        // Each call creates a fresh player. In the first-play path, stopPlayback has already
        // released the previous one.
        mediaPlayer = new MediaPlayer();
        setupVisualizer();
        updateControls();
    }

    /** 配置Visualizer波形捕获，实时分析音频电平并驱动LED */
    private void setupVisualizer() {
        // Without audio permission visualizer stays null. That is why playTrack, seekAndPlay and
        // the stop button check it before use.
        if (!visualizerEnabled) return;

        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        // Index 1 of getCaptureSizeRange is the largest supported capture size.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Captures are requested at half the maximum capture rate, with waveform data on and FFT
        // data off.
        visualizer.setDataCaptureListener(
            new Visualizer.OnDataCaptureListener() {
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    int maxLevel = computeLevel(bytes) & 0xFF;

                    // 防抖：电平变化太小则跳过
                    if (Math.abs(lastLevel - maxLevel) < 10) {
                        // A level within 10 of the last accepted one is dropped without updating
                        // lastLevel. For example, with lastLevel 100, a capture of 105 is skipped
                        // and one of 112 is accepted.
                        AppLog.log("Skip!!!!!");
                        return;
                    }
                    // lastLevel holds the raw level from before mode shaping, so the skip test
                    // always compares unshaped values.
                    lastLevel = maxLevel;

                    // 更新圆形可视化
                    circleView.setLevel((float) lastLevel / 255, color);

                    // Each mode maps the 0 to 255 level to a fraction. In the Jazz branch, 0 gives
                    // 0.1 and 255 gives about 0.9. In the Classical branch, 0 gives 0.2 and 255
                    // gives 0.8. The fallback is linear.
                    float level;

                    // 根据节奏模式调整可视化效果
                    if (segmentGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnRock) {
                        // 摇滚 - 阈值门控，减弱低电平
                        if (maxLevel < 100) {
                            // In the Rock branch, levels below 100 become silent and 100 to 149
                            // become a fixed 30. So 120 gives 30/255, about 0.118, while 200 stays
                            // at about 0.784.
                            maxLevel = 0;
                        } else if (maxLevel < 150) {
                            maxLevel = 30;
                        }
                        level = (float) maxLevel / 255;
                    } else if (segmentGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnJazz) {
                        // 爵士 - 压缩到0.1~0.9范围
                        level = ((float) maxLevel / 255) * 0.79999995f + 0.1f;
                    } else if (segmentGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnClassical) {
                        // 古典 - 压缩到0.2~0.8范围
                        level = ((float) maxLevel / 255) * 0.6f + 0.2f;
                    } else {
                        // 通用 - 线性
                        level = (float) maxLevel / 255;
                    }

                    // 227类型设备需要额外映射亮度
                    int colorWithBrightness;
                    // For device type 227 the level first goes through ColorUtils.interpolate with
                    // bounds 0, 1, 0, 0.15, and the brightness scale is 35 instead of 255.
                    float baseBrightness;

                    if (deviceType == 227) {
                        level = ColorUtils.interpolate(0, 1, 0, 0.15f, level);
                        colorWithBrightness = ColorUtils.withBrightness(color, level);
                        baseBrightness = 35;
                    } else {
                        colorWithBrightness = ColorUtils.withBrightness(color, level);
                        baseBrightness = 255;
                    }

                    // The product is truncated toward zero. With scale 255 and level 0.5 the
                    // brightness is 127; with scale 35 and level 0.1 it is 3.
                    int brightness = (int) (baseBrightness * level);

                    // 发送颜色和亮度
                    sendColor(colorWithBrightness, brightness);
                }

                // FFT capture was turned off when the listener was registered, so this callback
                // has nothing to handle.
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    // 不使用FFT数据
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    /** 更新播放控件状态（播放/停止按钮切换、显示歌曲名） */
    private void updateControls() {
        // mediaPlayer must already exist. Every caller runs after initPlayer has created it.
        if (mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }

        // With an empty list the bound is -1, so no item is read and the previous name stays
        // shown.
        if (currentIndex <= musicList.size() - 1) {
            MusicItem currentListItem = musicList.get(currentIndex);
            AppLog.logTagged("aaa", "currentListItem," + currentListItem.getName());
            musicNameText.setText(currentListItem.getName());
        }
    }

    /** 发送RGB颜色命令到LED设备。根据设备类型选择合适的命令编码方式，跳过任一分量为221/204/187/153/136/86的颜色 */
    private void sendColor(int color, int ww) {
        // The red, green and blue components are read from the packed colour. A frame is dropped
        // without sending when any component matches one of the listed values.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // 跳过任一分量为这些值的颜色
        if ((red == 221 || green == 221 || blue == 221) ||
            (red == 204 || green == 204 || blue == 204) ||
            (red == 187 || green == 187 || blue == 187) ||
            (red == 153 || green == 153 || blue == 153) ||
            (red == 136 || green == 136 || blue == 136) ||
            (red == 86 || green == 86) || blue == 86) {
            return;
        }

        // The sender is cleared in startSync and onDestroy(). Frames captured while there is no sender are
        // discarded.
        if (commSession == null) return;

        // The encoding is chosen by deviceType, and ww carries the brightness. Types 3 and 20 also
        // depend on minDeviceVersion. When no arguments were supplied it stays 255, so the second
        // form is chosen.
        byte[] sendBytes;

        // 根据设备类型选择命令编码方式
        if (deviceType == 19) {
            sendBytes = LedCommandCodec.buildSixByteCommand(red, green, blue);
        } else if (deviceType == 68) {
            sendBytes = LedCommandCodec.buildTailedAltCommand(red, green, blue, ww, (byte) 0xF0);
        } else if (deviceType == 3) {
            sendBytes = minDeviceVersion < 2 ?
                LedCommandCodec.buildTripleCommand(red, green, blue) :
                LedCommandCodec.buildSixByteCommand(red, green, blue);
        } else if (deviceType == 20) {
            sendBytes = minDeviceVersion < 2 ?
                LedCommandCodec.buildLevelCommand(red, green, blue) :
                LedCommandCodec.buildSixteenCommand(red, green, blue);
        } else if (deviceType == 226) {
            // 226类型使用随机通道组合
            int choice = Math.abs(random.nextInt()) % 3;
            // choice is normally 0, 1 or 2. When nextInt returns Integer.MIN_VALUE, Math.abs
            // leaves it negative, the remainder is -2, and the else branch handles it.
            if (choice == 0) {
                sendBytes = LedCommandCodec.buildTailedAltCommand(ww, 0, blue, ww, (byte) 0xF0);
            } else if (choice == 1) {
                sendBytes = LedCommandCodec.buildTailedAltCommand(0, ww, blue, ww, (byte) 0xF0);
            } else {
                sendBytes = LedCommandCodec.buildTailedAltCommand(ww, ww, blue, ww, (byte) 0xF0);
            }
        } else if (deviceType == 225) {
            // 所有通道都使用亮度值
            sendBytes = LedCommandCodec.buildTailedAltCommand(ww, ww, ww, ww, (byte) 0xF0);
        } else if (deviceType == 84) {
            sendBytes = LedCommandCodec.buildEighteenCommand(red, green, blue);
        } else {
            sendBytes = LedCommandCodec.buildSixteenCommand(red, green, blue);
        }

        // The frame is only queued here; the TimedCommandSender sends it on its own schedule.
        commSession.enqueue(sendBytes);
    }

    /** 绑定UI控件引用 */
    private void bindViews(View view) {
        selectButton = (Button) view.findViewById(R.id.fragment_music_btnSelectMusic);
        playButton = (ImageButton) view.findViewById(R.id.fragment_music_btnPlay);
        nextButton = (ImageButton) view.findViewById(R.id.fragment_music_btnNext);
        prevButton = (ImageButton) view.findViewById(R.id.fragment_music_btnPrev);
        stopButton = (ImageButton) view.findViewById(R.id.fragment_music_btnStop);
        musicNameText = (TextView) view.findViewById(R.id.fragment_music_tvmusicName);
        segmentGroup = (SegmentedRadioGroup) view.findViewById(R.id.fragment_music_segment_Group);
        circleView = (CircleView) view.findViewById(R.id.fragment_music_circleView1);

        // Rock is preselected, so the Rock branch in the waveform callback applies until the user
        // picks another mode.
        segmentGroup.check(R.id.fragment_music_rdbtnRock);
        musicNameText.setText("");

        // Only the select button is wired here. The playback buttons get listeners in
        // bindButtonListeners, which runs only from startSync, so they do nothing until startSync
        // has run.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission();
            }
        });
    }

    /** 随机定时切换颜色 */
    private void scheduleColorChange(int alarmSeconds) {
        // The timer's first run happens immediately (delay 0) and then repeats every alarmSeconds
        // times 1000 ms, so 10 gives 10000 ms. Until that first run, color is 0.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The index is drawn from 0 to palette.length - 1.
                int index = new Random().nextInt(palette.length);
                color = palette[index];
                // The timer copies the player's position every tick, so the play button's resume
                // offset follows the player even without a pause.
                playPosition = mediaPlayer.getCurrentPosition();
            }
        }, 0, alarmSeconds * 1000);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, which is why the lint warning is suppressed.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_music, null);
        // Resetting the flag makes the first track played after each view creation go through the
        // rebuild in playTrack.
        firstPlay = true;

        // 从Bundle参数中获取设备信息
        if (getArguments() != null) {
            // The keys DeviceUniIDs, DeviceType and MinDeviceVersion must match what the caller
            // put in the arguments. Without arguments, deviceIds stays null and minDeviceVersion
            // keeps 255.
            ArrayList<String> deviceIdList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[deviceIdList.size()];
            deviceIds = deviceIdList.toArray(deviceIds);
            deviceType = getArguments().getInt("DeviceType");
            minDeviceVersion = getArguments().getInt("MinDeviceVersion");
        }

        // Views must be bound before the permission check, because startSync can run immediately
        // and uses the buttons.
        bindViews(view);
        // 先检查录音权限，再启动同步
        checkAudioPermission();
        return view;
    }

    /** 播放指定音轨，华为设备改用文件描述符设置数据源 */
    void playTrack(MusicItem item) {
        try {
            // reset returns the player to its idle state, so a new data source can be set on a
            // player that has already played.
            mediaPlayer.reset();

            // 华为设备使用直接FileDescriptor方式
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                // When the manufacturer string matches, the file is opened and passed as a
                // descriptor. The extension is the text after the last dot, compared ignoring
                // case.
                File file = new File(item.getPath());

                if (file.exists()) {
                    FileInputStream inputStream = new FileInputStream(file);
                    FileDescriptor fd = inputStream.getFD();
                    String[] pathParts = item.getPath().split("\\.");
                    String name = pathParts[pathParts.length - 1];

                    if (name.equalsIgnoreCase("mp3")) {
                        // An mp3 extension uses the descriptor with a fixed offset and length; any
                        // other extension uses the whole descriptor.
                        mediaPlayer.setDataSource(fd, 4000L, 576460752303423487L);
                    } else {
                        mediaPlayer.setDataSource(fd);
                    }

                    inputStream.close();
                } else {
                    // A missing file throws here. The catch below absorbs it, so nothing plays and
                    // no error is shown.
                    throw new IOException("setDataSource failed.");
                }
            } else {
                mediaPlayer.setDataSource(item.getPath());
            }

            // prepare is synchronous, so start is valid right after. The visualizer is enabled
            // before playback so captures begin with the audio.
            mediaPlayer.prepare();
            if (visualizer != null) {
                visualizer.setEnabled(true);
            }
            mediaPlayer.start();
            // On completion playNext advances the index, wrapping to the first track after the
            // last, so the list loops.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext();
                    updateControls();
                }
            });

            // 首次播放时重新初始化播放器和同步后再播放
            if (firstPlay) {
                // The flag is cleared first so the recursive call below does not repeat this
                // block. stopPlayback releases the player and timer, startSync builds new ones
                // along with a new sender, and the item then plays on the fresh player.
                firstPlay = false;
                stopPlayback();
                startSync();
                playTrack(item);
            }
        } catch (Exception e) {
            // 忽略播放错误
        }
    }

    /** 停止播放，释放定时器和可视化器 */
    public void stopPlayback() {
        // The fields keep pointing at released objects. startSync must create new ones before the
        // player or visualizer is used again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (visualizer != null) {
            visualizer.release();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** 绑定播放控制按钮的点击事件 */
    void bindButtonListeners() {
        // 播放
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicList.size() < 1) {
                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A saved position above 0 resumes by seeking. Otherwise the current track starts
                // from the beginning.
                if (playPosition > 0) {
                    seekAndPlay(playPosition);
                } else {
                    playTrack(musicList.get(currentIndex));
                }
                updateControls();
            }
        });

        // 下一首
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicList.size() < 1) {
                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                    return;
                }
                playNext();
                updateControls();
            }
        });

        // 暂停
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pausing records the player position for the play button, and the visualizer is
                // disabled so no frames reach the LEDs.
                mediaPlayer.pause();
                playPosition = mediaPlayer.getCurrentPosition();
                if (visualizer != null) {
                    visualizer.setEnabled(false);
                }
                updateControls();
            }
        });

        // 上一首
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (musicList.size() < 1) {
                    Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.music_select), Toast.LENGTH_SHORT).show();
                    return;
                }
                playPrevious();
                updateControls();
            }
        });
    }

    /** 播放下一首 */
    void playNext() {
        // Wraps around: with 3 tracks, index 2 becomes 3 and then 0.
        currentIndex++;
        if (currentIndex >= musicList.size()) {
            currentIndex = 0;
        }
        playPosition = 0;
        playTrack(musicList.get(currentIndex));
    }

    /** 播放上一首 */
    void playPrevious() {
        // With index 0 and 3 tracks, the index first becomes 3 and is then decremented to 2, the
        // last track.
        currentIndex = currentIndex >= 1 ? currentIndex : musicList.size();
        currentIndex--;
        playPosition = 0;
        playTrack(musicList.get(currentIndex));
    }

    /** 跳转到指定位置并恢复播放 */
    void seekAndPlay(int position) {
        try {
            // Seek and start errors are swallowed, leaving the player in whatever state it
            // reached.
            mediaPlayer.seekTo(position);
            if (visualizer != null) {
                visualizer.setEnabled(true);
            }
            mediaPlayer.start();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Player, visualizer and timer are released before the sender stops. The sender is then
        // cleared so sendColor drops any late frames.
        stopPlayback();
        if (commSession != null) {
            commSession.stop();
            commSession = null;
        }
        super.onDestroy();
    }
}
