/*
 * Lets the user place draggable watermark images over a photo and export the result as a JPEG.
 * onCreate loads the file named by the "url" extra through doWithBitmap, which reads the EXIF
 * orientation, decodes a down-sampled copy, then rotates and scales it into the image view. When
 * the area layout reports its measured size, onMeasured shrinks the area and the watermark layer
 * to the photo's aspect ratio and records mImgWidth/mImgHeight. onTouch uses those sizes to keep
 * dragged watermarks inside the photo. Confirm saves a snapshot of the area to a new file and
 * returns both paths to the caller.
 */
package com.alneren.android.lianyi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.lianyi.view.MyRelativeLayout;
import com.alneren.android.util.ScreenUtil;
import com.alneren.android.util.StringUtil;
import com.alneren.android.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.tsz.afinal.annotation.view.ViewInject;

public class DynamicWatermarkActivity extends BaseActivity implements View.OnTouchListener, MyRelativeLayout.OnMeasuredListener, RadioGroup.OnCheckedChangeListener{

	@ViewInject(id=R.id.original_bitmap_iv)
	ImageView mOriginalBitmapIv;
	@ViewInject(id=R.id.watermark_area_layout)
	MyRelativeLayout mWatermarkAreaLayout;
	@ViewInject(id=R.id.watermark_layout)
	FrameLayout mWatermarkLayout;
	@ViewInject(click="onClick", id=R.id.back_iv)
	ImageView backIv;
	//水印样式
	@ViewInject(click="onClick", id=R.id.watermark_style_1_rb)
	ImageView noneIv;
	@ViewInject(click="onClick", id=R.id.watermark_style_2_rb)
	ImageView smallIv;
	@ViewInject(click="onClick", id=R.id.watermark_style_3_rb)
	ImageView middleIv;
	@ViewInject(click="onClick", id=R.id.watermark_style_4_rb)
	ImageView largeIv;
	//确定
	@ViewInject(click="onClick", id=R.id.confirm_iv)
	ImageView confirmIv;
	
