/*
 * Lists the JPEG files in the app's external files directory, newest first, and shows a tapped
 * photo in an image view that belongs to the host activity. onViewCreated binds the list and the
 * empty-state text, sizes the list for the current orientation and asks for storage access.
 * onStart rescans the directory on every start, so files added while the fragment was stopped show
 * up. The click listener rebuilds the file path from the tapped name and photoDir, so it depends
 * on onStart having set photoDir first.
 */
package app.battery;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.battery2.StorageUtils;

import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

public class PhotoListFragment extends Fragment {
    ListView fileList;
    TextView emptyText;
    /**
     * Directory path that ends in a separator and is set in onStart; file names are appended to it
     * directly.
     */
    String photoDir = "";
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // show the selected photo
            String selectedFromList = ((TextView) view).getText().toString();
            // Names are listed without their extension, so the lowercase .jpg suffix is added back
            // to rebuild the file name.
            String photoPath = selectedFromList + ".jpg";
            File imgFile = new File(photoDir + photoPath);
            // decodeFile returns null when the file cannot be decoded, and setImageBitmap(null)
            // then leaves the image view empty.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            // The image view is looked up in the activity rather than in this fragment's view, so
            // the activity layout must contain imageZoom.
            ImageView imageView = getActivity().findViewById(R.id.imageZoom);
            imageView.setImageBitmap(myBitmap);
        }
    };

    /**
     * Shows exactly one of the two views: the empty text or the list.
     */
    private void setEmptyVisible(boolean empty) {
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        fileList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void setupTitle() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(Boolean.FALSE);
        mainActivity.setActionBarTitle(getResources().getString(R.string.nav_photos));
        mainActivity.enableDrawerIndicator();
    }

    @Override
    public void onStart() {
        super.onStart();
        setupTitle();
        // With an empty type, getExternalFilesDir gives the root of the app-specific external
        // files directory.
        photoDir = getActivity().getApplicationContext().getExternalFilesDir("") + File.separator;
        Log.d("Files", "Path: " + photoDir);
        File[] listFiles = new File(photoDir).listFiles();
        // listFiles returns null when the path is not a readable directory, so both null and an
        // empty array lead to the empty text.
        if (listFiles == null || listFiles.length == 0) {
            setEmptyVisible(true);
            return;
        }
        // newest first
        Arrays.sort(listFiles, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                // Comparing with > and < avoids the overflow that casting a long difference to int
                // could cause. For example, a file modified at 200 sorts before one modified at
                // 100.
                if (file.lastModified() > file2.lastModified()) {
                    return -1;
                }
                if (file.lastModified() < file2.lastModified()) {
                    return 1;
                }
                return 0;
            }
        });
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < listFiles.length; i++) {
            // The test ignores case and matches .JPG anywhere in the name. For example, photo.jpg
            // and Photo.JPG both pass, but photo.png does not.
            if (listFiles[i].getName().toUpperCase().contains(".JPG")) {
                // Keeps the text before the first dot. For example, trip.jpg is listed as trip.
                arrayList.add(listFiles[i].getName().split(Pattern.quote("."))[0]);
            }
        }
        // Visibility was decided before filtering, so a folder that holds only non-JPEG files
        // shows the list, but with no entries.
        setEmptyVisible(false);
        fileList.setAdapter(new ArrayAdapter(getActivity(), R.layout.list_item, arrayList));
        fileList.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        fileList = view.findViewById(R.id.wifiDeviceList);
        emptyText = view.findViewById(R.id.noPhotosXml);
        // In landscape the width is fixed and in portrait the height is fixed, each at 15 ×
        // log_button_width.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The pixel size comes from the dimension resource. For example, a log_button_width of 20
        // px gives a list side of 300 px.
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.log_button_width);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = dimensionPixelSize * 15;
        } else {
            layoutParams.height = dimensionPixelSize * 15;
        }
        fileList.setLayoutParams(layoutParams);
        StorageUtils.checkWriteStorage(getActivity());
        StorageUtils.requestReadStorage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_photos, viewGroup, false);
    }
}
