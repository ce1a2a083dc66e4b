/*
 * Gives the app a stable device identifier and handles the runtime permissions it depends on.
 * getOpenId tries the phone's device ID first, which needs READ_PHONE_STATE, then an ID saved in a
 * hidden file at the external storage root, and otherwise creates a random one, hashes it with MD5
 * and saves it for later runs. The permission helpers report a small state code: 1 granted, 2 not
 * granted with no rationale to show, 3 rationale should be shown. Every method reaches the
 * activity through the static Cocos2dxActivity context, so it must exist before any call.
 */
package cn.belrelin.lib;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class OpenIdUtils
{
	/**
	 * Leading dot hides the file in listings; readDeviceID and saveDeviceID share this name under
	 * the external storage root.
	 */
	private static final String OPENID_FILE = ".ss911DeviceId";
	private static final int REQUEST_PHONE_STATE = 2010;
	private static final int WRITE_EXTERNAL_STORAGE = 2020;
	private static final int READ_EXTERNAL_STORAGE = 2021;

	public static int requestPermission(String permission, int requestCode)
	{
		// Returns 1 when granted, 3 when a rationale should be shown (no request is made), or 2
		// after issuing the request.
		try
		{
			int state;
			Cocos2dxActivity context = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			String[] permissions = new String[] { permission };
			if (HYHelper.checkPermission(context, permissions))
			{
				state = 1;
			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission))
			{
				// 需要向用户说明申请权限的原因
				state = 3;
			}
			else
			{
				// 未申请过或已被永久拒绝，发起申请
				HYHelper.requestPermissions(context, permissions, requestCode);
				state = 2;
			}

			return state;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// On any exception the caller gets 1, the same code as granted.
		return 1;
	}

	public static int isNeedRequest(String permission)
	{
		// Stays 1 below API 23, where permissions are granted at install time.
		int state = 1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Cocos2dxActivity context = (Cocos2dxActivity)Cocos2dxActivity.getContext();

			if (!HYHelper.checkPermission(context, new String[] { permission }))
			{
				// 已经拒绝过一次权限申请或第一次申请
				state = !ActivityCompat.shouldShowRequestPermissionRationale(context, permission) ? 2 : 3;
			}
		}

		return state;
	}

	public static void requestQuickPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Cocos2dxActivity context = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			List<String> permissionList = new ArrayList<>();

			// Only permissions reporting 2 are batched; those reporting 3 are left out, so no
			// rationale case triggers a dialog here.
			if (isNeedRequest(Manifest.permission.READ_PHONE_STATE) == 2)
			{
				// 没有申请过 android.permission.READ_PHONE_STATE
				permissionList.add(Manifest.permission.READ_PHONE_STATE);
			}

			if (isNeedRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 2)
			{
				// 没有申请过 android.permission.WRITE_EXTERNAL_STORAGE
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (isNeedRequest(Manifest.permission.READ_EXTERNAL_STORAGE) == 2)
			{
				// 没有申请过 android.permission.READ_EXTERNAL_STORAGE
				permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (!permissionList.isEmpty())
			{
				// onRequestPermissionsResult reacts only to REQUEST_PHONE_STATE, so results for
				// this code get no handling in this class.
				int requestCode = 1092;
				// 可以一次性全部弹窗处理
				ActivityCompat.requestPermissions(context, permissionList.toArray(new String[permissionList.size()]), requestCode);
			}
		}
	}

	public static void requestQuickPermissionInUI()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			Cocos2dxActivity activity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			// Posts the batch request to the activity's UI thread, so it can be triggered from any
			// thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					requestQuickPermission();
				}
			});
		}
	}

	//获取电话权限
	public static int requestReadPhonePermission()
	{
		return requestPermission(Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE);
	}

	public static String getDeviceId()
	{
		String deviceId = "";
		try
		{
			Cocos2dxActivity context = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			if (HYHelper.checkPermission(context, new String[] { Manifest.permission.READ_PHONE_STATE }))
			{
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Cocos2dxActivity.TELEPHONY_SERVICE);
				// Only read when the permission check passes; a null result is turned into "" at
				// return.
				deviceId = tm.getDeviceId();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return deviceId != null ? deviceId : "";
	}

	public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if (requestCode == REQUEST_PHONE_STATE)
		{
			Cocos2dxActivity context = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			HYHelper.isPermissionsGranted(permissions, grantResults);
		}
	}

	public static String getOpenId()
	{
		// Returns "" when permission is missing or the lookup fails, which sends control to the
		// file and random fallbacks.
		String deviceId = getDeviceId();
		try
		{
			if (!"".equals(deviceId))
			{
				return deviceId;
			}

			deviceId = readDeviceID();
			// An empty or unreadable file also yields "", so a new ID is generated and overwrites
			// it.
			if (!"".equals(deviceId))
			{
				return deviceId;
			}

			deviceId = UUID.randomUUID()
			               .toString().replace("-", "");
			// A UUID without dashes is 32 hex chars; hashing gives another 32 uppercase hex chars
			// from the 16-byte digest.
			deviceId = getMD5(deviceId);
			saveDeviceID(deviceId);
			return deviceId;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached only on exception, returning whatever deviceId held at that point.
		return deviceId;
	}

	public static String getMD5(String data)
	{
		String result = "";
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset; on failure the result stays "".
			result = bytesToHex(md5.digest(data.getBytes()), true);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	private static String bytesToHex(byte[] bytes, boolean toUpperCase)
	{
		StringBuffer md5str = new StringBuffer();
		int digital;
		for (int i = 0; i < bytes.length; i++)
		{
			// Bytes are signed, so -1 becomes 255 and prints "ff"; 10 is padded to "0a" to keep
			// two chars per byte.
			digital = bytes[i];
			if (digital < 0)
			{
				digital += 256;
			}
			if (digital < 16)
			{
				md5str.append("0");
			}
			md5str.append(Integer.toHexString(digital));
		}
		if (toUpperCase)
		{
			return md5str.toString().toUpperCase();
		}
		else
		{
			return md5str.toString()
			             .toLowerCase();
		}
	}

	private static void saveDeviceID(String deviceId)
	{
		try
		{
			// Does nothing when storage is not mounted, so the ID then lasts only for this call.
			boolean sdCardExist = Environment.getExternalStorageState()
			                                 .equals(android.os.Environment.MEDIA_MOUNTED);

			//检测sd卡是否存在
			if (sdCardExist)
			{
				File file = new File(Environment.getExternalStorageDirectory(), OPENID_FILE);
				// Opening without append mode replaces any earlier content of the file.
				FileOutputStream fileOutputStream = new FileOutputStream(file);//得到文件输出流
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
				try
				{
					outputStreamWriter.write(deviceId);//向文件中写入内容
				}
				finally
				{
					outputStreamWriter.close();//关闭文件流
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String readDeviceID()
	{
		try
		{
			boolean sdCardExist = Environment.getExternalStorageState()
			                                 .equals(android.os.Environment.MEDIA_MOUNTED);

			//检测sd卡是否存在
			if (sdCardExist)
			{
				File file = new File(Environment.getExternalStorageDirectory(), OPENID_FILE);
				if (file.exists())
				{
					StringBuffer deviceIdBuffer = new StringBuffer();

					FileInputStream fileInputStream = new FileInputStream(file);//得到文件输入流
					InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
					BufferedReader reader = new BufferedReader(inputStreamReader);
					int i = -1;

					try
					{
						// Reads the whole file char by char, keeping any trailing whitespace as
						// part of the ID.
						while ((i = reader.read()) > -1)
						{
							deviceIdBuffer.append((char)i);
						}
					}
					finally
					{
						reader.close();//关闭文件流
					}

					return deviceIdBuffer.toString();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Also returned when storage is not mounted, the file is missing, or reading throws.
		return "";
	}
}
