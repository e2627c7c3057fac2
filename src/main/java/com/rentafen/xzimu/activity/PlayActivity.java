/*
 * Plays one video through LibVLC and lays a subtitle line over it, picked from a list of timed
 * segments that can show source text, target text or both. onCreate binds the views, builds the
 * LibVLC player and media from the intent extras, attaches the listeners and opens a language
 * selector with a PlayStartCallback. onResume reattaches the video surface and starts two loops
 * that repeat every 200 ms, one for the seek bar and one for the subtitle text; onPause stops both
 * loops. PlayerEventListener sets shared fields such as mediaReady, rangeStart and rangeEnd from
 * player events. resetSubtitleBuffer cancels the running FFmpeg subtitle task and clears the
 * segments when playback leaves the buffered range. Most fields are public, and the helper
 * listener objects are each given this activity.
 */
package com.rentafen.xzimu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.tasks.ActionRunnable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.alibaba.sdk.android.oss.common.utils.StringUtils;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.rentafen.xzimu.R;
import com.hjq.toast.Toaster;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import app.ui.LanguageSelectorDialog;
import app.ui.SubtitleOptionsClickListener;
import app.ui.FontColorClickListener;
import app.ui.SubtitleStyler;
import app.ui.SubtitleToggleListener;

import app.ui.callbacks.ClickActionListener;
import app.ui.callbacks.LanguageChangeListener;
import app.ui.callbacks.PlayActionRunnable;
import app.ui.callbacks.PlayClickListener;
import app.ui.callbacks.PlayGestureListener;
import app.ui.callbacks.PlayPauseTouchListener;
import app.ui.callbacks.PlayScaleListener;
import app.ui.callbacks.PlayStartCallback;
import app.ui.callbacks.PlayTouchListener;
import app.ui.callbacks.ProgressVisibilityTask;
import app.ui.callbacks.SeekBarListener;
import app.ui.callbacks.SpeedMenuListener;
import app.ui.callbacks.SubtitleSettingsCallback;

import app.video.list.SwitchListener;

import app.audio.AudioExtractor;
import app.audio.LoginManager;
import app.audio.MediaUtils;
import app.audio.MemoryCache;

import app.model.AudioSegment;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * 播放双语字幕视频
 */
public class PlayActivity extends AppCompatActivity implements View.OnClickListener {
	public static final int INITIAL_INDEX = 0;
	public AudioManager audioManager;
	public AudioExtractor subtitleHelper;
	/**
	 * These Handlers are built when the activity object is created, so they use that thread's
	 * Looper, and the runnables posted to them run on that thread.
	 */
	public Handler subtitleHandler = new Handler();
	public Handler progressHandler = new Handler();
	public Handler extraHandler = new Handler();
	public Handler speedHandler = new Handler();

	public LibVLC libVlc;
	public MediaPlayer mediaPlayer;
	public SurfaceView videoSurface;

	/**
	 * Set in onCreate to the maximum of the music stream, as reported by AudioManager.
	 */
	public int maxVolume;
	public int savedVolume;
	public Timer timer;
	/**
	 * Holds the number of dots in the buffering text. subtitleRunnable moves it through 1, 2 and
	 * 3, then back to 1.
	 */
	public int dotCount = 0;
	public PowerManager.WakeLock wakeLock;

	public String sourceLanguage = "auto"; // 原始语言
	public String targetLanguage = "zh"; // 目标语言
	public boolean subtitleVisible = true; // 字幕是否显示
	public boolean showSource = false; // 是否显示原语言字幕
	public boolean showTarget = true; // 是否显示目标语言字幕
	public boolean speedBoosted = false; // 是否已经提速

