/*
 * Static factories for the app's dialogs. Each factory goes through create to inflate its layout,
 * wires the buttons, and returns the dialog unshown for the caller to show. Results go back
 * through DialogListener.showDialog, whose argument depends on the dialog: a Camera, a
 * DeviceFilterLX or null, or a String. The camera and USB dialogs share the static iv and path
 * with the gallery flow. Each such dialog points iv at its own image view and resets path, the
 * Choose button starts the gallery, and Save reads path, so only the most recently built picture
 * dialog receives a chosen picture.
 */
package com.landano.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.landano.app.EvnotorApp;
import com.landano.app.R;
import com.landano.app.bean.DeviceFilterLX;
import com.landano.app.db.Camera;
import com.landano.app.util.Util;

import java.io.File;
import java.util.Arrays;

/**
 * The app's dialogs, each built on a layout of its own. iv and path hold the picture being chosen
 * for a camera; MainActivity hands the gallery's answer (request 109) to CameraFragment, which
 * sets them.
 */
public class CustomDialog extends Dialog {
	/**
	 * Static, so they belong to whichever camera or USB dialog was built last; building another
	 * dialog points them at the new one. path "" means no picture is chosen.
	 */
	public static ImageView iv;
	public static String path;
	private static final int CHOOSE_PICTURE = 109;

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	/**
	 * setContentView inflates the layout, so findViewById on the dialog works from here on.
	 */
	private static CustomDialog create(Context context, int layout) {
		CustomDialog dialog = new CustomDialog(context);
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * An instance method, so the listener dismisses the dialog it was attached to.
	 */
	private View.OnClickListener dismisser() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
	}

