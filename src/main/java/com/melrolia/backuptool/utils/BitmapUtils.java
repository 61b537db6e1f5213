/*
 * Converts bitmaps and scales them to a fixed thumbnail size: it turns APK icons, image files and
 * video files into thumbnails, rotates bitmaps, and converts bitmaps to and from PNG byte arrays.
 * initThumnailSize must run before image thumbnails can be made. It turns the 140x160 dip target
 * into pixels and, through initReflectValues, looks up ThumbnailUtils.createImageThumbnail by
 * reflection, storing both in static fields that the thumbnail methods read. Until then
 * myCreateImageThumbnal returns null, and the video path uses 140x160 as raw pixels. Both
 * thumbnail methods scale to fit while keeping aspect ratio, then center-crop to at most the
 * target, recycling each bitmap they replace.
 */
package com.melrolia.backuptool.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BitmapUtils {
    public static final int KB_SIZE = 1024;
    public static final int MB_SIZE = 1048576;
    public static final int GB_SIZE = 1073741824;
    
    public static final String UNKNOWN_TYPE = "*/*";
    public static final String TAG = "BitmapUtils";
    public static final int IMAGE_W_DIP = 140;
    public static final int IMAGE_H_DIP = 160;
    public static final float N = 0.896f;
    /**
     * Target height in pixels, first the dip value read as pixels, then replaced by the
     * density-scaled value. Both thumbnail methods skip all scaling when either target dimension
     * is 0.
     */
    private static int mNeedHeightPX = IMAGE_H_DIP;
    private static int mNeedWidthPX = IMAGE_W_DIP;
    /**
     * Stays null until the reflective lookup succeeds. While it is null, initThumnailSize
     * recomputes the pixel sizes and retries the lookup on every call.
     */
    private static Method createImageThumbMethod = null;
    /**
     * Size argument passed to the reflected method, read from ThumbnailUtils'
     * TARGET_SIZE_MICRO_THUMBNAIL; it stays 0 if that read fails.
     */
    private static int mThumbnailSize = 0;
    
    
    /**
     * The Context is used only for screen density; once the method has been found, later calls do
     * nothing.
     */
    public static void initThumnailSize(Context context) {
        if(createImageThumbMethod == null) {
            mNeedHeightPX = dip2px(context, IMAGE_H_DIP);
            mNeedWidthPX = dip2px(context, IMAGE_W_DIP);
            initReflectValues();
        }
    }
    /**
     * Returns the input itself for null or 0 degrees. Otherwise the source is recycled, so a
     * caller must not touch img after a real rotation.
     */
    public static Bitmap rotateBipmap(Bitmap img, Integer degrees) {
        if (img == null) {
            return null;
        }
        if (degrees == null || degrees == 0) {
            return img;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // createBitmap shifts the rotated image back into view, so a 100x50 bitmap rotated 90
        // degrees comes out 50x100; filter true smooths the resampled pixels.
        Bitmap bitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
                img.getHeight(), matrix, true);
        img.recycle();
        return bitmap;
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative values to nearest: 100 px at density
        // 3.0 gives 33.33 + 0.5, truncated to 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Example: 160 dip at density 1.5 gives 240.0 + 0.5, truncated to 240 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns null for a null argument, an archive the PackageManager cannot parse, or a null
     * icon.
     */
    public static Bitmap getApkBitmap(Context context, String path) {
        Bitmap bmp = null;
        if (context == null || path == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(path,
                PackageManager.GET_ACTIVITIES);
        ApplicationInfo appInfo = null;
        if (packageInfo != null) {
            appInfo = packageInfo.applicationInfo;
            if (Build.VERSION.SDK_INT >= 8) {
                // Pointing both source paths at the archive makes loadIcon read the icon from that
                // file instead of an installed package.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
            }
        }
        Drawable drawable = null;
        if (appInfo != null) {
            drawable = appInfo.loadIcon(pm);
            if (drawable != null) {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();

                // An opaque icon gets RGB_565 at 2 bytes per pixel; any other opacity keeps an
                // alpha channel with ARGB_8888.
                bmp = Bitmap
                        .createBitmap(
                                width,
                                height,
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                        : Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(canvas);
            }
        }
        return bmp;
    }
    /**
     * Returns null when the reflected method is absent, the call throws, or it yields null; each
     * failure is logged and caught here.
     */
    public static Bitmap myCreateImageThumbnal(String filePath) {
        Bitmap bitmap = null;
        if(createImageThumbMethod != null) {
            MyLogger.logV("DecryptUtils", "createImageThumbMethod != null");
            try {
                // For a static method the receiver passed to invoke is ignored, so
                // ThumbnailUtils.class serves only as a placeholder.
                bitmap = (Bitmap)createImageThumbMethod.invoke(ThumbnailUtils.class, filePath, mThumbnailSize);
                if(bitmap == null) {
                    MyLogger.logE("DecryptUtils", "bitmap == null");
                }
            } catch (IllegalArgumentException e) {
                MyLogger.logE("DecryptUtils", "createImageThumbMethod e:" + e);
            } catch (IllegalAccessException e) {
                MyLogger.logE("DecryptUtils", "createImageThumbMethod e:" + e);
            } catch (InvocationTargetException e) {
                MyLogger.logE("DecryptUtils", "createImageThumbMethod e:" + e);
            }
        }
            
        if(bitmap != null)
        {
            Bitmap bTmp;
            if (mNeedHeightPX != 0 && mNeedWidthPX != 0) {
                int iBmpH = bitmap.getHeight();
                int iBmpW = bitmap.getWidth();
                int iActualNeededWidth;
                int iActualNeededHeight;
                // Fit keeping aspect ratio, with a 140x160 target: 400x300 is landscape, 400 >
                // 140, so width 140 and height 140*300/400 = 105. A 300x600 image gets height 160
                // and width 160*300/600 = 80. Square images take the else branch.
                if (iBmpW > iBmpH) {
                    // 横图
                    if (iBmpW > mNeedWidthPX) {
                        // 按iActualNeededWidth缩放
                        iActualNeededWidth = mNeedWidthPX;
                        iActualNeededHeight = iActualNeededWidth * iBmpH
                                / iBmpW;
                    } else {
                        // 按当前 width缩放
                        iActualNeededWidth = iBmpW;
                        iActualNeededHeight = iActualNeededWidth * iBmpH
                                / iBmpW;
                    }
                } else {
                    if (iBmpH > mNeedHeightPX) {
                        // 按照需要的缩略图高缩放
                        iActualNeededHeight = mNeedHeightPX;
                        iActualNeededWidth = iActualNeededHeight * iBmpW
                                / iBmpH;
                    } else {
                        iActualNeededHeight = iBmpH;
                        iActualNeededWidth = iActualNeededHeight * iBmpW
                                / iBmpH;
                    }
                }
                
                // Integer division can reach 0 for very thin images: 1000x3 gives height
                // 140*3/1000 = 0, so each side is raised to at least 1.
                if (iActualNeededWidth < 1)
                    iActualNeededWidth = 1;
                
                if (iActualNeededHeight < 1)
                    iActualNeededHeight = 1;

                // extractThumbnail scales and center-crops the bitmap to exactly the requested
                // size.
                bTmp = ThumbnailUtils.extractThumbnail(bitmap,
                        iActualNeededWidth,iActualNeededHeight);
                // The old bitmap is recycled only when a distinct one came back, so the bitmap
                // returned is never a recycled one.
                if (null != bTmp && bTmp != bitmap) {
                    bitmap.recycle();
                    bitmap = bTmp;
                }
            }
            // Second pass crops any side still over the target. A 300x300 square becomes 160x160
            // in the first pass, and here it is center-cropped to 140x160; sides already inside
            // the target are kept.
            if (mNeedHeightPX != 0 && mNeedWidthPX != 0) {
                int iBmpH = bitmap.getHeight();
                int iBmpW = bitmap.getWidth();
                int iActualNeededWidth, iActualNeededHeight;
                // 如果比需要的缩略图小就按照当前大小缩放
                iActualNeededHeight = (mNeedHeightPX > iBmpH ? iBmpH
                        : mNeedHeightPX);
                iActualNeededWidth = (mNeedWidthPX > iBmpW ? iBmpW
                        : mNeedWidthPX);
                bTmp = ThumbnailUtils.extractThumbnail(bitmap,
                        iActualNeededWidth, iActualNeededHeight);
                if (null != bTmp && bTmp != bitmap) {
                    bitmap.recycle();
                    bitmap = bTmp;
                }
            }
        }
        else {
            MyLogger.logE("DecryptUtils", "createImageThumbMethod bitmap= null");
        }
        return bitmap;
    }

    /**
     * Needs only the target size fields, not the reflected method, and returns null when no frame
     * can be taken from the file.
     */
    public static Bitmap myCreateVideoThumbnial(String filePath) {
        // API 35 takes only MINI_KIND, FULL_SCREEN_KIND or MICRO_KIND as the kind; the bitmap is
        // scaled to the needed size below.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Images.Thumbnails.MINI_KIND);
        if(bitmap != null)
        {
            Bitmap bTmp;
            if (mNeedHeightPX != 0 && mNeedWidthPX != 0) {
                int iBmpH = bitmap.getHeight();
                int iBmpW = bitmap.getWidth();
                int iActualNeededWidth;
                int iActualNeededHeight;
                // Same fit-then-crop scaling as the image path, so a 512x384 frame with a 140x160
                // target becomes 140x105.
                if (iBmpW > iBmpH) {
                    // 横图
                    if (iBmpW > mNeedWidthPX) {
                        // 按iActualNeededWidth缩放
                        iActualNeededWidth = mNeedWidthPX;
                        iActualNeededHeight = iActualNeededWidth * iBmpH
                                / iBmpW;
                    } else {
                        // 按当前 width缩放
                        iActualNeededWidth = iBmpW;
                        iActualNeededHeight = iActualNeededWidth * iBmpH
                                / iBmpW;
                    }
                } else {
                    if (iBmpH > mNeedHeightPX) {
                        // 按照需要的缩略图高缩放
                        iActualNeededHeight = mNeedHeightPX;
                        iActualNeededWidth = iActualNeededHeight * iBmpW
                                / iBmpH;
                    } else {
                        iActualNeededHeight = iBmpH;
                        iActualNeededWidth = iActualNeededHeight * iBmpW
                                / iBmpH;
                    }
                }
                bTmp = ThumbnailUtils.extractThumbnail(bitmap,
                        iActualNeededWidth, iActualNeededHeight);
                if (null != bTmp && bTmp != bitmap) {
                    bitmap.recycle();
                    bitmap = bTmp;
                }
            }
            if (mNeedHeightPX != 0 && mNeedWidthPX != 0) {
                int iBmpH = bitmap.getHeight();
                int iBmpW = bitmap.getWidth();
                int iActualNeededWidth, iActualNeededHeight;
                // 如果比需要的缩略图小就按照当前大小缩放
                iActualNeededHeight = (mNeedHeightPX > iBmpH ? iBmpH
                        : mNeedHeightPX);
                iActualNeededWidth = (mNeedWidthPX > iBmpW ? iBmpW
                        : mNeedWidthPX);
                bTmp = ThumbnailUtils.extractThumbnail(bitmap,
                        iActualNeededWidth, iActualNeededHeight);
                if (null != bTmp && bTmp != bitmap) {
                    bitmap.recycle();
                    bitmap = bTmp;
                }
            }
            
        }
        else {
            MyLogger.logE("DecryptUtils", "createImageThumbMethod bitmap= null");
        }
        return bitmap;
    }
    // Looks up the hidden createImageThumbnail(String, int) and its micro thumbnail size by reflection
    private static void initReflectValues() {
        if(createImageThumbMethod == null ) {
            try {
                // If the method is found but reading the field throws, createImageThumbMethod
                // stays set while mThumbnailSize remains 0.
                createImageThumbMethod = ThumbnailUtils.class.getMethod("createImageThumbnail", String.class,int.class);
                Field value = ThumbnailUtils.class.getDeclaredField("TARGET_SIZE_MICRO_THUMBNAIL");
                // The field is static, so the object passed to getInt is ignored.
                mThumbnailSize = value.getInt(ThumbnailUtils.class);
            } catch (NoSuchMethodException e) {
               e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
               e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    // Bitmap -> byte[]
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        // PNG is lossless, so the quality value 100 has no effect. The result is logged, and a
        // second copy of the stream contents is returned.
        byte[] bt;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bt = baos.toByteArray();
        MyLogger.logI(TAG, "Bitmap2Bytes:"+bt.length);
        for(int i = 0; i < 20; i++) {
            MyLogger.logI(TAG, "map To byte:"+bt[i]);
        }
        MyLogger.logI(TAG, "last byte:"+bt[bt.length - 1]);
        return baos.toByteArray();
    }
    public static Bitmap byteToBitmap(byte[] byteArray) {
        // An empty array returns null without decoding; data the decoder cannot read also yields
        // null from decodeByteArray.
        return byteArray.length != 0 ? BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length) : null;
    }
    // byte[] -> Bitmap
    public static Bitmap Bytes2Bitmap(byte[] bytes) {
        MyLogger.logI(TAG, "Bitmap2Bytes:"+bytes.length);
        // The loop stops at the array length and the last byte is read only when the array is
        // non-empty, so short or empty input is logged without indexing past its end.
        for(int i = 0; i < 10 && i < bytes.length; i++) {
            MyLogger.logI(TAG, "byte To map:"+bytes[i]);
        }
        if (bytes.length != 0) {
            MyLogger.logI(TAG, "last byte:"+bytes[bytes.length - 1]);
        }
        Bitmap bitmap = null;
        if (bytes.length != 0) {
            try {
                bitmap = BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the first pass only reads the image bounds into options,
                // then the second decodes at a reduced sample size aimed at about 72x72.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = calculateInSampleSize(options, 72, 72);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        }
        return bitmap;
    }

    /**
     * Picks the divisor from the smaller side, so that side lands near the request. Example:
     * outWidth 1000 and outHeight 500 with a 72x72 request gives round(500/72 = 6.94) = 7. A
     * 400x800 image gives round(400/72 = 5.56) = 6. An image within both limits gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

}
