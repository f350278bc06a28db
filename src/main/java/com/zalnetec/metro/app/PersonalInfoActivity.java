/*
 * Lets the logged-in user view and edit their profile. onCreate fills the read-only labels from
 * MetroApplication.sLoginInfo, then calls TY_UserInfo, which loads sex, phone, signature and
 * avatar from the server into the form. Tapping the avatar row opens a bottom popup that starts
 * the camera or the gallery; both results pass through crop, and the cropped bitmap is kept as
 * avatarBase64. Submit calls TY_UserUpdate, which sends the form, plus the avatar only when one
 * was picked, and finishes on success. Both requests share one loading dialog field and the global
 * Volley queue.
 */
package com.zalnetec.metro.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.utils.DESUtil;
import com.zalnetec.metro.utils.DisplayUtil;
import com.zalnetec.metro.utils.ImageUtil;
import com.zalnetec.metro.widget.DialogCreator;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人信息
 */
public class PersonalInfoActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * The one loading dialog used by both requests; showProgressDialog replaces it and onDestroy
	 * closes it.
	 */
	private Dialog mLoadDialog = null;

	Spinner sex;
	EditText phone;
	EditText signature;
	ImageView image;
	View image_item;
	View submitButton;

	PopupWindow pickWindow;
	/**
	 * Target file for the camera shot, kept in a field because the camera branch of
	 * onActivityResult reads this file rather than the returned intent.
	 */
	File photoFile;

	/**
	 * Request codes that route each result in onActivityResult.
	 */
	static final int PICK_PHOTO_FROM_GALLERY = 1;
	static final int PICK_PHOTO_FROM_CAMERA = 2;
	static final int CROP_PHOTO = 3;

	/**
	 * Set only after a successful crop; while null, the update leaves ImageUrl out of the request.
	 */
	String avatarBase64 = null;
	/**
	 * Crop output width and height in pixels.
	 */
	private int target_avatar_size = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(getString(R.string.name_label)
				+ MetroApplication.sLoginInfo.FullName);
		TextView company = (TextView) findViewById(R.id.company);
		company.setText(getString(R.string.company_label)
				+ MetroApplication.sLoginInfo.CompanyName);
		TextView department = (TextView) findViewById(R.id.department);
		department.setText(getString(R.string.department_label)
				+ MetroApplication.sLoginInfo.DepartmentName);
		TextView postname = (TextView) findViewById(R.id.postname);
		postname.setText(getString(R.string.postname_label)
				+ MetroApplication.sLoginInfo.PostName);
		TextView mail = (TextView) findViewById(R.id.mail);
		mail.setText("邮箱：" + MetroApplication.sLoginInfo.Email);

		TextView tmiddleText = (TextView) this.findViewById(R.id.tmiddleText);
		tmiddleText.setText("个人信息修改");

		findViewById(R.id.tleftImage).setOnClickListener(this);

		sex = (Spinner) findViewById(R.id.sex);
		phone = (EditText) findViewById(R.id.phone);
		signature = (EditText) findViewById(R.id.signature);

		image = (ImageView) findViewById(R.id.image);
		image_item = findViewById(R.id.image_item);
		image_item.setOnClickListener(this);

		submitButton = findViewById(R.id.submit);
		submitButton.setOnClickListener(this);

		// Fetched only after the views are found, because the reply writes straight into them.
		TY_UserInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tleftImage:
			finish();
			break;
		case R.id.submit:
			TY_UserUpdate();
			break;
		case R.id.image_item:
			showPickPhotoPopup(image_item);
			break;
		default:
			break;
		}
	}

	private void TY_UserInfo() {
		showProgressDialog();
		JSONObject object = new JSONObject();
		try {
			object.put("action", "TY_UserInfo");
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getGeneralURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						try {
							String ret = result.getString("State");
							if (ret.equals("Sucess")) {
								
								//获取到当前个人信息
								Object messageObj = result.get("Message");
								
								// Message may be Java null, the text null or JSONObject.NULL, and
								// each case leaves the form at its defaults. Anything else is cast
								// to JSONObject; a value that is not an object throws into the
								// catch and shows the failure toast.
								if (messageObj == null || messageObj.equals("null") || JSONObject.NULL.equals(messageObj)) {
									return;
								}
								JSONObject resultObj = (JSONObject) messageObj;
								
								//设置界面的信息
								//SEX
								String mSex = resultObj.getString("Sex");
								// Only 男 selects item 0; any other value, including an empty one,
								// selects item 1. The avatar below uses the default image both as
								// placeholder and on a load error.
								if ("男".equals(mSex)) {
									sex.setSelection(0);
								} else {
									sex.setSelection(1);
								}
								//Phone
								phone.setText(resultObj.getString("PhoneNumber"));
								
								//Signture
								log("before decode ="+ resultObj.getString("Signature"));
								log("after decode =" + DESUtil.decryptDES(resultObj.getString("Signature"), "12345678"));
								// Signature is stored encoded and decoded here with the same fixed
								// key TY_UserUpdate uses to encode it.
								signature.setText(DESUtil.decryptDES(resultObj.getString("Signature"), "12345678"));
								
								//Photo
								Picasso.with(PersonalInfoActivity.this)
										.load(resultObj.getString("ImageUrl"))
										.placeholder(R.drawable.avatar)
										.error(R.drawable.avatar)
										.into(image);
								
								
							} else {
								String errorMsg = MetroJsonParser.parseErrorMsg(result);
								DialogCreator.showErrorMsgDialog(
										PersonalInfoActivity.this, errorMsg);
							}

						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(PersonalInfoActivity.this,
									"获取个人信息失败", Toast.LENGTH_SHORT).show();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
						Toast.makeText(PersonalInfoActivity.this, "服务器返回失败", Toast.LENGTH_SHORT).show();						
					}

				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}

	private void TY_UserUpdate() {
		showProgressDialog();
		JSONObject object = new JSONObject();
		try {
			object.put("action", "TY_UserUpdate");
			object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
			// With no selection, Sex is sent as an empty string rather than left out.
			if (sex.getSelectedItemId() == Spinner.INVALID_ROW_ID) {
				object.put("Sex", "");
			}else{
				object.put("Sex", sex.getSelectedItem().toString());
			}
			object.put("PhoneNumber", phone.getText());
			// A new avatar is sent only when one was cropped since the screen opened.
			if (avatarBase64 != null) {
				object.put("ImageUrl", avatarBase64);
			}
			// Encoding failures are printed and leave Signature out of the body, yet the request
			// is still sent.
			try {
				object.put("Signature", DESUtil.encryptDES(signature.getText().toString(), "12345678"));
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonRequet = new JsonObjectRequest(Method.POST,
				ServerAPICreator.getGeneralURL(), object,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						log("result=" + result);
						dismissProgressDialog();
						try {
							String ret = result.getString("State");
							if (ret.equals("Sucess")) {
								Toast.makeText(PersonalInfoActivity.this, "个人信息更新成功", Toast.LENGTH_SHORT).show();
								// The screen closes only on success; on an error the form stays
								// filled so it can be submitted again.
								finish();
							} else {
								String errorMsg = MetroJsonParser
										.parseErrorMsg(result);
								DialogCreator.showErrorMsgDialog(
										PersonalInfoActivity.this, errorMsg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(PersonalInfoActivity.this, "更新个人信息失败", Toast.LENGTH_SHORT).show();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						log("error=" + error);
						dismissProgressDialog();
						Toast.makeText(PersonalInfoActivity.this, "服务器返回失败", Toast.LENGTH_SHORT).show();						

					}

				});
		log("object=" + object);
		MetroApplication.mQueue.add(jsonRequet);
	}

	private void dismissProgressDialog() {
		log("dismissProgressDialog()");
		// Dismissal is skipped while the activity is finishing; onDestroy then closes a dialog
		// that is still showing.
		if (mLoadDialog != null && mLoadDialog.isShowing() && !isFinishing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}
	}

	private void showProgressDialog() {
		log("showProgressDialog()");
		// Any earlier dialog is closed before a new one replaces the field.
		if (mLoadDialog != null) {
			mLoadDialog.dismiss();
		}
		mLoadDialog = DialogCreator.createLoadingDialog(this, "加载中");
		// Not cancelable, so the form is blocked until the reply or error callback dismisses it.
		mLoadDialog.setCancelable(false);
		mLoadDialog.show();
	}

	/**
	 * Builds a new photo-source popup each time and shows it at the bottom of the window.
	 */
	public void showPickPhotoPopup(View parent) {
		log("showPopupWindow");
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		Resources res = getResources();
		View view = layoutInflater.inflate(R.layout.pick_photo_popup, null);
		int windowWidth = DisplayUtil.widthPixels;
		// Height fits four item rows plus 20 pixels; with a 48 px item that is 48*4+20 = 212 px.
		// Width spans the screen as recorded in DisplayUtil.widthPixels.
		int windowHeight = res.getDimensionPixelOffset(R.dimen.photo_popup_item_height) * 4
				+ 20;
		pickWindow = new PopupWindow(view, windowWidth, windowHeight);
		pickWindow.setFocusable(true);
		pickWindow.setOutsideTouchable(true);
		pickWindow.setBackgroundDrawable(res
				.getDrawable(R.drawable.select_photo_bg));
		// Dims the activity window to 0.2 alpha while the popup is up; the dismiss listener
		// restores 1.0 whichever row or outside tap closes it.
		updateWindowAlpha(true);
		pickWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				updateWindowAlpha(false);
			}
		});
		pickWindow.setAnimationStyle(R.style.PopupAnimation);
		View line2 = view.findViewById(R.id.line2);
		View line3 = view.findViewById(R.id.line3);
		View line4 = view.findViewById(R.id.line4);
		line2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// A timestamped name gives each capture its own file under TEMP_PATH, and
				// EXTRA_OUTPUT asks the camera to write the full image there.
				String fileName = System.currentTimeMillis() + ".jpg";
				photoFile = new File(MetroApplication.TEMP_PATH, fileName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(intent, PICK_PHOTO_FROM_CAMERA);
				pickWindow.dismiss();
			}
		});
		line3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO_FROM_GALLERY);
				pickWindow.dismiss();
			}
		});
		// The cancel row only closes the popup.
		line4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickWindow.dismiss();
			}
		});
		pickWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	private void updateWindowAlpha(boolean isDim) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (isDim) {
			lp.alpha = 0.2f;
		} else {
			lp.alpha = 1.0f;
		}
		getWindow().setAttributes(lp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult, result=" + resultCode);
		// Cancelled or failed results are ignored, leaving avatarBase64 unchanged.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = null;
			switch (requestCode) {
			case PICK_PHOTO_FROM_GALLERY:
				if (data != null) {
					uri = data.getData();
					crop(uri);
				}
				break;
			case PICK_PHOTO_FROM_CAMERA:
				// Crops the file the camera wrote to photoFile.
				crop(Uri.fromFile(photoFile));
				break;
			case CROP_PHOTO:
				if (data != null) {
					// Because crop asks for return-data, the bitmap itself comes back in the data
					// extra; it is encoded to Base64 for the next submit and shown at once.
					Bitmap bitmap = data.getParcelableExtra("data");
					avatarBase64 = ImageUtil.bitmapToBase64(bitmap);
					log("bitmap size=" + avatarBase64.length());
					image.setImageBitmap(bitmap);
				}
			default:
				break;
			}
		}
	}

	private void crop(Uri uri) {
		log("crop uri=" + uri);
		// Requests a 1:1 crop at target_avatar_size on each side, 200x200 here, in JPEG format.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", target_avatar_size);
		intent.putExtra("outputY", target_avatar_size);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		// If starting the crop throws, for example when no app handles this action, the exception
		// is only logged and the picked image is dropped.
		try {
			startActivityForResult(intent, CROP_PHOTO);
		} catch (Exception e) {
			log("exception=" + e);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a dialog still showing, which dismissProgressDialog skips while the activity is
		// finishing.
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
			mLoadDialog = null;
		}

		super.onDestroy();
	}

	/**
	 * Logs only when MetroApplication.IS_DEBUG is set, under the fixed LoginActivity tag.
	 */
	void log(String msg) {
		if (MetroApplication.IS_DEBUG) {
			Log.e("LoginActivity", msg);
		}
	}

}
