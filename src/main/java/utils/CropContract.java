package utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Asks the system crop screen for a cut of the given aspect ratio, scaled to size x size and
 * written to a new file in the photo folder. The result is that file's uri, or null when cancelled.
 */
public class CropContract extends ActivityResultContract<CropParams, Uri> {
    private Uri output;

    @Override
    public Intent createIntent(Context context, CropParams params) {
        File file = new File(AppUtils.getPhotoDir(context), AppUtils.generateFileName() + "_crop.jpg");
        output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(params.uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", params.aspectX);
        intent.putExtra("aspectY", params.aspectY);
        intent.putExtra("outputX", params.size);
        intent.putExtra("outputY", params.size);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The output uri rides in the clip data too, so the write grant reaches the crop app
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK ? output : null;
    }
}
