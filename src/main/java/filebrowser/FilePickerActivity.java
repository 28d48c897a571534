package filebrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.files.BaseFileBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the browser that createBrowser builds from the intent's extras and returns what is picked:
 * one file as the result's data, several as "lplayer.intent.PATHS" (URI strings) with
 * EXTRA_ALLOW_MULTIPLE set, which is what AppUtils.getUrisFromIntent reads.
 */
public abstract class FilePickerActivity<T> extends AppCompatActivity implements BaseFileBrowser.SelectionCallback {
    public static final String EXTRA_START_PATH = "lplayer.intent.START_PATH";
    public static final String EXTRA_MODE = "lplayer.intent.MODE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "lplayer.intent.ALLOW_CREATE_DIR";
    public static final String EXTRA_PATHS = "lplayer.intent.PATHS";

    protected abstract BaseFileBrowser<T> createBrowser(String path, int browserType, boolean multipleSelection, boolean showSort,
                                                        boolean allowFolders, boolean allowCreate, int nameMode);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving before anything is picked returns nothing.
        setResult(RESULT_CANCELED);
        // A recreated activity gets its browser back from the fragment manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            BaseFileBrowser<T> browser = createBrowser(intent.getStringExtra(EXTRA_START_PATH),
                    intent.getIntExtra(EXTRA_MODE, 0), intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false),
                    true, false, intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false), 0);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commit();
        }
    }

    @Override
    public void onFilePicked(Uri uri) {
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    @Override
    public void onFilesPicked(List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) paths.add(uri.toString());
        Intent result = new Intent()
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putStringArrayListExtra(EXTRA_PATHS, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
