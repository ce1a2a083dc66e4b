/*
 * Moves 16-bit PCM audio into a speech-recognition engine and reports the engine's results back to
 * the JS layer. Audio arrives through a direct ByteBuffer that onRecordAudioFrame reads, and
 * through onPcmData. While recognition runs it is queued in a ByteQueue, which the engine drains
 * through onNuiNeedAudioData. Otherwise onRecordAudioFrame hex-encodes it and sends it to JS.
 * startSpeech runs engine setup and startDialog on the UI thread and waits for the status, while
 * stopSpeech only posts stopDialog there. newIns must run first, since it sets the activity,
 * shares the buffer with native code and registers the sink.
 */
package cn.ss911.android.audio;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import cn.belrelin.lib.HYAndroidUtils;
import cn.belrelin.lib.rtc.AgoraRTCHelper;
import cn.belrelin.lib.rtc.SpeechAudioSink;

import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.CommonUtils;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecognition implements INativeNuiCallback, SpeechAudioSink {

	private static final int ERROR_INVALID_ARGUMENT = -2;
	private static final int ERROR_NUI_ASSETS = -3;
	private static final int ERROR_NUI_EXCEPTION = -4;
	protected String TAG = "HYREC";
	/**
	 * Each newIns call replaces this single instance.
	 */
	private static AudioRecognition ins = null;
	/**
	 * Shared with native code through setAudioRecordByteBuffer, and onRecordAudioFrame reads it
	 * from index 0.
	 */
	private ByteBuffer buffer = ByteBuffer.allocateDirect(6400); // 6400 字节 = 3200 个 16 位采样，单声道 16kHz 约 0.2 秒
	private Activity activity = null;

	public static void newIns(Activity activity) {
		ins = new AudioRecognition();
		ins.activity = activity;
		Log.d(ins.TAG, "init");

		ins.setAudioRecordByteBuffer(ins, ins.buffer);
		AgoraRTCHelper.setSpeechAudioSink(ins);
	}

	// start aliyun asr.
	private ByteQueue byteQueue = new ByteQueue(64000);
	protected NativeNui nui_instance = null;
	// The appkey and token nui_instance was initialized with.
	private String nuiAppkey = null;
	private String nuiToken = null;
	/**
	 * Volatile because the UI thread sets it while audio callbacks read it on other threads.
	 */
	private volatile boolean  isStart = false;
	/**
	 * "-1" means no parameters have been sent to the current engine, so the next setNuiParameters
	 * call always sends them.
	 */
	private String lastSverviceType = "-1";

	// 音频回调，识别中写入队列，否则给JS层
	protected void onRecordAudioFrame(int length) {
		// Duplicating keeps the shared buffer's position untouched, and rewind starts the copy at
		// index 0; a length of 8000 is cut to the 6400 the buffer holds.
		ByteBuffer ref = buffer.duplicate();
		ref.rewind();
		int availableLen = Math.min(length, ref.remaining());
		if (availableLen <= 0) {
			return;
		}
		byte[] data = new byte[availableLen];
		ref.get(data);
		if (isStart) {
			byteQueue.add(data, availableLen);
		} else {
			HYAndroidUtils.sendToJs("pcmData", bytesToHex(data, availableLen));
		}
	}

	@Override
	public void onPcmData(byte[] pcmDatas) {
		// Null or empty frames, and any frame that arrives while recognition is stopped, are
		// dropped.
		if (isStart && pcmDatas != null && pcmDatas.length > 0) {
			byteQueue.add(pcmDatas, pcmDatas.length);
		}
	}

	@Override
	public int startSpeech(String appkey, String token, String serviceType) {
		// Only the token is validated here, and a blank one fails with -2 without touching the UI
		// thread.
		if (token == null || token.trim().isEmpty()) {
			Log.e(TAG, "startSpeech: token is empty");
			return ERROR_INVALID_ARGUMENT;
		}
		return runOnUiThreadAndWait(() -> startAliNui(appkey, token, serviceType));
	}

	@Override
	public int stopSpeech() {
		stopAliNui();
		return 0;
	}

	/**
	 * Returns -1 without an activity; on the main thread the operation runs directly, because
	 * blocking on a task posted to the thread's own looper would never finish; any exception
	 * becomes -4.
	 */
	private int runOnUiThreadAndWait(Callable<Integer> operation) {
		if (activity == null) {
			return -1;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				return operation.call();
			} catch (Exception e) {
				Log.e(TAG, "speech operation failed", e);
				return ERROR_NUI_EXCEPTION;
			}
		}

		FutureTask<Integer> task = new FutureTask<>(operation);
		activity.runOnUiThread(task);
		try {
			return task.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller after giving up the wait.
			Thread.currentThread().interrupt();
			Log.e(TAG, "speech operation interrupted", e);
			return ERROR_NUI_EXCEPTION;
		} catch (ExecutionException e) {
			Log.e(TAG, "speech operation failed", e.getCause());
			return ERROR_NUI_EXCEPTION;
		}
	}

	protected int startAliNui(String appkey, String token, String serviceType) {
		Log.d(TAG, "startAliNui appId=" + appkey);

		int initStatus;
		// Cleared first so that no audio is queued while the engine is being set up.
		isStart = false;
		initStatus = initNui(appkey, token);
		if (initStatus != 0 || nui_instance == null) {
			Log.e(TAG, "startAliNui: nui initialize failed, ret=" + initStatus);
			// A zero status with no engine is still reported as a failure (-4).
			return initStatus == 0 ? ERROR_NUI_EXCEPTION : initStatus;
		}
		setNuiParameters(serviceType);
		int ret = nui_instance.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams());
		byteQueue.reset(); // 阿里云启动不释放的话，音频队列需要重置。
		if (ret != 0) {
			Log.e(TAG, "startAliNui: startDialog failed, ret=" + ret);
			return ret;
		}
		// Only a successful startDialog lets audio flow into the queue.
		isStart = true;
		Log.i(TAG, "start done with " + ret);
		return 0;
	}

	/**
	 * Returns before stopDialog has run, so stopSpeech reports 0 whatever the engine returns.
	 */
	protected void stopAliNui() {
		Log.d(TAG, "stopAliNui ");
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isStart = false;
				if (nui_instance != null) {
					long ret = nui_instance.stopDialog();
					Log.i(TAG, "cancel dialog " + ret + " end");
				}
			}
		});
	}

	protected int initNui(String appkey, String token) {
		// The engine is reused while the appkey and token stay the same; new ones release it and
		// initialize a fresh engine with them.
		if (nui_instance != null) {
			// token is non-null here because startSpeech rejects null, but appkey may be null,
			// hence Objects.equals.
			if (token.equals(nuiToken) && Objects.equals(appkey, nuiAppkey)) {
				return 0;
			}
			nui_instance.release();
			nui_instance = null;
			// so setNuiParameters sends the parameters to the new engine
			lastSverviceType = "-1";
		}
		try {
			if (!CommonUtils.copyAssetsData(activity)) {
				Log.e(TAG, "copy assets failed");
				return ERROR_NUI_ASSETS;
			}
			Log.i(TAG, "copy assets data done");
			NativeNui nativeNui = new NativeNui();

			String asset_path = CommonUtils.getModelPath(activity);
			Log.i(TAG, "use workspace " + asset_path);
			// Each new engine gets its own timestamped debug directory under the external cache.
			String debug_path = activity.getExternalCacheDir().getAbsolutePath() + "/debug_" + System.currentTimeMillis();
			AudioAliUtils.createDir(debug_path);

			// This object is the engine's callback, so audio requests and events come back to the
			// methods below.
			int result = nativeNui.initialize(this, genInitParams(asset_path, debug_path, appkey, token),Constants.LogLevel.LOG_LEVEL_VERBOSE, false);
			Log.i(TAG, "result = " + result);
			if (result != 0) {
				return result;
			}
			// Recorded only after a successful initialize, so a failure leaves no engine and the
			// next start retries.
			nui_instance = nativeNui;
			nuiAppkey = appkey;
			nuiToken = token;
			return 0;
		} catch (Exception e) {
			nui_instance = null;
			Log.e(TAG, "initNui failed", e);
			return ERROR_NUI_EXCEPTION;
		}
	}

	protected void setNuiParameters(String serviceType) {
		// Parameters are sent only when the service type changes, and lastSverviceType must be set
		// before genParams, which reads it.
		if (!lastSverviceType.equals(serviceType)) {
			Log.d(TAG, "setNuiParameters:"+serviceType);
			lastSverviceType = serviceType;

			nui_instance.setParams(genParams());
		}
	}


	protected String genInitParams(String workspace, String debug_path, String appkey, String token) {
		// Stays empty if building the JSON fails.
		String str = "";
		String logStr = "";
		try {
			JSONObject object = new JSONObject();
			object.put("app_key", appkey);
			object.put("token", token);
			object.put("url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1");

			object.put("device_id", AudioAliUtils.getDeviceId());
			object.put("workspace", workspace);
			object.put("debug_path", debug_path);
			object.put("stop_wait_time_ms", "500");
			str = object.toString();
			// 日志中不输出 token
			object.put("token", "***");
			logStr = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "InsideUserContext:" + logStr);
		return str;
	}

	protected String genParams() {
		String  params = "";
		try {
			JSONObject object = new JSONObject();
			object.put("enable_intermediate_result", true);
			object.put("max_sentence_silence", 200);
			object.put("sample_rate", 16000);
			object.put("sr_format", "pcm");
			object.put("dns_timeout", 1000);

			object.put("recv_timeout", 1000);
			object.put("send_timeout_on_httpdns", 1000);
			object.put("send_timeout_on_localdns", 1000);
			object.put("speech_noise_threshold", 0.9);

			JSONObject parameters = new JSONObject();
			parameters.put("nls_config", object);
			// Parsed from lastSverviceType, so this depends on setNuiParameters having stored the
			// new type first.
			parameters.put("service_type", Integer.parseInt(lastSverviceType));

			params = parameters.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}


	private String genDialogParams() {
		String params = "";
		try {
			JSONObject dialog_param = new JSONObject();
			// An empty object, so the dialog starts with "{}".
			params = dialog_param.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "dialog params: " + params);
		return params;
	}

	/**
	 * Writes two lowercase hex digits per byte: 0x0A gives "0a", and -1 masked with 0xFF gives
	 * 255, which is "ff".
	 */
	private String bytesToHex(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < length; i++) {
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}

		return sb.toString();
	}

	@Override
	public int onNuiNeedAudioData(byte[] audioData, int len) {
		// Returns how many queued bytes were copied, which is 0 when the queue is empty; it never
		// waits for audio.
		return byteQueue.read(audioData, len);
	}

	@Override
	public void onNuiAudioStateChanged(Constants.AudioState state) {
	}

	@Override
	public void onNuiEventCallback(Constants.NuiEvent nuiEvent, final int resultCode, final int arg2, KwsResult kwsResult, AsrResult asrResult) {
		Log.i(TAG, "event=" + nuiEvent);

		if (nuiEvent == Constants.NuiEvent.EVENT_ASR_ERROR) {
			Log.e(TAG,"event=" + nuiEvent + " code:" + resultCode);
		}
		String asrResultStr = "";
		boolean finish = false;
		if (asrResult != null) {
			finish = asrResult.finish;
			asrResultStr = asrResult.asrResult;
		}

		// 格式：是否结束`事件序号`结果码`识别文本
		String revalue = String.format(Locale.CHINA,
				"%d`%d`%d`%s",
				finish ? 1 : 0,
				nuiEvent.ordinal(),
				resultCode,
				asrResultStr
		);
		Log.d(TAG, revalue);
		// With no result, finish is 0 and the text is empty; a final result "hello" with code 0
		// gives "1`<event ordinal>`0`hello".
		HYAndroidUtils.sendToJs("alinui", revalue);
	}

	@Override
	public void onNuiAudioRMSChanged(float val) {

	}

	@Override
	public void onNuiVprEventCallback(Constants.NuiVprEvent nuiEvent) {
	}
	
	/**
	 * Called once in newIns with the instance and its direct buffer.
	 */
	protected native void setAudioRecordByteBuffer(AudioRecognition app, ByteBuffer buffer);
}