	/**
	 * Decoded, rotated and screen-fitted copy of the source that is shown in mOriginalBitmapIv.
	 */
	private Bitmap bitmap;
	/**
	 * Path from the "url" extra, handed back unchanged as originalImgUrl on confirm.
	 */
	private String mOriginalImgUrl = null;
	/**
	 * Size in pixels of the displayed photo area, set by onMeasured and used as the upper bound
	 * when dragging.
	 */
	private int mImgWidth;
	private int mImgHeight;
	/**
	 * Source size from a bounds-only decode, with width and height swapped for a 90 or 270
	 * orientation.
	 */
	private int mBitmapWidth;
	private int mBitmapHeight;
	/**
	 * Holds 0, 90, 180 or 270 from EXIF, or -1 when the orientation is undefined; any other EXIF
	 * value leaves it at 0.
	 */
	private int mBitmapDegree;
	/**
	 * Left and top of the watermark view when the current drag started.
	 */
	private int mViewX, mViewY;
	/**
	 * Raw screen pointer coordinates at ACTION_DOWN (x1, y1) and at the latest ACTION_MOVE (x2,
	 * y2).
	 */
	private int x1, y1, x2, y2;
	/**
	 * Last clamped position applied during a move, read back at ACTION_UP.
	 */
	private int viewX, viewY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_water_mark_layout);
		
		// Confirm reads its snapshot through getDrawingCache, so the cache must be enabled first.
		mWatermarkAreaLayout.setDrawingCacheEnabled(true);
		
		// Runs before the first layout, so mBitmapWidth/mBitmapHeight are set before onMeasured
		// divides by them. If they stayed zero, both scales would be zero and the area would be
		// sized to width 0.
		doWithBitmap();
		mWatermarkAreaLayout.setOnMeasuredListener(this);
		// The layer itself has no watermark tag, so onTouch returns false for it and only the
		// added watermark views get dragged.
		mWatermarkLayout.setOnTouchListener(this);
	}
	
	/**
	 * Bound to the injected views through the ViewInject click attribute, not through a listener
	 * interface.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.confirm_iv:
			String path = Globals.getPicturesPath(context);
			File file = new File(path);
			if(!file.exists()) {
				file.mkdirs();
			}
			// The millisecond timestamp gives each export its own name in the pictures directory.
			String imgPath = path + "/" + System.currentTimeMillis() + ".jpg";
			FileOutputStream fos = null;
			try {
				//将水印图片与原图片叠加后的image保存到一个新的文件
				fos = new FileOutputStream(imgPath);
				// Drops any earlier snapshot so that getDrawingCache rebuilds it from the current
				// layout, including watermarks moved since then.
				mWatermarkAreaLayout.destroyDrawingCache();
				Bitmap exportBitmap = mWatermarkAreaLayout.getDrawingCache();
				// Written as JPEG at quality 50. The result intent carries both the untouched
				// source path and the new composite path.
				exportBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				Intent intent = new Intent();
				intent.putExtra("originalImgUrl", mOriginalImgUrl);
				intent.putExtra("watermarkImgUrl", imgPath);
				setResult(RESULT_OK, intent);
				finish();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally {
				if(fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		// Removes every watermark added so far. Styles 2 to 4 each add one more view on top of any
		// that already exist.
		case R.id.watermark_style_1_rb:
			mWatermarkLayout.removeAllViews();
			break;
		case R.id.watermark_style_2_rb:
			addWatermarkingImage(0);
			break;
		case R.id.watermark_style_3_rb:
			addWatermarkingImage(1);
			break;
		case R.id.watermark_style_4_rb:
			addWatermarkingImage(2);
			break;
		}
	}
	
	/**
	 * Stops with a toast and finish when no path is given, or when the upright image is smaller
	 * than the minimum watermark dimensions, so a watermark always fits on the photo.
	 */
	private void doWithBitmap() {
		mOriginalImgUrl = getIntent().getStringExtra("url");
		LogUtil.e(TAG, "doWithBitmap()--> mOriginalImgUrl=" + mOriginalImgUrl);
		if(StringUtil.isEmpty(mOriginalImgUrl)) {
			ToastUtil.show(context, R.string.cannot_get_image_soure);
			finish();
		}else {
			//check picure's degree
			readPictureDegree(mOriginalImgUrl);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth/outHeight without allocating pixels. The same
			// options object is reused later for the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mOriginalImgUrl, opts);
			
			//get picure's width and height based on degree
			if(mBitmapDegree == 90 || mBitmapDegree == 270) {
				mBitmapHeight = opts.outWidth;
				mBitmapWidth = opts.outHeight;
			}else {
				mBitmapHeight = opts.outHeight;
				mBitmapWidth = opts.outWidth;
			}
			
			LogUtil.e(TAG, "doWithBitmap()--> BitmapDegree=" + mBitmapDegree + "; mBitmapWidth=" + mBitmapWidth + "; mBitmapHeight=" + mBitmapHeight);
			
			int waterMarkImgWidth = getResources().getDimensionPixelSize(R.dimen.watermark_least_width);
			int waterMarkingImgHeight = getResources().getDimensionPixelSize(R.dimen.watermark_least_height);
			if(mBitmapWidth < waterMarkImgWidth || mBitmapHeight < waterMarkingImgHeight) {
				//can't be watermark in the image, otherwise it will distort
				ToastUtil.show(context, R.string.imgIsTooSmall);
				finish();
			}else {
				//for avoid OOM
				opts.inSampleSize = getInSampleSize(mBitmapWidth, mBitmapHeight);
				LogUtil.e(TAG, "doWithBitmap()--> options.inSampleSize=" + opts.inSampleSize);
				
				opts.inJustDecodeBounds = false;
				try {
					FileInputStream fis = new FileInputStream(mOriginalImgUrl);
					bitmap = BitmapFactory.decodeStream(fis, null, opts);
					fis.close();
					LogUtil.e(TAG, "doWithBitmap()--> after decode：bitmapW=" + bitmap.getWidth() + "; bitmapH=" + bitmap.getHeight());
					// Rotation also scales the image down to the screen, so the view receives an
					// upright bitmap that fits.
					bitmap = rotaingImageView(mBitmapDegree, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mOriginalBitmapIv.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * read picure's degree,and save to member mBitmapDegree
	 * @param picPath
	 */
	private void readPictureDegree(String picPath) {
		try {
			ExifInterface exifInterface = new ExifInterface(picPath);
			// A missing tag falls back to normal orientation. An IOException leaves mBitmapDegree
			// unchanged.
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				mBitmapDegree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				mBitmapDegree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				mBitmapDegree = 270;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				mBitmapDegree = 0;
				break;
			case ExifInterface.ORIENTATION_UNDEFINED:
				mBitmapDegree = -1;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取InSampleSize
	 * @return
	 */
	private int getInSampleSize(int bitmapW, int bitmapH) {
		// The limits are the display size minus the status bar and action bar heights. For 0 or
		// 180 degrees, and for an undefined orientation with a landscape image wider than the
		// screen, the width and height limits are swapped. Example: a 1080x1920 display with 180
		// px of bars gives limits 1740x1080 at 0 degrees, and a 4000x3000 image then gives
		// 4000/1740=2 and 3000/1080=2, so the result is 2. With integer division both ratios must
		// reach 2 before sampling starts, and the smaller ratio is returned.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int statusBarHeight = ScreenUtil.getStatusBarHeight(context);
		int actionbarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
		int screenW = dm.widthPixels, screenH = (dm.heightPixels - statusBarHeight - actionbarHeight);
		if(mBitmapDegree == 0 || mBitmapDegree == 180) {
			screenW = (dm.heightPixels - statusBarHeight - actionbarHeight);
			screenH = dm.widthPixels;
		}else if(mBitmapDegree == -1 && bitmapW > bitmapH && bitmapW > screenW) {
			screenW = (dm.heightPixels - statusBarHeight - actionbarHeight);
			screenH = dm.widthPixels;
		}
		
		LogUtil.e(TAG, "getInSampleSize()--> screenWidth=" + screenW + "; screenHeight=" + screenH);

		int scaleX = bitmapW / screenW;
		int scaleY = bitmapH / screenH;
		if(scaleX >= 2 && scaleY >= 2) {
			return scaleX > scaleY ? scaleY : scaleX;
		}
		return 1;
	}
	
	/**
	 * 旋转图片
	 * @param angle
	 * @param bitmap
	 * @return
	 */
	private Bitmap rotaingImageView(int angle , Bitmap bitmap) {  
		if(angle == -1) {//未定义角度按0处理
			angle = 0;
		}
		
		//旋转图片 动作  
		Matrix matrix = new Matrix();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The fit limit is the display width and height minus 100 px. For 90 or 270 the bitmap's
		// width is checked against the height limit, because it becomes the height after rotation.
		int screenW = dm.widthPixels, screenH = dm.heightPixels - 100;
		float scale = 1;
		if(angle == 90 || angle == 270) {//角度为90或270时，宽高相反
			if(bitmap.getWidth() > screenH || bitmap.getHeight() > screenW) {
				float scaleW = (float) screenH / bitmap.getWidth(); //按照宽高比与屏幕比较，按照变化比例较但者缩放，以保证缩放之后图片都在屏幕大小范围内
				float scaleH = (float) screenW / bitmap.getHeight();
				scale = scaleW > scaleH ? scaleH : scaleW;
			}
		}else {
			if(bitmap.getWidth() > screenW || bitmap.getHeight() > screenH) {
				float scaleW = (float) screenW / bitmap.getWidth();
				float scaleH = (float) screenH / bitmap.getHeight();
				// Example at 0 degrees on a 1080x1920 display (limit 1080x1820): a 2000x1500
				// bitmap gives 0.54 and 1.21, so the scale is 0.54 and the result is 1080x810.
				scale = scaleW > scaleH ? scaleH : scaleW;
			}
		}
		// Scaling is posted before rotation. createBitmap then sizes the new bitmap to the bounds
		// of the scaled and rotated image.
		matrix.postScale(scale, scale);
		matrix.postRotate(angle);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		LogUtil.e(TAG, "rotaingImageView()--> scale=" + scale + "; new bitmap：widht=" + bitmap.getWidth() + "; height=" + bitmap.getHeight());
		return bitmap;
	}

	/**
	 * Fits the photo's aspect ratio into the measured area. The axis with the larger
	 * source-to-view ratio keeps the full view size and the other axis shrinks. Example: a
	 * 3000x4000 source in a 1000x1000 area gives hScale 3 and vScale 4, so the width becomes 750,
	 * the height stays 1000, and mImgWidth/mImgHeight become 750/1000. The watermark layer gets
	 * the same limited dimension, so drags stay over the picture.
	 */
	@Override
	public void onMeasured(int width, int height) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWatermarkAreaLayout.getLayoutParams();
		RelativeLayout.LayoutParams waterParams = (RelativeLayout.LayoutParams) mWatermarkLayout.getLayoutParams();
		float hScale = (float)mBitmapWidth / width;
		float vScale = (float)mBitmapHeight / height;
		if(hScale > vScale) {
			params.height = (int) (mBitmapHeight / hScale);
			waterParams.height = (int) (mBitmapHeight / hScale);
			waterParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			mImgWidth = width;
			mImgHeight = params.height;
		}else {
			params.width = (int) (mBitmapWidth / vScale);
			waterParams.width = (int) (mBitmapWidth / vScale);
			waterParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			mImgWidth = params.width;
			mImgHeight = height;
		}
		mWatermarkAreaLayout.setLayoutParams(params);
		mWatermarkLayout.setLayoutParams(waterParams);
	}

	/**
	 * Uses the same style mapping as onClick, except that style 1 hides the watermark layer
	 * instead of removing its views. addWatermarkingImage makes the layer visible again.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId) {
		case R.id.watermark_style_1_rb:
			//水印样式
			mWatermarkLayout.setVisibility(View.GONE);
			break;
		case R.id.watermark_style_2_rb:
			addWatermarkingImage(0);
			break;
		case R.id.watermark_style_3_rb:
			addWatermarkingImage(1);
			break;
		case R.id.watermark_style_4_rb:
			addWatermarkingImage(2);
			break;
		}
	}
	
	/**
	 * 添加水印
	 * @param index
	 */
	private void addWatermarkingImage(int index) {
		// Each call adds a new ImageView, so earlier watermarks stay and several can be placed. An
		// index outside 0 to 2 adds a view with no image. Visibility is restored in case style 1
		// hid the layer, and CENTER_VERTICAL starts the view at the left edge, centred vertically.
		mWatermarkLayout.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		ImageView watermarkImage = new ImageView(context);
		watermarkImage.setLayoutParams(params);
		if(index == 0) {
			watermarkImage.setImageResource(R.drawable.watermark_style_small);
		}else if(index == 1) {
			watermarkImage.setImageResource(R.drawable.watermark_style_middle);
		}else if(index == 2) {
			watermarkImage.setImageResource(R.drawable.watermark_style_large);
		}
		//添加水印同时,可拖动水印位置
		watermarkImage.setTag("watermarking");
		watermarkImage.setOnTouchListener(this);
		//将水印当成一个整体图片再添加到FrameLayout中,以方便水印图片的移动以及多个水印的添加
		mWatermarkLayout.addView(watermarkImage);
	}
	
	/**
	 * Moves a tagged watermark by the raw pointer distance since ACTION_DOWN, clamped to the
	 * displayed photo area. Example: a left of 100 at down and a pointer moved from x 500 to 560
	 * gives 160. With mImgWidth 750 and a 200 px wide watermark, the cap is 550. Returning true
	 * consumes the down event so that the move events arrive.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		String tag = (String) v.getTag();
		if(StringUtil.isNotEmpty(tag) && tag.equals("watermarking")) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			switch(e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mViewX = v.getLeft();
				mViewY = v.getTop();
				x1 = (int) e.getRawX();
				y1 = (int) e.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int ivWidth = v.getWidth();
				int ivHeight = v.getHeight();
				x2 = (int) e.getRawX();
				y2 = (int) e.getRawY();
				viewX = mViewX + (x2 - x1);
				viewY = mViewY + (y2 - y1);
				viewX = viewX < 0 ? 0 : viewX;
				viewY = viewY < 0 ? 0 : viewY;
				viewX = viewX > (mImgWidth - ivWidth) ? (mImgWidth - ivWidth) : viewX;
				viewY = viewY > (mImgHeight - ivHeight) ? (mImgHeight - ivHeight) : viewY;
				// layout moves the view at once. The fresh params have no gravity, so their
				// margins count from the layer's top-left and keep the same clamped position
				// through the next layout pass.
				v.layout(viewX, viewY, viewX + ivWidth, viewY + ivHeight);
				params.leftMargin = viewX;
				params.topMargin = viewY;
				v.setLayoutParams(params);
				break;
			case MotionEvent.ACTION_UP:
				// A zero position is not stored here. The next ACTION_DOWN reads left and top from
				// the view again in any case.
				if(viewX != 0) {
					mViewX = viewX;
				}
				if(viewY != 0) {
					mViewY = viewY;
				}
				break;
			}
			return true;
		}
		return false;
	}
}
