/*
 * Static Android helpers for animating a view's height open or shut, splitting the app version
 * name, finding a country from location or telephony, listing local network addresses, checking
 * arrays, and preparing photos. The photo path runs on a worker thread: it copies a content Uri
 * into a temp folder in external app storage, reads the EXIF orientation, shrinks the image in
 * steps while the file is over 3000 KiB, then rotates it and rewrites it as JPEG. Each stage is
 * reported through PhotoCallback. The four formatters are shared static state; only dateTimeFormat
 * is read here.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public abstract class AppUtils {

   /**
    * Built once when the class loads, using the default locale at that moment; a later locale
    * change does not affect them.
    */
   static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
   static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
   static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
   static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


   /**
    * Shrinks the view from its current measured height to zero, one frame at a time, and only then
    * hides it; the caller needs the view measured already, or the animation has nothing to shrink.
    */
   public static void collapse(final View v) {
      final int initialHeight = v.getMeasuredHeight();

      Animation a = new Animation() {
         @Override
         protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The last frame hides the view rather than giving it height 0. The last height set is
            // left in the layout params, which is why expand sets its own starting height.
            if (interpolatedTime == 1) {
               v.setVisibility(View.GONE);
            } else {
               // Example: with initialHeight 200 and interpolatedTime 0.25, the height becomes 200
               // - 50 = 150 px.
               v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
               v.requestLayout();
            }
         }

         // Returning true tells the animation framework that the view's bounds change on each
         // frame, so layout is redone instead of only redrawing.
         @Override
         public boolean willChangeBounds() {
            return true;
         }
      };

      // The duration in milliseconds equals the height in dp, so taller views animate for longer.
      // Example: 300 px at density 2.0 gives 150 ms.
      a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
      v.startAnimation(a);
   }

   /**
    * Measures the view at the parent's exact current width with an unbounded height, to find its
    * natural height. The parent must be a View that has already been laid out, or the target width
    * is 0.
    */
   public static void expand(final View v) {
      v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      final int targetHeight = v.getMeasuredHeight();

      // Starts at 1 px before becoming visible, so the first frame does not show the view at its
      // full or previous height.
      v.getLayoutParams().height = 1;
      v.setVisibility(View.VISIBLE);
      Animation a = new Animation() {
         @Override
         protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The final frame switches to WRAP_CONTENT, so the view keeps following its content
            // afterwards instead of being fixed at the measured height.
            v.getLayoutParams().height = interpolatedTime == 1
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int) (targetHeight * interpolatedTime);
            v.requestLayout();
         }

         @Override
         public boolean willChangeBounds() {
            return true;
         }
      };

      a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
      v.startAnimation(a);
   }


   /**
    * Splits versionName at character 5. Example: "1.2.3 (45)" gives "1.2.3" and "(45)". A name
    * shorter than 5 characters, or a null name, throws; the catch turns both parts into
    * "<unknown>".
    */
   public static String[] getVersionParts(Context context) {
      String[] parts = new String[]{"", ""};
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         parts[0] = packageInfo.versionName.substring(0, 5).trim();
         parts[1] = packageInfo.versionName.substring(5).trim();

      } catch (Exception ex) {
         ex.printStackTrace();
         parts[0] = "<unknown>";
         parts[1] = "<unknown>";
      }
      return parts;
   }


   /**
    * Reverse-geocodes the point. Up to two results are requested but only the first is used.
    * Returns null when there is no result or when any exception occurs.
    */
   public static String getCountryCode2(Activity activity, double lat, double lng) {
      String countryCode2 = null;

      Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
      try {
         List<Address> addresses = geocoder.getFromLocation(lat, lng, 2);
         if (!addresses.isEmpty())
            countryCode2 = addresses.get(0).getCountryCode();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return countryCode2;
   }

   public static String formatDateTime(long timestamp) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timestamp);
      return dateTimeFormat.format(calendar.getTime());
   }

   /**
    * Uses the SIM country if it is non-empty, otherwise the network country, otherwise the default
    * locale's language code. That last value is a language and not a country. Any exception, such
    * as a missing telephony service, also falls back to the language.
    */
   public static String getCountryIso(Context context) {
      String countryIso = null;

      try {
         TelephonyManager telephonyManager = (TelephonyManager)
                 context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
         countryIso = telephonyManager.getNetworkCountryIso();
         String simCountryIso = telephonyManager.getSimCountryIso();

         if (simCountryIso != null && !simCountryIso.isEmpty()) {
            countryIso = simCountryIso;
         } else if (countryIso == null || countryIso.isEmpty()) {
            countryIso = Locale.getDefault().getLanguage();
         }

         return countryIso;

      } catch (Exception ex) {
         countryIso = Locale.getDefault().getLanguage();
      }
      return countryIso;
   }

   /**
    * Always drops loopback addresses.
    */
   public static String[] getLocalAddresses(boolean asServer, boolean onlyWlan) {
      return getAddresses(asServer, true, onlyWlan);
   }


   /**
    * Visits every address of every interface. onlyWlan keeps only interfaces whose display name
    * starts with "ap" or "wlan", asServer drops IPv6 addresses, and noLoop drops loopback
    * addresses.
    */
   public static String[] getAddresses(boolean asServer, boolean noLoop, boolean onlyWlan) {
      ArrayList<String> addresses = new ArrayList<>();
      try {
         for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
              networkInterfaces.hasMoreElements(); ) {
            NetworkInterface intf = networkInterfaces.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
               InetAddress inetAddress = enumIpAddr.nextElement();
               String host = inetAddress.getHostAddress();

               if (onlyWlan && (!intf.getDisplayName().startsWith("ap")
                       && !intf.getDisplayName().startsWith("wlan")))
                  continue;
               if (asServer && inetAddress instanceof Inet6Address)
                  continue;
               if (noLoop && inetAddress.isLoopbackAddress())
                  continue;

               addresses.add(host);
            }
         }
      } catch (Exception ex) {
         // ignored, the addresses collected so far are returned
      }
      // An empty array is returned when nothing matches or when enumeration fails at once.
      return addresses.toArray(new String[addresses.size()]);
   }


   /**
    * Stops at the first false. An empty array gives true; a null array throws.
    */
   public static boolean allTrue(boolean[] values) {
      boolean result = true;
      for (boolean value : values) {
         if (!value) {
            result = false;
            break;
         }
      }
      return result;
   }

   /**
    * An empty or absent varargs list gives true, and the loop stops at the first null.
    */
   public static boolean allNotNull(View... views) {
      boolean result = true;
      for (View view : views) {
         if (view == null) {
            result = false;
            break;
         }
      }
      return result;
   }

   /**
    * Every callback runs on the new worker thread, not the UI thread. A null sourceUri ends the
    * thread without any callback. Otherwise the order is onLoaded, then onResized, then onSuccess
    * or onFailure, unless an IO error ends it earlier.
    */
   public static void savePhotoFromUri(Uri sourceUri, Context context, int photoIndex, PhotoCallback callback) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            if (sourceUri != null) {
               // Despite its name, this is the temp directory that holds the numbered photo files.
               File sourceFile = new File(context.getExternalFilesDir(null), "temp");
               final File destinationFile = new File(sourceFile, "foto" + photoIndex + ".jpg");
               try {
                  // Skips the copy when the Uri already points at the destination file, so an
                  // earlier result can be processed again without reading and writing the same
                  // file at once.
                  if (!destinationFile.getPath().equals(sourceUri.getPath())) {
                     sourceFile.mkdirs();
                     try (OutputStream fout = new FileOutputStream(destinationFile);
                          InputStream fin = context.getContentResolver().openInputStream(sourceUri)) {
                        byte[] b = new byte[1024];
                        int noOfBytes;
                        while ((noOfBytes = fin.read(b)) != -1) {
                           fout.write(b, 0, noOfBytes);
                        }
                        fout.flush();
                     }
                  }
                  // Called whether or not a copy was made.
                  callback.onLoaded();

               } catch (IOException e) {
                  e.printStackTrace();
                  callback.onFailure();
                  return;
               }


               Bitmap decodePhoto;
               int rotation = 0;
               // The maximum edge lengths tried in turn, from largest to smallest.
               int[] resizeDimensions = new int[]{8192, 4096, 2048, 1024, 512};
               int resizeIndex = 0;
               try {
                  ExifInterface exif = new ExifInterface(destinationFile.getPath());
                  int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                          ExifInterface.ORIENTATION_NORMAL);

                  // EXIF values 6, 3 and 8 are ExifInterface's ROTATE_90, ROTATE_180 and
                  // ROTATE_270. Mirrored or unreadable orientations leave the rotation at 0.
                  if (orientation == 6) {
                     rotation = 90;
                  } else if (orientation == 3) {
                     rotation = 180;
                  } else if (orientation == 8) {
                     rotation = 270;
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }

               decodePhoto = BitmapFactory.decodeFile(destinationFile.getPath());

               // Each pass uses the next limit. The bitmap is only scaled and the file only
               // rewritten when one of its sides exceeds that limit, so the file size is checked
               // again after each rewrite. Example: a 6000x4000 image of 5000 KiB is unchanged at
               // 8192, then becomes 4096x2730 at 4096. If it is still over 3000 KiB, the next pass
               // tries 2048.
               while (decodePhoto != null && destinationFile.length() / 1024 > 3000 && resizeIndex < resizeDimensions.length) {

                  if (decodePhoto.getWidth() > resizeDimensions[resizeIndex] ||
                          decodePhoto.getHeight() > resizeDimensions[resizeIndex]) {
                     int newHeight, newWidth;
                     if (decodePhoto.getWidth() > decodePhoto.getHeight()) { //landscape
                        // Multiplies before dividing, so integer arithmetic keeps the aspect
                        // ratio. Example: 4000 * 4096 / 6000 = 2730.
                        newHeight = decodePhoto.getHeight() * resizeDimensions[resizeIndex] / decodePhoto.getWidth();
                        decodePhoto = Bitmap.createScaledBitmap(decodePhoto, resizeDimensions[resizeIndex], newHeight, true);
                     } else { //portrait
                        newWidth = (decodePhoto.getWidth() * resizeDimensions[resizeIndex]) / decodePhoto.getHeight();
                        decodePhoto = Bitmap.createScaledBitmap(decodePhoto, newWidth, resizeDimensions[resizeIndex], true);
                     }

                     try {
                        destinationFile.createNewFile();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        decodePhoto.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        byte[] bitmapData = outputStream.toByteArray();
                        try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
                           fos.write(bitmapData);
                           fos.flush();
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                        callback.onFailure();
                        return;
                     }

                  }
                  resizeIndex++;
               }
               // Reported even when no scaling happened.
               callback.onResized();

               // A file that could not be decoded ends here, after onLoaded and onResized have
               // already fired.
               if (decodePhoto == null) {
                  callback.onFailure();
                  return;
               }

               // The pixels are rotated, so the saved image is upright no matter what its EXIF
               // orientation said.
               decodePhoto = rotateBitmap(decodePhoto, rotation);

               // The file is always rewritten at JPEG quality 90, even when neither scaling nor
               // rotation changed anything.
               try {
                  destinationFile.createNewFile();
                  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                  decodePhoto.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                  byte[] bitmapData = outputStream.toByteArray();
                  try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
                     fos.write(bitmapData);
                     fos.flush();
                  }
               } catch (IOException e) {
                  e.printStackTrace();
                  callback.onFailure();
                  return;
               }

               // The rewritten file stays on disk even when it is still too large and onFailure is
               // reported.
               if (destinationFile.length() / 1024 > 3000) {
                  callback.onFailure();
                  return;
               }
               callback.onSuccess(destinationFile);

            }
         }
      }).start();
   }

   /**
    * Rotates and writes on a worker thread, then hands the rotated bitmap to onSuccess on that
    * thread. An IO error reports onFailure instead. The source bitmap is left as it is.
    */
   public static void rotateAndSave(Bitmap bitmap, int rotation, File destFile, BitmapCallback callback) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Matrix mtx = new Matrix();
            mtx.postRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
            try {
               destFile.createNewFile();
               ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
               rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
               byte[] bitmapData = outputStream.toByteArray();
               try (FileOutputStream fos = new FileOutputStream(destFile)) {
                  fos.write(bitmapData);
                  fos.flush();
               }
            } catch (IOException e) {
               e.printStackTrace();
               callback.onFailure();
               return;
            }
            callback.onSuccess(rotatedBitmap);
         }
      }).start();
   }

   /**
    * Runs on the caller's thread and uses filtering. For 90 or 270 degrees the result has width
    * and height swapped.
    */
   public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();

      Matrix mtx = new Matrix();
      mtx.postRotate(rotation);

      return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
   }

   public interface BitmapCallback {

      void onSuccess(Bitmap result);
      void onFailure();
   }

   /**
    * For savePhotoFromUri, onLoaded and onResized report progress before the final onSuccess or
    * onFailure.
    */
   public interface PhotoCallback {
      void onSuccess(File file);
      void onFailure();
      void onResized();
      void onLoaded();
   }

}
