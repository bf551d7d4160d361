package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Has the system camera write a photo to a new file (named by the input) in the photo folder.
 * The result is that file's content uri, or null when the shot was cancelled.
 */
public class CameraContract extends ActivityResultContract<String, Uri> {
    private Uri output;

    @Override
    public Intent createIntent(Context context, String fileName) {
        File file = new File(AppUtils.getPhotoDir(context), fileName);
        output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK ? output : null;
    }
}
