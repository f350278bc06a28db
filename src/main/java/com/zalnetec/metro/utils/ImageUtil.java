/*
 * Static helpers that reshape and re-encode Android bitmaps: center-cropping to a square or to a
 * white-ringed circle, enlarging toward a target size, converting to grayscale, converting to and
 * from Base64 or JPEG bytes, and downsampling an image file into a new temp JPEG. The methods do
 * not call one another and share only the size constants and the log helper. None of them draws
 * into its input; results are new bitmaps or values, except that createFitScreenImage hands back
 * the source object when no scaling is needed.
 */
package com.zalnetec.metro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalnetec.metro.MetroApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

  /**
   * Side length that createCircleImage scales the photo to before masking; the output adds a
   * 40-pixel margin, so 250 gives a 290x290 result.
   */
  private static int target_pixels = 250;
  public static int stroke_rate = 7;
  /**
   * Divisor adjustImageSize applies to the longer side of an image file to pick its sample size.
   */
  public static final int TARGET_SIZE = 600;
  
  /**
   * 将图片裁剪为带白色边框的圆形图片
   */
  public static Bitmap createCircleImage(Bitmap source) {
    Bitmap result = null;
    if (source == null) {
      return result;
    }

    Bitmap temp = source;
    int width = source.getWidth();
    int height = source.getHeight();
    if (width != height) {// 如果宽不等于高
      // 将图片剪切成正方形
      int size = Math.min(width, height);
      // Center crop: for a 400x300 source, size is 300 and the crop starts at (50, 0).
      temp = Bitmap.createBitmap(source, (width - size) / 2, (height - size) / 2, size, size);
    }

    // 压缩
    temp = Bitmap.createScaledBitmap(temp, target_pixels, target_pixels, false);

    // The margin is split 20 pixels on each side, which leaves room for the ring drawn at the end.
    int boundWidth = 40;

    Paint paint = new Paint();
    paint.setAntiAlias(true);

    int bitmapWidth = target_pixels + boundWidth;
    int bitmapHeight = target_pixels + boundWidth;
    result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    // The paint starts as opaque black, so this fills a disk of radius 125 centered at (145, 145);
    // its alpha becomes the mask for the next draw.
    canvas.drawCircle(bitmapWidth / 2, bitmapHeight / 2, target_pixels / 2, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    // With SRC_IN the photo survives only where the disk is opaque; the 20-pixel offset lines the
    // 250x250 photo up with the disk, and the corners stay transparent.
    canvas.drawBitmap(temp, boundWidth / 2, boundWidth / 2, paint);

    paint.setAntiAlias(true);
    paint.setARGB(0xff, 0xff, 0xff, 0xff);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(boundWidth / 2);
    // DST_OVER paints behind existing pixels: the 20-pixel stroke spans radii 115 to 135, its
    // inner half is hidden under the photo, and only a 10-pixel white band outside radius 125
    // shows.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    canvas.drawCircle(bitmapWidth / 2, bitmapHeight / 2, target_pixels / 2, paint);

    return result;
  }

  /**
   * Returns a targetPixls x targetPixls center crop. If either side is shorter than the target,
   * the image is first enlarged by the larger ratio so both sides reach it, plus one pixel to
   * absorb rounding. For example, 100x200 with target 150 gives ratio 1.5, a 151x301 bitmap and a
   * crop at (0, 75). An image at least that large on both sides is cropped without scaling, so
   * 400x300 with target 150 yields its middle square at (125, 75).
   */
  public static Bitmap createSquareImage(Bitmap source,int targetPixls) {
	    Bitmap result = null;
	    if (source == null) {
	      return result;
	    }
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();
	    double ratio = 1;
	    Bitmap temp = source;
	    if (sourceWidth < targetPixls || sourceHeight < targetPixls) {
	    	ratio = Math.max((double)targetPixls/sourceWidth,(double) targetPixls/sourceHeight);
	    	log("width="+sourceWidth);
	    	log("height="+sourceHeight);
	    	log("rate="+ratio);
	    	log("scale width="+(int)Math.round(sourceWidth*ratio+1));
	    	 log("scale height="+(int)Math.round(sourceHeight*ratio+1));
	    	temp = Bitmap.createScaledBitmap(source, (int) Math.round(sourceWidth*ratio+1),(int) Math.round(sourceHeight*ratio+1), false);
	    } 
	    // 将图片剪切成正方形
	    return Bitmap.createBitmap(temp, (temp.getWidth()-targetPixls)/2, (temp.getHeight()-targetPixls)/2, targetPixls, targetPixls);
  }

  //图像小于目标尺寸时将其放大
  public static Bitmap createFitScreenImage(Bitmap source,int targetWidth,int targetHeight) {
	    Bitmap result = null;
	    if (source == null) {
	      return result;
	    }
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();
        result = source;
	    // The smaller ratio keeps the aspect ratio: 300x400 toward 600x1000 gives ratio 2 and a
	    // 601x801 bitmap. If only one side is short, the ratio can fall below 1, so 800x500 toward
	    // 600x1000 gives 0.75 and 601x376. If neither side is short, the source itself is
	    // returned.
	    if (sourceWidth < targetWidth || sourceHeight < targetHeight) {
	    		double ratio =Math.min((double)targetWidth/sourceWidth,(double) targetHeight/sourceHeight);
	    		log("width="+sourceWidth);
	    		log("height="+sourceHeight);
	    		log("rate="+ratio);
	    		log("scale width="+(int)Math.round(sourceWidth*ratio+1));
	    		log("scale height="+(int)Math.round(sourceHeight*ratio+1));
	    		result = Bitmap.createScaledBitmap(source, (int) Math.round(sourceWidth*ratio+1),(int) Math.round(sourceHeight*ratio+1), false);
	    } 
	    return result;
	}
  
   /**
    * Draws bt through a zero-saturation color matrix onto a new ARGB_8888 bitmap of the same size,
    * which gives a grayscale copy with the alpha kept; bt must not be null.
    */
   public static Bitmap createGrayBitmap(Bitmap bt){
		  log("getGrayBitmap") ;
		  
          Bitmap mGrayBitmap = Bitmap.createBitmap(bt.getWidth(), bt.getHeight(),  
                  Bitmap.Config.ARGB_8888);  
          //创建一个Canvas对象  
          Canvas mCanvas = new Canvas(mGrayBitmap);  
          //创建一个画笔对象  
          Paint mPaint = new Paint();  
          //创建一个颜色矩阵对象  
          ColorMatrix mColorMatrix = new ColorMatrix();  
          //设置颜色饱和度  
          mColorMatrix.setSaturation(0);  
          //设置颜色过滤矩阵  
          ColorMatrixColorFilter mColorFilter = new ColorMatrixColorFilter(mColorMatrix);  
          //给画笔对象设置颜色过滤对象  
          mPaint.setColorFilter(mColorFilter);  
          //画笔通过画布开始作画  
          mCanvas.drawBitmap(bt, 0, 0, mPaint);  
          //返回绘制了灰度图片的bitmap位图  
          return mGrayBitmap;  
	  
  }
  
/**
 * Decodes Base64 text into image bytes and then into a Bitmap. Empty or null input returns null,
 * and a decoding failure is caught and logged, so the caller also gets null.
 */
public static Bitmap base64StrToBitmap(String str){
	  
	  log("base64StrToBitmap");
	Bitmap bt =null;
   	if(TextUtils.isEmpty(str)){
				   return bt;
   	}
   	byte[] bytes = null;
   	try{
	   bytes = Base64.decode(str, Base64.DEFAULT);
	   bt = BitmapFactory.decodeByteArray(bytes, 0,  
			    bytes.length);
   	}
   	catch(Exception e){
  	    log("updateAvatarData Exception="+e);
  	}
   return bt;
  }

/**
 * Produces Base64 JPEG text trimmed toward a length limit; null input returns null, and an
 * IOException before the first encoding leaves the empty string.
 */
public static String bitmapToBase64(Bitmap bitmap) {
	String result = "";
    ByteArrayOutputStream baos = null;
    if(bitmap==null){
    	return null;
    }
    Bitmap temp = bitmap;
    int quality = 90;
    try {
    	int width = temp.getWidth();
    	int height = temp.getHeight();
    	log("bitmapToBase64 bitmap width ="+width);
    	// If either side is over 96, the bitmap is forced to 96x96, so non-square images are
    	// stretched; smaller bitmaps keep their size.
    	if(width > 96 || height > 96){
    	  temp = Bitmap.createScaledBitmap(temp, 96, 96, false);
    	}
        // Quality drops by 10 after each encoding, and the loop stops once the text is at most
        // 8196 characters or quality reaches 0. At most nine encodings run, at 90, 80 and so on
        // down to 10, and the last one is returned even if it is still longer. The line breaks
        // that Base64.DEFAULT inserts count toward the length.
        while (quality > 0) {
        	baos = new ByteArrayOutputStream();/* 实例化ByteArrayOutputStream对像 */
            temp.compress(Bitmap.CompressFormat.JPEG, quality , baos);/*
             * 压缩位图
             */
            baos.flush();
            baos.close();
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            log("bitmapToBase64 string length ="+result.length());

            quality-=10;
            if(result==null || result.length()<=8196  || quality<=0){
            	 break;
            }
        }

    } catch (IOException e) {
        e.printStackTrace();
    } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }
    return result;
}
/**
 * Encodes the bitmap at full size as JPEG at quality 100; null input gives null, and an
 * IOException leaves the result null.
 */