	public static CustomDialog createExitDialog(final Context context) {
		final CustomDialog dialog = create(context, R.layout.dialog_exit);
		// context must be an Activity, since Yes casts it to finish the screen.
		dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before finish so the dialog's window is not left attached to an
				// Activity that is going away.
				dialog.dismiss();
				((Activity) context).finish();
			}
		});
		dialog.findViewById(R.id.btnNo).setOnClickListener(dialog.dismisser());
		return dialog;
	}

	public static CustomDialog createAddCameraDialog(Context context, DialogListener listener) {
		return cameraDialog(context, R.layout.dialog_addcamera, null, listener);
	}

	public static CustomDialog editCameraDialog(Context context, int id, DialogListener listener) {
		Camera camera = null;
		try {
			// findFirst gives null when no row has this id, and a failed query leaves camera null
			// too. Either way the dialog opens empty, and Save adds a new row instead of updating.
			camera = EvnotorApp.dbManager.selector(Camera.class).where("id", "=", id).findFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cameraDialog(context, R.layout.dialog_editcamera, camera, listener);
	}

	/**
	 * The add and edit dialogs: camera is null to add a new one. Save stores the row and its url,
	 * ssid and password in the "cameras_list" preferences, then calls the listener.
	 */
	private static CustomDialog cameraDialog(final Context context, int layout, final Camera camera,
			final DialogListener listener) {
		final CustomDialog dialog = create(context, layout);
		// This dialog takes over the shared picture state: iv points at its image view and path is
		// reset, so a picture chosen for an earlier dialog does not carry over.
		iv = (ImageView) dialog.findViewById(R.id.iv);
		path = "";
		final EditText name = (EditText) dialog.findViewById(R.id.ip_camera_name);
		final EditText url = (EditText) dialog.findViewById(R.id.ip_camera_url);
		final EditText ssid = (EditText) dialog.findViewById(R.id.ip_camera_ssid);
		final EditText password = (EditText) dialog.findViewById(R.id.ip_camera_password);
		if (camera != null) {
			name.setText(camera.getName());
			url.setText(camera.getUrl());
			ssid.setText(camera.getSsid());
			password.setText(camera.getPassword());
			// path becomes the camera's picture only if the file still exists. Save then keeps it
			// when no new picture is chosen, and a missing file is cleared to "".
			showPicture(camera.path);
		}
		// The gallery's answer does not come back here. It reaches the Activity, and from there
		// the picture lands in iv and path.
		dialog.findViewById(R.id.choose).setOnClickListener(choosePicture(context));
		dialog.findViewById(R.id.add_cancel).setOnClickListener(dialog.dismisser());
		dialog.findViewById(R.id.add_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: empty name, empty url, then a renamed built-in camera. The
				// first that fails shows a toast, and nothing is saved.
				String n = name.getText().toString().trim();
				String u = url.getText().toString().trim();
				if (n.equals("")) {
					Toast.makeText(context, R.string.name_not_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if (u.equals("")) {
					Toast.makeText(context, R.string.url_not_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// The built-in camera (is_default 1) keeps its name. Changing the name to anything
				// else shows the toast, while edits that leave the name alone go through.
				if (camera != null && camera.getIs_default() == 1 && !n.equals(camera.getName())) {
					Toast.makeText(context, R.string.default_camera_name_can_not_modify, Toast.LENGTH_SHORT).show();
					return;
				}
				// In edit mode the row fetched earlier is changed in place, so update writes it
				// back under the same id.
				Camera item = camera == null ? new Camera() : camera;
				item.setName(n);
				item.setUrl(u);
				item.setSsid(ssid.getText().toString().trim());
				// The password is kept as typed, spaces included, while the other fields are
				// trimmed.
				item.setPassword(password.getText().toString());
				// path is read at Save time, so it holds whatever the gallery flow put there after
				// the dialog opened.
				item.setPath(path);
				try {
					// A failed save or update is only printed; the preferences below are still
					// written and the listener is still called.
					if (camera == null) {
						EvnotorApp.dbManager.save(item);
					} else {
						EvnotorApp.dbManager.update(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The preferences are keyed by the camera name: "<name>" holds the url, with
				// "<name>_ssid" and "<name>_password" beside it. commit writes them before the
				// listener runs.
				SharedPreferences.Editor editor = context.getSharedPreferences("cameras_list", Context.MODE_PRIVATE).edit();
				editor.putString(n, u);
				editor.putString(n + "_ssid", item.getSsid());
				editor.putString(n + "_password", item.getPassword());
				editor.commit();
				// Save does not dismiss the dialog; the listener gets the saved Camera and decides
				// what happens next.
				listener.showDialog(item);
			}
		});
		return dialog;
	}

	private static View.OnClickListener choosePicture(final Context context) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_PICK on the external images collection opens a picker of stored photos.
				// context must be an Activity for startActivityForResult.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				((Activity) context).startActivityForResult(intent, CHOOSE_PICTURE);
			}
		};
	}

	private static void showPicture(String file) {
		// Only an existing file is taken: path is set to it, and its thumbnail from Util's cache
		// is shown in iv. Otherwise both are left alone.
		if (file != null && new File(file).exists()) {
			path = file;
			iv.setImageBitmap(Util.getImgFromCache(file));
		}
	}

	public static CustomDialog createSharePhotoDialog(Context context, View.OnClickListener listener) {
		CustomDialog dialog = create(context, R.layout.dialog_opcamera);
		// Delete and edit share one listener, which tells them apart by the clicked view's id.
		dialog.findViewById(R.id.camera_delete).setOnClickListener(listener);
		dialog.findViewById(R.id.camera_edit).setOnClickListener(listener);
		return dialog;
	}

	/**
	 * The USB camera's settings. Online, the spinner lists the resolutions of that device's
	 * DeviceFilterLX row and Save stores the choice as its defaultR; offline it shows DResoultion.
	 * Save also stores the chosen picture as the USB camera's path.
	 */
	public static CustomDialog createResolutionDialog(final Context context, int vendorId, int productId,
			final DialogListener listener, final boolean online) {
		final CustomDialog dialog = create(context, R.layout.dialog_usbdialog);
		final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);
		iv = (ImageView) dialog.findViewById(R.id.iv);
		// The value path held before this call is offered as the current picture and kept if its
		// file exists; the reset in between clears it otherwise.
		String picture = path;
		path = "";
		showPicture(picture);
		DeviceFilterLX device = null;
		// Offline, the database is not queried at all, and row stays null.
		if (online) {
			try {
				// The device row must match both vendor and product id. No match or a failed query
				// leaves row null, and the dialog falls back to the offline list.
				device = EvnotorApp.dbManager.selector(DeviceFilterLX.class).where("mVendorId", "=", vendorId)
						.and("mProductId", "=", productId).findFirst();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final DeviceFilterLX row = device;
		if (row != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
					Arrays.asList(row.getmResolution().split(",")));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(row.getmDefaultR());
		} else {
			// The fixed list from resources. With no row, Save stores the choice made here
			// nowhere.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.DResoultion,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		dialog.findViewById(R.id.choose).setOnClickListener(choosePicture(context));
		dialog.findViewById(R.id.add_cancel).setOnClickListener(dialog.dismisser());
		dialog.findViewById(R.id.add_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (row != null) {
						row.setmDefaultR(spinner.getSelectedItemPosition());
						// Only the mDefaultR column is written back.
						EvnotorApp.dbManager.update(row, "mDefaultR");
					}
					// The USB camera is the Camera row with is_default 3. Its path is set even
					// when it is "", which clears its picture.
					Camera usb = EvnotorApp.dbManager.selector(Camera.class).where("is_default", "=", 3).findFirst();
					if (usb != null) {
						usb.setPath(path);
						EvnotorApp.dbManager.update(usb, "path");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called whether or not the writes succeeded. The listener gets the device row,
				// null when offline or unmatched, and the dialog stays open.
				listener.showDialog(row);
			}
		});
		return dialog;
	}

	public static CustomDialog createProgressDialog(Context context, String msg) {
		CustomDialog dialog = create(context, R.layout.dialog_progress);
		((TextView) dialog.findViewById(R.id.txtMsg)).setText(msg);
		return dialog;
	}

	public static CustomDialog showWarningDialog(Context context, String msg) {
		CustomDialog dialog = create(context, R.layout.dialog_one_btn_layout);
		((TextView) dialog.findViewById(R.id.content)).setText(msg);
		dialog.findViewById(R.id.btnYes).setOnClickListener(dialog.dismisser());
		return dialog;
	}

	public static CustomDialog createpressFileDialog(Context context, String name, View.OnClickListener listener) {
		CustomDialog dialog = create(context, R.layout.dialog_opfile);
		((TextView) dialog.findViewById(R.id.opfile_title)).setText(name);
		dialog.findViewById(R.id.file_delete).setOnClickListener(listener);
		// Share and delete go to the same listener, which must check the clicked view's id.
		dialog.findViewById(R.id.file_share).setOnClickListener(listener);
		return dialog;
	}

	public static CustomDialog createAddFeedbackDialog(Context context, final DialogListener listener) {
		CustomDialog dialog = create(context, R.layout.dialog_addfeedback);
		final EditText content = (EditText) dialog.findViewById(R.id.feedback_content);
		dialog.findViewById(R.id.feedback_btnYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text goes to the listener as typed, possibly empty, and Yes does not dismiss
				// the dialog.
				listener.showDialog(content.getText().toString());
			}
		});
		dialog.findViewById(R.id.feedback_btnNo).setOnClickListener(dialog.dismisser());
		return dialog;
	}

	/**
	 * Three parallel arrays: one index names the same language's radio button, stored key and
	 * display name, so they must keep the same order and length.
	 */
	private static final int[] LANGUAGE_BUTTONS = { R.id.l_chinese, R.id.l_taiwan, R.id.l_english, R.id.l_german };
	private static final String[] LANGUAGE_KEYS = { "zh_CN", "zh_TW", "en", "de" };
	/**
	 * These names must match the ones Util.setLanguage compares against; otherwise the chosen
	 * language is not applied.
	 */
	private static final String[] LANGUAGE_NAMES = { "简体中文", "繁體中文", "English", "Deutsch" };

	/**
	 * The button of key is checked. Yes hands "key,name" of the checked language to the listener,
	 * the name as Util.setLanguage knows it.
	 */
	public static CustomDialog createSetLanguageDialog(Context context, final DialogListener listener, String key) {
		final CustomDialog dialog = create(context, R.layout.dialog_language);
		final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.languageGroup);
		// A key not in the list, null included, gives -1 and leaves no button checked.
		int index = Arrays.asList(LANGUAGE_KEYS).indexOf(key);
		if (index >= 0) {
			group.check(LANGUAGE_BUTTONS[index]);
		}
		dialog.findViewById(R.id.l_btnYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes first, then the checked button is reported; the German button,
				// for example, gives "de,Deutsch". With nothing checked, the listener is not
				// called.
				dialog.dismiss();
				for (int i = 0; i < LANGUAGE_BUTTONS.length; i++) {
					if (group.getCheckedRadioButtonId() == LANGUAGE_BUTTONS[i]) {
						listener.showDialog(LANGUAGE_KEYS[i] + "," + LANGUAGE_NAMES[i]);
					}
				}
			}
		});
		dialog.findViewById(R.id.l_btnNo).setOnClickListener(dialog.dismisser());
		return dialog;
	}
}
