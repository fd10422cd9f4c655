/*
 * Builds QR code bitmaps with ZXing and saves bitmaps or image files into the device's media
 * store. createQRImage encodes with UTF-8 and high error correction at the requested size, turns
 * the bit matrix into black and white ARGB pixels, and can overlay a logo through addLogo, which
 * scales it to a fifth of the code's width about the centre. The Bitmap savePicture inserts the
 * image into MediaStore, then has saveImageToLocal write a JPEG under an external-storage folder
 * named by the app_name string, insert that file too and broadcast a media scan; the path overload
 * inserts an existing file and broadcasts a scan for it.
 */
package com.fenletro.app.zxing.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.guogee.ismartandroid2.utils.GLog;
import com.tutk.IOTC.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class QRCodeUtil {  
	
    public static Bitmap createQRImage(String content,int widthPix, int heightPix, Bitmap logo){  
        try {  
            //判断URL合法性  
            if (content == null || "".equals(content)) {  
                // Callers must be ready for a null bitmap here as well as after an encoding
                // failure.
                return null;  
            }  
            //生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败  
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();  
            //容错级别   
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
            // Level H keeps the code readable with about 30% of it damaged, which leaves room for
            // a logo covering the centre.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);  
            QRCodeWriter writer = new QRCodeWriter();   
            
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix,hints);  
  
            int width = widthPix;  
            int height = heightPix;  
            //二维矩阵转为一维像素数组,也就是一直横着排了  
            int[] pixels = new int[width*height];  
            for (int y = 0; y < height; y++) {  
                for (int x = 0; x < width; x++) {  
                	if (matrix.get(x, y)) {                     
                		// Row-major layout: cell (x, y) lands at index y * width + x, so with
                		// width 200 cell (3, 2) goes to 403; set cells become opaque black, the
                		// rest opaque white.
                		pixels[y * width + x] = 0xff000000;  
                	}else {
                		pixels[y * width + x] = 0xffffffff;
                	}
                }  
            }  
  
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);  
            
            if (logo != null) {  
                bitmap = addLogo(bitmap, logo);  
            }  
            
            return bitmap;  
        } catch (WriterException e) {  
            // A WriterException is only logged, and the method falls through to return null.
            e.printStackTrace();  
        }  
        return null;  
    }  
    
    public static boolean savePicture(Context context, Bitmap bm, String filename) {
    	GLog.i("olife", "name:" + filename );
    	// The URI from insertImage is only logged; the method returns true whatever the outcome.
    	GLog.i("olife", "url:" + MediaStore.Images.Media.insertImage(context.getApplicationContext()
                .getContentResolver(), bm, filename, "")+ "  sdk:" + android.os.Build.VERSION.SDK_INT);
    	// A second, JPEG copy is then written to the app folder, which saveImageToLocal also
    	// inserts and announces to the scanner.
    	saveImageToLocal(context, bm, filename);
    	return true;
    }
    
	public static boolean savePicture(Context context, String filePath,String filename) {
		try {
			GLog.i("olife", "name:" + filename );
			GLog.i("olife", "url:" + MediaStore.Images.Media.insertImage(context.getApplicationContext()
			.getContentResolver(), filePath, filename, "")+ "  sdk:" + android.os.Build.VERSION.SDK_INT);
			// Reached only if insertImage did not throw FileNotFoundException; the file URI is
			// built by prefixing the raw path.
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
			Uri localUri = Uri.parse("file://" + filePath);
			scanIntent.setData(localUri);
			context.sendBroadcast(scanIntent);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// True is returned even when the insert failed and the broadcast was skipped.
		return true;
	}
    
	public static void saveImageToLocal(Context context, Bitmap bmp, String filename) {

        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        if (!appDir.exists()) {
            // mkdir creates only this last folder level under the external storage root.
            appDir.mkdir();
        }
        File file = new File(appDir, filename);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 asks for the least lossy JPEG; the JPEG format has no alpha, so any
            // transparency in the bitmap is lost.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Registers the just-written file; if it is missing this is logged and the scan
            // broadcast below still goes out.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), filename, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

    }
    
    /**
     * 在二维码中间添加Logo图案 
     */  
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {  
        // A null source yields null, a null or zero-sized logo returns the source as is, and a
        // zero-sized source yields null.
        if (src == null) {  
            return null;  
        }  
  
        if (logo == null) {  
            return src;  
        }  
  
        //获取图片的宽高  
        int srcWidth = src.getWidth();  
        int srcHeight = src.getHeight();  
        int logoWidth = logo.getWidth();  
        int logoHeight = logo.getHeight();  
  
        if (srcWidth == 0 || srcHeight == 0) {  
            return null;  
        }  
  
        if (logoWidth == 0 || logoHeight == 0) {  
            return src;  
        }  
        
        // Scale that makes the logo a fifth of the code's width: a 500 px code with a 200 px logo
        // gives 500 / 5 / 200 = 0.5, so the logo is drawn 100 px wide.
        float ratio = 1.0f * srcWidth / 5 / logoWidth;  
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);  
        try {  
            Canvas canvas = new Canvas(bitmap);  
            canvas.drawBitmap(src, 0, 0, null);  
            // The logo is positioned centred in unscaled coordinates and the scale pivots on the
            // centre, so it stays centred: 200 px at (150, 150) on a 500 px code ends up spanning
            // 200 to 300.
            canvas.scale(ratio, ratio, srcWidth / 2, srcHeight / 2);  
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);  
            canvas.save(Canvas.ALL_SAVE_FLAG);  
            canvas.restore();  
        } catch (Exception e) {  
            // Any drawing failure returns null, not the code without its logo.
            bitmap = null;  
            e.getStackTrace();  
        }  
  
        return bitmap;  
    }  

}
