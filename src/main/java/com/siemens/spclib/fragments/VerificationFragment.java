package com.siemens.spclib.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.FileProvider;

import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class VerificationFragment extends PropertyFragment {
    public static final int PERMISSIONS_REQUEST_CODE_EXPORT = 1;

    /**
     * Helper method which provides a share option for both views.
     *
     * @param exportFiles An array with the {@code Uri} files to share.
     * @param mimeType The permitted mime types.
     */
    public void exportFileURIs(ArrayList<Uri> exportFiles, String mimeType) {
        // The chooser opens even when the list is empty, since the caller always passes the
        // collected list.
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, exportFiles);
        sendIntent.setType(mimeType);
        getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.str_share)));
    }

    /**
     * Sets whether the fragment should contribute menu items to the options menu.
     * Furthermore the general fragment settings.
     *
     * @param savedInstanceState Stored fragment settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
    }

    /**
     * Called when the fragment should create its options menu.
     *
     * @param menu The options menu in which items can be placed.
     * @param inflater A {@code MenuInflater} to inflate the layout.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other fragments. Identifiers other than the two below end up with
        // an empty menu.
        menu.clear();

        // This item should be displayed when the user is in stored data view.
        if (identifier.equals("showVerificationData")) {
            inflater.inflate(R.menu.sharing, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
        // This item should be displayed when the user is in live data view.
        else if (identifier.equals("showVerificationLive")) {
            inflater.inflate(R.menu.sharing_live, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * This hook is called whenever an item in the ActionBar menu is selected.
     *
     * @param item The item being handled.
     * @return {@code true} if the menu item was handled, {@code false} otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // dataType 0 means the item is not a share action. Otherwise the code is matched against
        // each item's DATA_TYPE: 1 and 2 are audio, 20 to 22 are images.
        String fileNameTemplate = null;
        int dataType = 0;
        String mimeType = null;

        // Audio recording before the alarm.
        if (item.getItemId() == R.id.menu_pre_event_audio) {
            fileNameTemplate = "vzone%d_pre_event_audio.m4a";
            dataType = 1;
            mimeType = "audio/mp4";
        }
        // Selected images which where recorded before the alarm.
        if (item.getItemId() == R.id.menu_pre_event_images) {
            // Image templates take two arguments: the zone index and the image id.
            fileNameTemplate = "vzone%d_pre_event_image_%s.jpg";
            dataType = 21;
            mimeType = "image/jpeg";
        }
        // Selected images which have been recorded after the alarm.
        if (item.getItemId() == R.id.menu_post_event_images) {
            fileNameTemplate = "vzone%d_post_event_image_%s.jpg";
            dataType = 22;
            mimeType = "image/jpeg";
        }
        // Audio recording after the alarm.
        if (item.getItemId() == R.id.menu_post_event_audio) {
            fileNameTemplate = "vzone%d_post_event_audio.m4a";
            dataType = 2;
            mimeType = "audio/mp4";
        }
        // The live image selected by the user.
        if (item.getItemId() == R.id.menu_live_image) {
            fileNameTemplate = "vzone%d_live_image.jpg";
            dataType = 20;
            mimeType = "image/jpeg";
        }

        // Check if a possible sharing operation is selected so prepare the data.
        if (dataType > 0) {

            ArrayList<Uri> exportFiles = new ArrayList<>();
            // The index must be a decimal string, or Integer.valueOf throws.
            int vzoneIndex = Integer.valueOf(index);

            for (Map item_data : AppModel.getInstance().getCurrentModel().getVzoneDataItems()) {

                // Check if data for that vzone are searched.
                if (Integer.valueOf((String) item_data.get("VZONE_ID")) != vzoneIndex) {
                    continue;
                }

                // Check if the data type is searched.
                if (Integer.valueOf((String) item_data.get("DATA_TYPE")) != dataType) {
                    continue;
                }

                byte[] data = (byte[])item_data.get("data");
                if (data != null) {
                    String fileName;
                    String imageId = (String)item_data.get("IMAGE_ID");

                    // String.format ignores extra arguments, so passing the image id to a template
                    // without %s is harmless. For example, zone 3 with image id "7" gives
                    // "vzone3_pre_event_image_7.jpg".
                    if (imageId == null) {
                        fileName = String.format(fileNameTemplate, vzoneIndex);
                    } else {
                        fileName = String.format(fileNameTemplate, vzoneIndex, imageId);
                    }

                    // Create a place where to store the file.
                    try {
                        // Files go to filesDir/export. The FileProvider with authority packageName
                        // + ".provider" must expose this directory, or getUriForFile throws.
                        File exportDir = new File(getContext().getFilesDir(), "export");
                        if (!exportDir.exists()) {
                            exportDir.mkdirs();
                        }

                        File file = new File(exportDir, fileName);
                        // An existing file with the same name is overwritten, so repeated shares
                        // reuse the same names.
                        try (FileOutputStream outputFile = new FileOutputStream(file)) {
                            outputFile.write(data);
                        }

                        Uri fileUri =FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
                        exportFiles.add(fileUri);
                    } catch (IOException e) {
                        // A file that fails to write is logged and skipped, and the remaining
                        // files are still shared.
                        Log.e("SPC", "Storing images for sharing caused exception " + e);
                    }
                }
            }

            exportFileURIs(exportFiles, mimeType);

            // Returns true only for the five share items. Any other item falls through to false.
            return true;
        }

        return false;
    }
}
