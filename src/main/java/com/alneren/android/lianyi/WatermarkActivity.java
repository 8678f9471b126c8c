/*
 * Loads the image whose path arrives as the "url" intent extra, corrects its EXIF rotation,
 * downsamples and scales it to the screen, and shows it under a draggable watermark overlay.
 * onCreate decodes the bitmap first; when the area layout reports its measured size, onMeasured
 * shrinks that area to the image's aspect ratio and records the bounds that onTouch uses to clamp
 * dragging. The radio group chooses which of three watermark images is shown, or hides the
 * overlay. On confirm, the area's drawing cache (image plus overlay) is saved as a JPEG in the
 * pictures folder, and both file paths are returned to the caller.
 */
package com.alneren.android.lianyi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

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

/**
 * 添加水印界面
 */

public class WatermarkActivity extends BaseActivity implements View.OnTouchListener,
		MyRelativeLayout.OnMeasuredListener, RadioGroup.OnCheckedChangeListener {
	@ViewInject(id = R.id.watermark_area_layout)
	MyRelativeLayout mWatermarkAreaLayout;
	@ViewInject(id = R.id.watermark_layout)
	FrameLayout mWatermarkLayout;
	@ViewInject(id = R.id.watermark_style_rg)
	RadioGroup mWatermarkStyleRg;
	@ViewInject(id = R.id.watermark_style_1_iv)
	ImageView mWatermarkIv1;
	@ViewInject(id = R.id.watermark_style_2_iv)
	ImageView mWatermarkIv2;
	@ViewInject(id = R.id.watermark_style_3_iv)
	ImageView mWatermarkIv3;
	@ViewInject(click = "onClick", id = R.id.back_iv)
	ImageView backIv;
	@ViewInject(click = "onClick", id = R.id.confirm_iv)
	ImageView confirmIv;
	@ViewInject(id = R.id.original_bitmap_iv)
	ImageView mOriginalBitmapIv;

	/**
	 * Overlay left/top captured at ACTION_DOWN, the base that drag deltas are added to.
	 */
	private int mViewX;
	private int mViewY;
	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN (x1, y1) and at the latest ACTION_MOVE
	 * (x2, y2).
	 */
	private int x1;
	private int y1;
	private int x2;
	private int y2;

	/**
	 * Last clamped overlay position computed during ACTION_MOVE.
	 */
	private int viewX;
	private int viewY;

	/**
	 * Upright image size in file pixels, with width and height swapped for 90/270 rotations.
	 */
	private int mBitmapWidth;
	private int mBitmapHeight;
	/**
	 * Displayed image area size set by onMeasured, used as the drag bounds.
	 */
	private int mImgWidth;
	private int mImgHeight;
	/**
	 * One of 0, 90, 180 or 270, or -1 when the EXIF orientation is undefined.
	 */
	private int mBitmapDegree;
	private Bitmap bitmap;
	private String mOriginalImgUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.water_mark_layout);
		// 开启图片父容器的绘图缓存
		mWatermarkAreaLayout.setDrawingCacheEnabled(true);
		// 获取原始图片资源及宽高等
		doWithBitmap();
		// onMeasured divides by mBitmapWidth/mBitmapHeight, so doWithBitmap must have filled them
		// before this callback can fire.
		mWatermarkAreaLayout.setOnMeasuredListener(this);
		mWatermarkLayout.setOnTouchListener(this);

		mWatermarkStyleRg.setOnCheckedChangeListener(this);
	}

	public void onClick(View v) {
		if (v == backIv) {
			finish();
		} else if (v == confirmIv) {
			// 保存
			// 1）获取目录
			String rootPath = Globals.getPicturesPath(context);
			File rootFile = new File(rootPath);
			if (!rootFile.exists()) {
				rootFile.mkdirs();
			}
			// Each save gets a new millisecond-based name, so earlier files are not overwritten.
			String imgPath = rootPath + "/" + System.currentTimeMillis()
					+ ".jpg";
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(imgPath);
				// 2）将绘制好的水印图片写入文件
				mWatermarkAreaLayout.destroyDrawingCache();
				mWatermarkAreaLayout.getDrawingCache().compress(
						Bitmap.CompressFormat.JPEG, 50, fos);

				Intent data = new Intent();

				data.putExtra("originalImgUrl", mOriginalImgUrl);
				data.putExtra("watermarkImgUrl", imgPath);
				setResult(RESULT_OK, data);
				finish();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * 获取渲染图片
	 */
	private void doWithBitmap() {
		mOriginalImgUrl = getIntent().getStringExtra("url");
		LogUtil.e(TAG, "doWithBitmap()--> mOriginalImgUrl=" + mOriginalImgUrl);
		if (StringUtil.isEmpty(mOriginalImgUrl)) {
			ToastUtil.show(context, R.string.cannot_get_image_soure);
			finish();
		} else {
			// The rotation is read first because the dimension swap and the sample size below both
			// depend on it.
			readPictureDegree(mOriginalImgUrl);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth/outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mOriginalImgUrl, options);
			// Example: a file stored as 4000x3000 with a 90 degree tag gives mBitmapWidth 3000 and
			// mBitmapHeight 4000.
			if (mBitmapDegree == 90 || mBitmapDegree == 270) {// 照片横竖向调节
				mBitmapHeight = options.outWidth;
				mBitmapWidth = options.outHeight;
			} else {
				mBitmapHeight = options.outHeight;
				mBitmapWidth = options.outWidth;
			}
			LogUtil.e(TAG, "doWithBitmap()--> BitmapDegree=" + mBitmapDegree
					+ "; mBitmapWidth=" + mBitmapWidth + "; mBitmapHeight="
					+ mBitmapHeight);
			// 照片尺寸过小
			int w = getResources().getDimensionPixelSize(
					R.dimen.watermark_least_width);
			int h = getResources().getDimensionPixelSize(
					R.dimen.watermark_least_height);
			if (mBitmapWidth < w || mBitmapHeight < h) {
				ToastUtil.show(context, R.string.imgIsTooSmall);
				finish();
				return;
			}

			options.inSampleSize = getInSampleSize(mBitmapWidth, mBitmapHeight);
			LogUtil.e(TAG, "doWithBitmap()--> options.inSampleSize="
					+ options.inSampleSize);
			options.inJustDecodeBounds = false;
			try {
				FileInputStream fis = new FileInputStream(mOriginalImgUrl);
				bitmap = BitmapFactory.decodeStream(fis, null, options);
				fis.close();
				LogUtil.e(TAG, "doWithBitmap()--> after decode：" + "bitmapW="
						+ bitmap.getWidth() + "; bitmapH=" + bitmap.getHeight());
				bitmap = rotaingImageView(mBitmapDegree, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mOriginalBitmapIv.setImageBitmap(bitmap);

		}
	}

	/**
	 * 读取图片属性的旋转角度
	 */
	private void readPictureDegree(String path) {
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			// A missing orientation tag reads as ORIENTATION_NORMAL.
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				mBitmapDegree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				mBitmapDegree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				mBitmapDegree = 270;
				break;
			case ExifInterface.ORIENTATION_UNDEFINED:
				mBitmapDegree = -1;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				mBitmapDegree = 0;
				break;
			// Other orientation values, such as flips, leave mBitmapDegree unchanged (0 unless set
			// earlier).
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 计算图片inSampleSize
	 */
	private int getInSampleSize(int bitmapW, int bitmapH) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);// 获得手机屏幕的宽高
		int statusBarHeight = ScreenUtil.getStatusBarHeight(context);
		int actionBarHeight = getResources().getDimensionPixelSize(
				R.dimen.action_bar_height);
		int screenWidth = metrics.widthPixels;// 获得屏幕的宽度
		int screenHeight = metrics.heightPixels - statusBarHeight
				- actionBarHeight;// 屏幕总高度减去状态栏和标题栏的高度
		// For 0/180 images, or undefined ones wider than tall and wider than the screen, the
		// screen is measured as landscape by swapping its usable dimensions.
		boolean setScreenWidthForScale = (mBitmapDegree == 0 || mBitmapDegree == 180)
				|| (mBitmapDegree == -1 && bitmapW > bitmapH && bitmapW > screenWidth);// 是否横屏，来设置屏幕的高度
		if (setScreenWidthForScale) {
			screenWidth = metrics.heightPixels - statusBarHeight
					- actionBarHeight;// 但是这里是横屏的情况
			screenHeight = metrics.widthPixels;
		}
		LogUtil.e(TAG, "getInSampleSize()--> screenWidth=" + screenWidth
				+ "; screenHeight=" + screenHeight);
		int be = 1;// 默认是1，不进行缩放处理
		int beW = bitmapW / screenWidth;// 宽度方向的缩小比例
		int beH = bitmapH / screenHeight;// 高度方向的缩小比例
		// Downsampling applies only when both integer ratios are at least 2, and then the smaller
		// ratio is used. Example: a 4000x3000 image against a 1800x1080 landscape screen gives beW
		// 2 and beH 2, so the result is 2; a 3000x3000 image gives beW 1, so the result is 1.
		if (beW >= 2 && beH >= 2) {
			be = beW <= beH ? beW : beH;
		}
		return be;

	}

	/**
	 * 对图片进行旋转
	 * 
	 */
	private Bitmap rotaingImageView(int degree, Bitmap bitmap) {
		int angle = degree;
		// An undefined orientation is drawn as-is.
		if (degree == -1) {// 方向未定义，无法判断
			angle = 0;
		}
		Matrix matrix = new Matrix();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int screenH = dm.heightPixels - 100;

		float scale = 1;
		// For 90/270 the bitmap's width ends up vertical, so it is compared against the screen
		// height. The scale stays 1 here, so dividing by it has no effect.
		if (angle == 90 || angle == 270) {
			if (bitmap.getWidth() > screenH || bitmap.getHeight() > screenW) {
				float ws = (float) screenH / scale / bitmap.getWidth();
				float hs = (float) screenW / scale / bitmap.getHeight();
				scale = ws > hs ? hs : ws;
			}
		} else {
			if (bitmap.getWidth() > screenW || bitmap.getHeight() > screenH) {
				float ws = (float) screenW / scale / bitmap.getWidth();
				float hs = (float) screenH / scale / bitmap.getHeight();
				// The smaller ratio makes both sides fit, and images that already fit are never
				// enlarged. Example: 2000x1500 at angle 0 on a 1080x1820 area gives ws 0.54 and hs
				// 1.21, so the scale is 0.54 and the result is 1080x810.
				scale = ws > hs ? hs : ws;
			}
		}
		// Scaling is applied before rotating, and createBitmap with filtering renders both into a
		// new bitmap.
		matrix.postScale(scale, scale);
		matrix.postRotate(angle);
		Bitmap bitmap_new = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		LogUtil.e(TAG, "rotaingImageView()--> scale=" + scale
				+ "; new bitmap：widht=" + bitmap_new.getWidth() + "; height="
				+ bitmap_new.getHeight());
		return bitmap_new;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		if (v == mWatermarkLayout) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// 按下
				consumed = true;
				// The drag base and the finger's raw start point are captured together, so moves
				// are computed as offsets from this gesture's start.
				mViewX = mWatermarkLayout.getLeft();
				mViewY = mWatermarkLayout.getTop();
				x1 = (int) event.getRawX(); // 捕获按下点的坐标
				y1 = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:// 移动
				consumed = true;
				int w = mWatermarkLayout.getWidth();
				int h = mWatermarkLayout.getHeight();
				x2 = (int) event.getRawX(); // 捕获当前移动的坐标
				y2 = (int) event.getRawY();
				viewX = mViewX + (x2 - x1); // 计算将要ViewGroup将要移动到的位置
				viewY = mViewY + (y2 - y1);
				// Clamped to 0 first and then to the image area minus the overlay size, keeping
				// the overlay inside the displayed image.
				viewX = viewX < 0 ? 0 : viewX; // 边界处理
				viewY = viewY < 0 ? 0 : viewY;
				viewX = viewX > mImgWidth - w ? mImgWidth - w : viewX;
				viewY = viewY > mImgHeight - h ? mImgHeight - h : viewY;
				// The overlay is placed directly through layout() rather than through layout
				// params.
				mWatermarkLayout.layout(viewX, viewY, viewX + w, viewY + h); // 移动到指定位置
				break;
			case MotionEvent.ACTION_UP: // 离开
				consumed = true;
				// The final position becomes the base for the next drag; a coordinate of exactly 0
				// leaves the previous base in place.
				if (viewX != 0) {
					mViewX = viewX;
				}
				if (viewY != 0) {
					mViewY = viewY;
				}
				break;
			default:
				// Every action on the overlay is consumed, so the whole gesture stays with this
				// listener.
				consumed = true;
				break;
			}
		}
		return consumed;
	}

	@Override
	public void onMeasured(int w, int h) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWatermarkAreaLayout
				.getLayoutParams();
		float scaleW = (float) mBitmapWidth / w;
		float scaleH = (float) mBitmapHeight / h;
		// The image is fitted by the larger ratio and only one dimension is shrunk. Example: a
		// 3000x4000 image in a 1080x1500 area gives scaleW 2.78 and scaleH 2.67, so the height
		// becomes 1440 and the bounds are 1080x1440.
		if (scaleW > scaleH) {
			params.height = (int) (mBitmapHeight / scaleW);
			mImgWidth = w;
			mImgHeight = params.height;
		} else {
			params.width = (int) (mBitmapWidth / scaleH);
			mImgWidth = params.width;
			mImgHeight = h;
		}
		mWatermarkAreaLayout.setLayoutParams(params);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		switch (checkedId) {
		// Style 1 hides the overlay; styles 2 to 4 show it with exactly one of the three images
		// visible.
		case R.id.watermark_style_1_rb:
			mWatermarkLayout.setVisibility(View.GONE);
			break;
		case R.id.watermark_style_2_rb:
			mWatermarkLayout.setVisibility(View.VISIBLE);
			mWatermarkIv1.setVisibility(View.VISIBLE);
			mWatermarkIv2.setVisibility(View.GONE);
			mWatermarkIv3.setVisibility(View.GONE);
			break;
		case R.id.watermark_style_3_rb:
			mWatermarkLayout.setVisibility(View.VISIBLE);
			mWatermarkIv1.setVisibility(View.GONE);
			mWatermarkIv2.setVisibility(View.VISIBLE);
			mWatermarkIv3.setVisibility(View.GONE);
			break;
		case R.id.watermark_style_4_rb:
			mWatermarkLayout.setVisibility(View.VISIBLE);
			mWatermarkIv1.setVisibility(View.GONE);
			mWatermarkIv2.setVisibility(View.GONE);
			mWatermarkIv3.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
}