	public Button membershipButton; // 会员
	public TextView languageButton; // 语言
	public ImageView subtitleButton; // 字幕
	public ImageView muteButton; // 静音
	public SeekBar seekBar; // 进度条
	public ImageView playPauseButton; // 播放/暂停
	public ImageView rewindButton; // 快退
	public ImageView forwardButton; // 快进
	public TextView videoTitle; // 视频标题
	public TextView currentTimeText; // 播放时间/播放时长
	public TextView totalDurationText; // 视频时长
	public TextView speedText; // 倍数播放
	public TextView subtitleText; // 字幕栏
	public Uri videoUri; // 视频uri
	public String audioPath; // 音频路径
	public boolean networkVideo = false; // 是否是网络地址
	public RelativeLayout topToolbar; // 顶部横幅
	public RelativeLayout controlToolbar; // 控制按钮
	public RelativeLayout bottomToolbar; // 底部横幅
	public LinearLayout brightnessLayout; // 亮度背景
	public LinearLayout volumeLayout; // 音量背景
	public LinearLayout fastForwardLayout; // 快进标志背景
	public ProgressBar brightnessBar; // 亮度进度条
	public ProgressBar volumeBar; // 音量进度条
	public ProgressBar bufferBar; // 缓冲进度条
	public ImageView brightnessIcon; // 亮度图标
	public ImageView volumeIcon; // 音量图标
	public ImageView closeButton; // 关闭窗口
	public ImageView fullscreenButton; // 全屏
	public boolean fullscreen = false; // 当前是否全屏
	public boolean seeking = false; // 是否快进中
	public SubtitleStyler subtitleSettings; // 设置弹窗
	public boolean bufferingNeeded = false; // 是否需要缓冲
	public boolean resumeAfterPause = false; // 是否需要恢复
	public boolean mediaReady = false; // 资源是否准备好
	public boolean inForeground = false; // 是否处于前台
	/**
	 * rangeStart and rangeEnd hold the playback span in milliseconds. resetSubtitleBuffer treats
	 * any position outside this span as not buffered. A reset and LengthChanged both collapse the
	 * span to the current position.
	 */
	public long rangeEnd = 0; // 字幕缓冲结束点
	public long rangeStart = 0; // 字幕缓冲开始点
	/**
	 * An empty string means no subtitle task is running. When it is set, resetSubtitleBuffer uses
	 * it as the key into the MemoryCache maps.
	 */
	public String subtitleTaskId = ""; // 字幕任务id
	public boolean subtitleGenerating = false; // 是否正在生成字幕
	/**
	 * A raw list of AudioSegment objects, cast back when read in findSubtitleAt. It is cleared on
	 * every reset.
	 */
	public ArrayList subtitles = new ArrayList();
	public float playbackSpeed = 1.0f;
	public boolean scaling = false; // 是否正在缩放
	public boolean touchHeld = false; // 是否长按
	public float savedBrightness; // 保存亮度
	public String localPath = ""; // 本地路径

