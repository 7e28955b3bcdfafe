/*
 * Shows a dialog with one of two payment images, loaded from the assets "w" and "z", plus a button
 * to switch between them and one to save the shown image to the gallery. start runs LoadImageTask,
 * which decodes both bitmaps in the background into the shared fields wei and zhi; showView then
 * builds the dialog on the UI thread. The button's tag records which image is displayed: "z" means
 * wei is shown, "w" means zhi.
 */
package com.cc.dsmm.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cc.dsmm.R;
import com.cc.dsmm.data.CMessage;
import com.cc.dsmm.data.DsSetting;
import com.cc.dsmm.utils.FileEncryptUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PayView {
	private Bitmap wei;

	private Bitmap zhi;

	private static PayView payView = null;

	private RelativeLayout view;

	private Button pay_button;

	private ImageView pay_image;

	public static PayView getInstance() {
		if (payView == null) {
			payView = new PayView();
		}
		return payView;
	}

	public void start() {
		new LoadImageTask().execute();
	}

	private class LoadImageTask extends AsyncTask<String, String, Bitmap> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DsSetting.activity);
			dialog.setMessage("加载中...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Bitmap doInBackground(String[] params) {
			try {
				// readAssetsFile catches its own errors and returns null, so either bitmap may be
				// null while the dialog still opens.
				wei = readAssetsFile("w", "weixin");
				zhi = readAssetsFile("z", "zhifubao");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			showView();
		}

	}

	private void showView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DsSetting.activity);
		view = (RelativeLayout) DsSetting.activity.getLayoutInflater().inflate(R.layout.pay, null);
		pay_button = (Button) view.findViewById(R.id.pay_button);
		pay_image = (ImageView) view.findViewById(R.id.pay_image);
		pay_button.setText("支付宝");
		pay_button.setTag("z");
		pay_image.setImageBitmap(wei);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setNegativeButton("保存至相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Saves whichever bitmap is on screen, chosen by the tag. Any exception from
					// insertImage is caught and its message is shown in a dialog.
					if (pay_button.getTag().equals("z")) {
						MediaStore.Images.Media.insertImage(DsSetting.activity.getContentResolver(), wei, "模组助手_微信图片_保存.jpg", "");
					} else {
						MediaStore.Images.Media.insertImage(DsSetting.activity.getContentResolver(), zhi, "模组助手_支付宝图片_保存.jpg", "");
					}

					CMessage.ToaInUiThreadShort("已保存至相册!");
				} catch (Exception e) {
					CMessage.DiaInUiThreadNoButton("保存失败!", e.getMessage());
				}
			}
		});
		builder.setNeutralButton("取消", null);
		builder.show();
		pay_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tag, text and image are always changed together to stay in step; a tag other
				// than "z" or "w" leaves all three as they are.
				if (pay_button.getTag().equals("z")) {
					pay_button.setText("微信");
					pay_button.setTag("w");
					pay_image.setImageBitmap(zhi);
				} else if (pay_button.getTag().equals("w")) {
					pay_button.setText("支付宝");
					pay_button.setTag("z");
					pay_image.setImageBitmap(wei);
				}
			}
		});
	}

	public Bitmap readAssetsFile(String path, String key) {
		try {
			// The whole asset is buffered in memory so its byte count is known. That stream, its
			// length and the length of key (not the key text) go to decryptToByte, and the
			// returned stream is decoded as a bitmap. On any exception a dialog shows the message
			// and null is returned.
			InputStream is = DsSetting.activity.getResources().getAssets().open(path);
			ByteArrayOutputStream bt = new ByteArrayOutputStream();
			int len;
			byte[] data = new byte[1024];
			// read returns -1 at end of stream; a return of 0 writes nothing and the loop
			// continues.
			while ((len = is.read(data)) > -1) {
				bt.write(data, 0, len);
			}
			bt.flush();
			bt.close();
			len = bt.size();
			InputStream in = new ByteArrayInputStream(bt.toByteArray());
			in = FileEncryptUtils.decryptToByte(in, len, key.length());
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			CMessage.DiaInUiThreadNoButton("解析资源失败!", e.getMessage());
		}
		return null;
	}

}
