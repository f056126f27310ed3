package com.SybeNex.downjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import com.SybeNex.ui.Engine;
import com.SybeNex.ui.GameScene;
import com.SybeNex.ui.RegisterScreen;
import com.SybeNex.ui.SimpleDialog;
import com.SybeNex.ui.TextField;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The start: reads the settings (assets/settings.properties; an extra of the starting Intent with
 * the same name overrides a value) and hands them to Engine.startGame, which makes and starts the
 * program's parts. The members below are the Activity-level services the program calls.
 */
public class MainActivity extends Activity {
	public static MainActivity instance;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		instance = this;
		Properties settings = new Properties();
		try {
			InputStream in = getAssets().open("settings.properties");
			settings.load(in);
			in.close();
		} catch (Exception e) {
			throw new IllegalStateException("settings.properties", e);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				settings.setProperty(key, String.valueOf(extras.get(key)));
			}
		}
		Engine.startGame(this, settings);
	}

	/** A system input dialog for a game text field; its text goes back into the field. */
	public void showInputBox(final TextField field, final String text, final int inputType) {
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText edit = new EditText(MainActivity.this);
				edit.setText(text);
				edit.setInputType(inputType == 2 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
				new AlertDialog.Builder(MainActivity.this).setView(edit)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								field.inputDone(edit.getText().toString());
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								field.setEditing(false);
							}
						}).show();
			}
		});
	}

	/** 0: back to the login stage after logout; 39: the settings page's account switch, the same. */
	public void selectItem(short id) {
		if (id == 0 || id == 39) {
			GameScene.backToLogin();
		}
	}

	public void setKeepScreenOn(final boolean on) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (on) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	/** Whether the files folder has room for a download of this many bytes. */
	public boolean checkDownloadSpace(long bytes) {
		return new StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes() > bytes;
	}

	public boolean checkStorageSpace(int bytes) {
		return checkDownloadSpace(bytes);
	}

	/** Hands a downloaded client package to the system installer. */
	public void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Asks for a verification code to the phone number: the register form's own request (its
	 * button 20, with the code it makes up) while the form is open, else the login server's.
	 */
	public void postVerifyCodeRequest(String phone) {
		if (RegisterScreen.instance != null) {
			RegisterScreen.instance.getStatValue(null, (short) 20);
			return;
		}
		GameScene.messageRelay.requestVerifyCode(phone, "", "", null);
	}

	public void stopSmsAsync() {
	}

	/** The channel's payment service (billing, not part of this program): the host hands it in. */
	public interface Payment {
		/** Asks for a payment of amount yuan; the answer is the text to show. */
		String pay(int amount);
	}

	public static Payment payment;

	/** The cash payment of the recharge screen: the channel's payment service answers it, shown as a refused request is. */
	public static void noOpResume(int amount) {
		SimpleDialog.updateSlot("充值", payment.pay(amount), (byte) 1);
	}

	/** Opens what a script names: a web address in the browser. */
	public static void runCommand(String command) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.startActivity(intent);
	}

	public static void exitGame() {
		Engine.stopGame();
		instance.finish();
	}
}