	/**
	 * Doubles the playback rate once, and only while touchHeld is false and no boost is active.
	 * resetSpeed removes any pending copy from speedHandler and restores 1x.
	 */
	public Runnable speedUpRunnable = new Runnable() {
		@Override
		public void run() {
			if (!touchHeld && !speedBoosted) {
				speedBoosted = true;
				setPlaybackRate(2.0f);
				speedText.setText(String.format(Locale.getDefault(), "%.2fx", 2.0f));
				fastForwardLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Pushes the player time in milliseconds into the seek bar. LengthChanged sets the bar's max
	 * from the duration in the same unit. The update is skipped while the user drags or before the
	 * media is ready, so a drag is not overwritten.
	 */
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (!seeking && mediaReady) {
				seekBar.setProgress((int) getPosition());
				currentTimeText.setText(MediaUtils.formatTime(getPosition()));
			}
			// Reschedules itself every time, even when it skipped the update. Only onPause removes
			// it.
			progressHandler.postDelayed(this, 200);
		}
	};

	public Runnable subtitleRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the position once per tick and uses that same value for the segment lookup and
			// the free-limit check below.
			long position = getPosition();
			AudioSegment segment = findSubtitleAt(PlayActivity.this, position);
			if (segment != null) {
				// Exactly one of these four branches applies, one for each combination of the two
				// flags. INVISIBLE keeps the text view's
				// space in the layout.
				if (showSource && !showTarget) {
					subtitleText.setText(segment.sourceText);
					subtitleText.setVisibility(subtitleVisible ? View.VISIBLE : View.INVISIBLE);
				}
				if (!showSource && showTarget) {
					subtitleText.setText(segment.targetText);
					subtitleText.setVisibility(subtitleVisible ? View.VISIBLE : View.INVISIBLE);
				}
				if (!showSource && !showTarget) {
					subtitleText.setText("");
					subtitleText.setVisibility(View.INVISIBLE);
				}
				if (showSource && showTarget) {
					subtitleText.setText(segment.sourceText + "\n" + segment.targetText);
					subtitleText.setVisibility(subtitleVisible ? View.VISIBLE : View.INVISIBLE);
				}
			} else {
				subtitleText.setText("");
				subtitleText.setVisibility(View.INVISIBLE);
			}
			// While subtitles are pending and the media is ready, the buffering notice replaces
			// any segment text chosen above.
			if (bufferingNeeded && mediaReady) {
				// Playback within the first 300000 ms, which is 5 minutes, gets the animated
				// notice even when LoginManager reports an expired login.
				if (!LoginManager.getInstance().isExpired() || (LoginManager.getInstance().isExpired() && position <= 300000)) {
					subtitleText.setText(getString(R.string.buffering));
					// Each tick moves dotCount through 0→1, 1→2, 2→3, 3→1. At 200 ms per tick the
					// dots grow from one to three and start again.
					dotCount = (dotCount % 3) + 1;
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < dotCount; i++) {
						sb.append(".");
					}
					subtitleText.setText(getString(R.string.buffering) + sb.toString());
				}
				// After 5 minutes with an expired login, the none_member text replaces the
				// buffering text.
				if (LoginManager.getInstance().isExpired() && position > 300000) {
					subtitleText.setText(getString(R.string.none_member));
				}
				subtitleText.setVisibility(subtitleVisible ? View.VISIBLE : View.INVISIBLE);
			}
			subtitleHandler.postDelayed(this, 200);
		}
	};

	/**
	 * When the extractor reports an error, this shows it as a toast and clears both flags. With
	 * bufferingNeeded false, subtitleRunnable stops drawing the buffering notice.
	 */
	public SubtitleListener subtitleCallback = new SubtitleListener() {
		public void onError(String message) {
			Toaster.showShort(message);
			bufferingNeeded = false;
			subtitleGenerating = false;
		}
	};

	// 强制或播放位置超出已缓冲范围时，取消当前字幕任务并清空字幕
	public static void resetSubtitleBuffer(PlayActivity playActivity, boolean force) {
		long position = playActivity.getPosition();
		// Example: with rangeStart 10000 and rangeEnd 40000, position 45000 triggers a reset,
		// while position 20000 with force false changes nothing.
		if (force || position < playActivity.rangeStart || position > playActivity.rangeEnd) {
			playActivity.bufferingNeeded = true;
			if (!StringUtils.isNullOrEmpty(playActivity.subtitleTaskId)) {
				MemoryCache cache = MemoryCache.getInstance();
				String taskId = playActivity.subtitleTaskId;
				// Marks the task id in the shared cache.flags map before the cancel, so any other
				// code reading that map sees the task as ended.
				cache.flags.put(taskId, true);
				if (cache.timestamps.containsKey(taskId)) {
					// The timestamps map holds the FFmpeg session id for this task, and that id is
					// passed to the native cancel.
					FFmpegKitConfig.nativeFFmpegCancel(cache.timestamps.get(taskId));
					Log.e("XTAG", "cancel taskId: " + taskId);
				}
				cache.timestamps.remove(taskId);
				playActivity.subtitleTaskId = "";
			}
			playActivity.subtitleGenerating = false;
			// Collapses the range to the current position, so the next range check starts from
			// where playback now is.
			playActivity.rangeStart = playActivity.rangeEnd = playActivity.getPosition();
			playActivity.subtitles.clear();
		}
	}


	/**
	 * Scans the list from last to first and returns the first segment whose half-open span
	 * [startTime, endTime) holds the position. For segments [0,2000) and [2000,5000), position
	 * 2000 returns the second one. An empty list, or no match, returns null. Where spans overlap,
	 * the later segment in the list wins.
	 */
	public static AudioSegment findSubtitleAt(PlayActivity playActivity, long position) {
		int size = playActivity.subtitles.size();
		while (true) {
			size--;
			if (size < 0) {
				return null;
			}
			AudioSegment segment = (AudioSegment) playActivity.subtitles.get(size);
			if (position >= segment.startTime && position < segment.endTime) {
				return segment;
			}
		}
	}

	/**
	 * Abstract callback type for AudioExtractor. Each instance keeps a reference to the enclosing
	 * activity.
	 */
	public abstract class SubtitleListener implements AudioExtractor.ExtractCallback {
		public final PlayActivity activity = PlayActivity.this;

		public abstract void onError(String message);
	}

	/**
	 * Receives LibVLC player events. Playing and Buffering hand their work to the UI thread
	 * through runOnUiThread. EndReached and LengthChanged change fields and views directly inside
	 * onEvent.
	 */
	public final class PlayerEventListener implements MediaPlayer.EventListener {
		public final PlayActivity activity = PlayActivity.this;

		public PlayerEventListener() {
		}

		@Override
		public final void onEvent(MediaPlayer.Event event) {
			switch (event.type) {
				case MediaPlayer.Event.Playing:
					runOnUiThread(new ActionRunnable(7, this));
					return;
				case MediaPlayer.Event.EndReached:
					// At the end of the video the player is stopped and mediaReady is cleared, so
					// progressRunnable stops moving the bar. A forced reset also drops all
					// subtitle segments.
					playPauseButton.setImageResource(R.mipmap.icon_play);
					mediaReady = false;
					mediaPlayer.stop();
					resetSubtitleBuffer(PlayActivity.this, true);
					return;
				case MediaPlayer.Event.Buffering:
					float buffering = event.getBuffering();
					runOnUiThread(new ProgressVisibilityTask(this, buffering));
					return;
				// PositionChanged falls through to default on purpose and is ignored, because
				// progressRunnable polls the time instead.
				case MediaPlayer.Event.PositionChanged:
				default:
					return;
				// The first known length sizes the seek bar in milliseconds, marks the media ready
				// for both loops, and anchors the subtitle range at the current position.
				case MediaPlayer.Event.LengthChanged:
					seekBar.setMax((int) getDuration());
					totalDurationText.setText(new StringBuilder("/").append(MediaUtils.formatTime(getDuration())).toString());
					mediaReady = true;
					rangeEnd = getPosition();
					rangeStart = rangeEnd;
					return;
			}
		}
	}

	public final long getPosition() {
		return mediaPlayer.getTime();
	}

	/**
	 * A negative length from the player is reported as 0, so callers such as the seek bar max
	 * never get a negative value.
	 */
	public final long getDuration() {
		return mediaPlayer.getLength() >= 0 ? mediaPlayer.getLength() : 0;
	}

	public final void setPlaybackRate(float rate) {
		mediaPlayer.setRate(rate);
	}

	/**
	 * Always cancels a pending boost, even when no boost is active. The rate and label are
	 * restored only if a boost was applied.
	 */
	public final void resetSpeed() {
		speedHandler.removeCallbacks(speedUpRunnable);
		if (speedBoosted && speedBoosted) {
			speedBoosted = false;
			setPlaybackRate(1.0f);
			speedText.setText(getString(R.string.speed_text));
			fastForwardLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets the fullscreen flag from the real orientation rather than from the last click, so the
	 * icon stays correct after any rotation.
	 */
	public final void updateFullscreenIcon() {
		int resId;
		// Landscape is treated as fullscreen.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fullscreen = true;
			resId = R.mipmap.icon_fullscreen_exit;
		} else {
			fullscreen = false;
			resId = R.mipmap.icon_fullscreen;
		}
		fullscreenButton.setImageResource(resId);
	}

	// 点击事件
	@Override
	public void onClick(View view) {
		if (view == closeButton) {
			finish();
		} else {
			ImageView fullscreenButton = PlayActivity.this.fullscreenButton;
			boolean mute = false;
			// This placeholder is overwritten on the fullscreen path before it is used.
			int resId = 1;
			if (view == fullscreenButton) {
				// Requests the opposite orientation, then flips the icon and the flag at once
				// instead of waiting for the rotation.
				if (fullscreen) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					resId = R.mipmap.icon_fullscreen;
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					resId = R.mipmap.icon_fullscreen_exit;
				}
				fullscreenButton.setImageResource(resId);
				fullscreen = !fullscreen;
			} else if (view == speedText) {
				PopupMenu popup = new PopupMenu(this, speedText);
				popup.getMenuInflater().inflate(R.menu.speed_popup_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new SpeedMenuListener(this));
				popup.show();
			} else if (view == muteButton) {
				// Only the LibVLC player volume is toggled here, between 0 and 100. The system
				// stream volume held by audioManager is left as it is.
				if (mediaPlayer.getVolume() == 0) {
					mute = true;
				}
				if (mute) {
					muteButton.setImageResource(R.mipmap.icon_unmute);
					mediaPlayer.setVolume(100);
				} else {
					muteButton.setImageResource(R.mipmap.icon_mute);
					mediaPlayer.setVolume(0);
				}
			} else if (view == subtitleButton) {
				// Builds the subtitle settings dialog on the styler's context. The three switches
				// are set from styler.subtitleEnabled, styler.highlightEnabled and
				// styler.subtitleVisible, in that order. The numeric argument given to each
				// listener tells apart listeners of the same class.
				SubtitleStyler styler = subtitleSettings;
				SubtitleSettingsCallback callback = new SubtitleSettingsCallback(this);
				// 加载并显示设置弹窗
				View dialogView = LayoutInflater.from(styler.context).inflate(R.layout.dialog_subtitle_settings, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(styler.context);
				builder.setView(dialogView);
				AlertDialog dialog = builder.create();
				dialog.show();
				// 获取控件
				SwitchCompat switchToggle = dialogView.findViewById(R.id.subtitle_toggle_switch);
				SwitchCompat switchSourceLanguageToggle = dialogView.findViewById(R.id.subtitle_source_language_toggle);
				SwitchCompat switchTargetLanguageToggle = dialogView.findViewById(R.id.subtitle_target_language_toggle);

				switchToggle.setChecked(styler.subtitleEnabled);
				switchSourceLanguageToggle.setChecked(styler.highlightEnabled);
				switchTargetLanguageToggle.setChecked(styler.subtitleVisible);

				switchToggle.setOnCheckedChangeListener(new SubtitleToggleListener(styler, callback, 0));
				switchSourceLanguageToggle.setOnCheckedChangeListener(new SwitchListener(styler, 1, callback));
				switchTargetLanguageToggle.setOnCheckedChangeListener(new SubtitleToggleListener(styler, callback, 1));

				// 字体大小
				dialogView.findViewById(R.id.subtitle_size_layout).setOnClickListener(new SubtitleOptionsClickListener(styler, callback, dialog, 0));
				// 字体颜色
				dialogView.findViewById(R.id.subtitle_color_layout).setOnClickListener(new FontColorClickListener(styler, callback, dialog));
				// 字幕位置
				dialogView.findViewById(R.id.subtitle_position_layout).setOnClickListener(new SubtitleOptionsClickListener(styler, callback, dialog, 1));
			} else if (view == membershipButton) {
				startActivity(new Intent(this, BuyVipActivity.class));
			} else if (view == languageButton) {
				new LanguageSelectorDialog(this).show(new LanguageChangeListener(this));
			}
		}
	}

	// 重写onConfigurationChanged
	@Override
	public final void onConfigurationChanged(Configuration configuration) {
		// Runs when the activity handles a configuration change itself. It refreshes the
		// fullscreen icon and reapplies the stored subtitle position, which defaults to 20 when
		// nothing is saved.
		super.onConfigurationChanged(configuration);
		updateFullscreenIcon();
		// 更新字幕位置
		SubtitleStyler styler = subtitleSettings;
		if (styler != null) {
			styler.setPosition(styler.preferences.preferences.getInt("SP_subtitlePositionInt", 20));
		}
		// 重新初始化vlc
		try {
			if (mediaPlayer != null) {
				// Detaches the surface before reattaching it with the new screen size, so LibVLC
				// renders at the rotated width and height.
				if (mediaPlayer.getVLCVout().areViewsAttached()) {
					mediaPlayer.getVLCVout().detachViews();
				}
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int screenWidth = displayMetrics.widthPixels;
				int screenHeight = displayMetrics.heightPixels;
				mediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);
				mediaPlayer.getVLCVout().setVideoView(videoSurface);
				videoSurface.postDelayed(new PlayActionRunnable(this, 0), 200);
			}
		} catch (Exception e) {
			// Any failure while reattaching the video output ends the activity.
			finish();
		}
	}

	// 重写onCreate
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		// 初始化控件
		seekBar = findViewById(R.id.seekBar);
		closeButton = findViewById(R.id.closeWindow);
		fullscreenButton = findViewById(R.id.fullscreenButton);
		muteButton = findViewById(R.id.muteButton);
		subtitleButton = findViewById(R.id.subtitleButton);
		languageButton = findViewById(R.id.languageModify);
		membershipButton = findViewById(R.id.openMembership);
		playPauseButton = findViewById(R.id.playPauseButton);
		rewindButton = findViewById(R.id.rewindButton);
		forwardButton = findViewById(R.id.forwardButton);
		videoTitle = findViewById(R.id.videoTitle);
		currentTimeText = findViewById(R.id.currentDuration);
		totalDurationText = findViewById(R.id.totalDuration);
		speedText = findViewById(R.id.speedButton);
		subtitleText = findViewById(R.id.subtitleTextView);
		topToolbar = findViewById(R.id.topToolbar);
		controlToolbar = findViewById(R.id.controlToolbar);
		bottomToolbar = findViewById(R.id.bottomToolbar);
		brightnessLayout = findViewById(R.id.brightnessLayout);
		volumeLayout = findViewById(R.id.volumeLayout);
		fastForwardLayout = findViewById(R.id.fastForwardLayout);
		brightnessBar = findViewById(R.id.brightnessProgressBar);
		volumeBar = findViewById(R.id.volumeProgressBar);
		bufferBar = findViewById(R.id.bufferProgressBar);
		brightnessIcon = findViewById(R.id.brightnessIcon);
		volumeIcon = findViewById(R.id.volumeIcon);
		videoSurface = findViewById(R.id.surfaceView);
		// 控件着色
		closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		fullscreenButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		muteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		playPauseButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		forwardButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		rewindButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		brightnessIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		volumeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		// The AudioManager and the stream maximum are read once here for later volume handling.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		subtitleHelper = new AudioExtractor(this);
		timer = new Timer();
		// 初始化Vlc组件
		libVlc = new LibVLC(this);
		mediaPlayer = new MediaPlayer(libVlc);
		// 添加保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 创建PowerManager对象
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is taken with no timeout; onPause releases it and onResume takes it again.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyApp::MyWakelockTag");
		wakeLock.acquire(); // 获取锁
		// 沉浸导航栏
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
		// 隐藏开通会员入口
		membershipButton.setVisibility(!LoginManager.getInstance().isExpired() ? 4 : View.VISIBLE);
		// 获取Uri地址
		Intent intent = getIntent();
		String videoUriString = intent.getStringExtra("video_uri");
		String videoName = intent.getStringExtra("video_name");
		networkVideo = intent.getBooleanExtra("network_video", false);
		audioPath = intent.getStringExtra("audio_path");
		// The extras give the URI, title, network flag and audio path. The URI string goes to
		// Uri.parse with no null check.
		videoUri = Uri.parse(videoUriString);
		videoTitle.setText(videoName);

		// 初始化本地路径
		String realPath = null;
		// Tries to resolve a content URI to a file path through its _data column. Any failure,
		// such as a URI with no provider or a missing column, closes the cursor and falls back to
		// the URI's own path.
		Cursor cursor = null;
		try {
			String[] projection = {"_data"};
			cursor = new CursorLoader(this, videoUri, projection, null, null, null).loadInBackground();
			int columnIndex = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			String path = cursor.getString(columnIndex);
			cursor.close();
			realPath = path;
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		localPath = realPath == null ? videoUri.getPath() : realPath;
		// 设置媒体
		Media media = new Media(libVlc, videoUri);
		media.addOption(":http-user-agent=Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1");
		mediaPlayer.setMedia(media);
		// The listener must be set before playback starts, or the LengthChanged event that sets
		// mediaReady would be missed.
		mediaPlayer.setEventListener(new PlayerEventListener());
		// 首次加载选择目标语言
		new LanguageSelectorDialog(this).show(new PlayStartCallback(this));
		// 添加点击事件监听
		closeButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		membershipButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		subtitleButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		languageButton.setOnClickListener(this);
		speedText.setOnClickListener(this);
		// Rewind and forward get their own listener objects, and those objects are given this
		// activity.
		rewindButton.setOnClickListener(new PlayClickListener(0, this));
		forwardButton.setOnClickListener(new ClickActionListener(0, this));
		// 添加触屏监听
		GestureDetector gestureDetector = new GestureDetector(this, new PlayGestureListener(this));
		ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new PlayScaleListener(this));
		View overlayView = findViewById(R.id.overlayView);
		// All touches on the overlay go to PlayTouchListener, which holds both detectors. This
		// lets pinch scaling and taps or swipes work on the same view.
		overlayView.setOnTouchListener(new PlayTouchListener(this, scaleGestureDetector, gestureDetector));
		// 添加加速监听
		PlayPauseTouchListener playPauseTouchListener = new PlayPauseTouchListener(this);
		// The play/pause button also gets a touch listener here, alongside the click listener
		// registered above.
		playPauseButton.setOnTouchListener(playPauseTouchListener);
		// 添加拖动监听
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		// Sets the icon for the orientation the activity starts in.
		updateFullscreenIcon();
	}

	// 重写onDestroy
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// 释放WakeLock锁
		if (this.wakeLock != null && this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The player is stopped and its views detached before it is released, and LibVLC is
		// released last.
		mediaPlayer.stop();
		mediaPlayer.getVLCVout().detachViews();
		mediaPlayer.release();
		libVlc.release();
		timer.cancel();
	}

	// 重写onPause
	@Override
	public final void onPause() {
		super.onPause();
		// Remembers whether the video was playing, so onResume restarts playback only if the pause
		// came from here.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			resumeAfterPause = true;
		} else {
			resumeAfterPause = false;
		}
		// Stops both 200 ms loops while the activity is in the background. onResume posts them
		// again.
		progressHandler.removeCallbacks(progressRunnable);
		subtitleHandler.removeCallbacks(subtitleRunnable);
		inForeground = false;
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	// 重写onResume
	@Override
	public final void onResume() {
		super.onResume();
		// 重新初始化vlc
		try {
			if (mediaPlayer != null) {
				// Same reattach as in onConfigurationChanged, since the surface may have been
				// recreated while the activity was paused.
				if (mediaPlayer.getVLCVout().areViewsAttached()) {
					mediaPlayer.getVLCVout().detachViews();
				}
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int screenWidth = displayMetrics.widthPixels;
				int screenHeight = displayMetrics.heightPixels;
				mediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);
				mediaPlayer.getVLCVout().setVideoView(videoSurface);
				videoSurface.postDelayed(new ActionRunnable(6, this), 200);
			}
		} catch (Exception e) {
			// If reattaching fails, the activity finishes and returns before playback or the loops
			// restart.
			finish();
			return;
		}
		// 恢复视频播放
		if (resumeAfterPause) {
			// 恢复播放视频
			mediaPlayer.play();
			videoSurface.setVisibility(View.VISIBLE);
			resumeAfterPause = false;
		}
		// 是否开启旋转屏幕,例如横竖屏
		boolean autoRotate = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		if (!autoRotate) {
			// 获取当前设备方向
			int currentOrientation = getResources().getConfiguration().orientation;
			if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 强制横屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				// 强制竖屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			// 允许自由旋转
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// Both loops restart after 1 s. Each onPause removes them, so each resume adds a single
		// copy of each loop.
		progressHandler.postDelayed(progressRunnable, 1000);
		subtitleHandler.postDelayed(subtitleRunnable, 1000);
		inForeground = true;
		// Takes the wake lock again if onPause released it.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}
}