public static byte[] bitmapToBytes(Bitmap bitmap) {
    ByteArrayOutputStream baos = null;
    byte[] result = null;
    if(bitmap==null){
    	return result;
    }
    try {
        baos = new ByteArrayOutputStream();/* 实例化ByteArrayOutputStream对像 */
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);/*
         * 压缩位图
         */
        baos.flush();
        baos.close();
        result = baos.toByteArray();
    } catch (IOException e) {
        e.printStackTrace();
    } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }
    return result;
}

public static Uri adjustImageSize(Uri uri)  {
  // Decode image size
  BitmapFactory.Options o = new BitmapFactory.Options();
  // The first decode reads only the bounds, so no pixel memory is allocated just to learn the
  // dimensions.
  o.inJustDecodeBounds = true;
  BitmapFactory.decodeFile(uri.getPath(), o);

  // Find the correct scale value.
  int width  = o.outWidth;
  int height = o.outHeight;
  
  log("width="+width);
  log("height="+height);
  
  int max = Math.max(width, height);
  
  o.inJustDecodeBounds = false;
 
  // Integer division sets the sample size: a 2500-pixel side gives 4, so the decode is 625 pixels
  // on that side, while anything under 1200 gives 0 or 1, which the decoder treats as no
  // subsampling. The decoder rounds values that are not powers of two down, so 1800 gives 3, which
  // is used as 2.
  int scale = max / TARGET_SIZE;
  o.inSampleSize = scale;// 这个方式内存根据inSampleSize的值，按比例1/scale*1/scale,不能控制到我们要的大小
  o.inPreferredConfig=Bitmap.Config.RGB_565;// 这句话造成内存再次减半

  log("inSampleSize="+ o.inSampleSize); 
  // Do the decode
  File f = null;
  Uri retUri = null;
  try {
	    Bitmap bm = BitmapFactory.decodeFile(uri.getPath(), o);        
	    String fileName = uri.getLastPathSegment();
		int index = fileName.lastIndexOf(".");
		// ignore the ext
		if (index != -1) {
			fileName = fileName.substring(0, index);
		}
		// The name is replaced by a timestamp, in the app's temp folder.
		fileName = System.currentTimeMillis()+"";
		// The output is written into MetroApplication.TEMP_PATH, named by the current time in
		// milliseconds and without an extension.
		f = new File(MetroApplication.TEMP_PATH, fileName);
		
        FileOutputStream fOut = new FileOutputStream(f);
        try {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
        } finally {
            fOut.close();
        }
  } catch (Exception e) {
	    e.printStackTrace();
	    // Any failure returns null, including a file that cannot be decoded, because bm is then
	    // null when compress is called.
	    return retUri;
  }
  
  retUri = Uri.parse("file://"+f.getPath());
  log("retUri="+retUri);
  return retUri;
}


  
  /**
   * Sends all debug output under the ImageUtil tag.
   */
  private static void log(String msg) {
      Log.d("ImageUtil", msg);
  }

}
