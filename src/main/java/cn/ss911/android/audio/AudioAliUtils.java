package cn.ss911.android.audio;

import java.io.File;

import cn.belrelin.lib.OpenIdUtils;

/**
 * 阿里云语音识别用到的工具：建目录、设备 id。
 */
public class AudioAliUtils {

	public static void createDir(String path) {
		// Result ignored, so an existing directory and a failure are both silent.
		new File(path).mkdirs();
	}

	// 设备 id 与项目其它地方一致（OpenIdUtils）
	public static String getDeviceId() {
		return OpenIdUtils.getOpenId();
	}
}
