/*
 * UI helpers for choosing a profile photo and preparing its bitmap. showProfilePhotoDialog lists
 * only the actions whose Runnable is given and runs the one picked, and handleBlockedPermission
 * shows a toast and a dialog that can open this app's system settings page. scaleDown and
 * rotateBitmap work on bitmaps independently: one resizes so neither side is above 1024 pixels,
 * the other applies an EXIF orientation code.
 */
package com.branetro.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import au.com.branetro.R;

import com.branetro.helper.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProfilePhotoHelper {

    private static final String TAG = ProfilePhotoHelper.class.getSimpleName();

    public static void showProfilePhotoDialog(final Context context, Runnable takePhoto, Runnable chooseFromGallery, Runnable clearPhoto) {
        if (context == null) return;

        List<String> actions = new ArrayList<>();
        // slots runs parallel to actions: entry i records which action the i-th list item stands
        // for, so positions stay right when some callbacks are null.
        List<Integer> slots = new ArrayList<>();
        if (takePhoto != null) {
            actions.add(context.getString(R.string.take_photo));
            slots.add(0);
        }
        if (chooseFromGallery != null) {
            actions.add(context.getString(R.string.choose_photo));
            slots.add(1);
        }
        if (clearPhoto != null) {
            actions.add(context.getString(R.string.remove_photo));
            slots.add(2);
        }

        String[] options = actions.toArray(new String[0]);
        // With no callbacks there is nothing to offer, so no dialog is created.
        if (options.length == 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // The item index is mapped to its slot in a fixed order: take photo, gallery, then remove.
        builder.setItems(options, (dialogInterface, i) -> {
            // E.g. with only chooseFromGallery and clearPhoto given, item 0 maps to slot 1 and
            // item 1 to slot 2.
            switch (slots.get(i)) {
                case 0:
                    if (takePhoto != null) {
                        takePhoto.run();
                    }
                    break;
                case 1:
                    if (chooseFromGallery != null) {
                        chooseFromGallery.run();
                    }
                    break;
                case 2:
                    if (clearPhoto != null) {
                        clearPhoto.run();
                    }
                    break;
            }
        });
        builder.show();
    }

    public static void handleBlockedPermission(Context context) {
        if (context == null) return;
        // The toast shows at once, before the dialog explaining how to grant the permission.
        Toast.makeText(context, R.string.permission_blocked, Toast.LENGTH_SHORT).show();
        // the user has previously denied the permission and has selected never ask again
        // in order to allow the permission, we can send them to the app settings
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setMessage(context.getString(R.string.profile_photo_never_ask_message, "Family Zone Connect"))
                .setPositiveButton(R.string.open_settings, (dialogInterface, i) -> {
                    // The intent opens this app's details page in system settings, found through a
                    // "package" URI of the context's package name.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                })
                .setNeutralButton(R.string.later, null)
                .show();
    }

    public static Bitmap scaleDown(Bitmap realImage) {
        if (realImage == null) return null;
        // The ratio fits both sides within 1024 and keeps the aspect: 4000x3000 gives 0.256 and
        // 1024x768, while a smaller 500x250 is scaled up by 2.048 to 1024x512.
        int maxImageSide = 1024;
        float ratio = Math.min(maxImageSide / (float) realImage.getWidth(), maxImageSide / (float) realImage.getHeight());
        final int newWidth = Math.round(ratio * realImage.getWidth());
        final int newHeight = Math.round(ratio * realImage.getHeight());
        // Guards sizes that round to zero, e.g. 1x5000 gives width round(0.2048) = 0, which
        // createScaledBitmap would reject.
        if (newWidth <= 0 || newHeight <= 0) return null;
        // The input bitmap is not recycled here; the caller still owns it.
        realImage = Bitmap.createScaledBitmap(realImage, newWidth, newHeight, true);
        return realImage;
    }

    public static Bitmap rotateBitmap(final Bitmap src, int orientation) {
        Bitmap bmp = src;

        Matrix matrix = new Matrix();
        // Each EXIF code maps to a matrix: three plain rotations, with -90 equal to 270, and
        // mirrored cases built as a rotation followed by a horizontal mirror, e.g. FLIP_VERTICAL
        // is 180 degrees then a mirror.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                // Normal, undefined or unknown codes return the same bitmap untouched, with
                // nothing recycled.
                return src;
        }

        try {
            // On success the source bitmap is recycled, so callers must not use src afterwards and
            // must use the returned one.
            Bitmap newBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            bmp.recycle();
            bmp = newBitmap;
        } catch (OutOfMemoryError err) {
            // On out-of-memory, src is neither changed nor recycled and is returned as it was.
            Logger.get().e(TAG, "Ran out of memory while rotating bitmap, returning original instead");
        }
        return bmp;
    }
}
