/*
 * Lets the user lay sticker images over a photo and save the result as an image file. onCreate
 * loads the photo named by the "photoUri" extra into a PhotoEditorView, wraps it in a PhotoEditor,
 * and fills a three-column grid from stickerIds. Tapping a grid cell adds that sticker's bitmap to
 * the editor. The done menu item runs savePhoto, which writes the edited image to external
 * storage, registers it with the media store and closes the screen. sharePhoto saves the same way
 * and then opens a share chooser. Both save paths use mPhotoEditor, so they rely on onCreate
 * having run first.
 */
package com.priteza.unlimited.profile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.R;
import com.priteza.unlimited.subscriptions.UpgradeActivity;
import com.priteza.unlimited.util.Helper;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EditPhotoActivity extends AppCompatActivity {
    private PhotoEditor mPhotoEditor;
    private PhotoEditorView mPhotoEditorView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * Holds drawable ids in display order; grid position n shows and adds stickerIds.get(n), so
     * the adapter and the click listener must see the same list.
     */
    private List<Integer> stickerIds;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);

        Toolbar toolbar = findViewById(R.id.tbEditPhoto);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        setSupportActionBar(toolbar);

        // Setup the Photoeditor view to hold the selected photo
        mPhotoEditorView = findViewById(R.id.photoEditorView);
        Intent intent = getIntent();
        // Without the extra, the source view keeps whatever image the layout gives it.
        if(intent.getStringExtra("photoUri") != null) {
            mPhotoEditorView.getSource().setImageURI(Uri.parse(intent.getStringExtra("photoUri")));
        }

        mPhotoEditor = new PhotoEditor.Builder(this, mPhotoEditorView)
                .setPinchTextScalable(true)
                .build();

        // RV setup
        recyclerView = findViewById(R.id.rvStickers);
        recyclerView.setHasFixedSize(true);
        // With three columns, the 15 stickers below fill five rows.
        layoutManager  = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        stickerIds = new ArrayList<>();
        stickerIds.add(R.drawable.sticker_360waver);
        stickerIds.add(R.drawable.sticker_540waver);
        stickerIds.add(R.drawable.sticker_720waver);
        stickerIds.add(R.drawable.sticker_elitewaver);
        stickerIds.add(R.drawable.sticker_certified);
        stickerIds.add(R.drawable.sticker_brushwork);
        stickerIds.add(R.drawable.sticker_waves_on_swim);
        stickerIds.add(R.drawable.sticker_heart_mywaves);
        stickerIds.add(R.drawable.sticker_spinnin_on_em);
        stickerIds.add(R.drawable.sticker_raggedup);
        stickerIds.add(R.drawable.sticker_wolfin);
        stickerIds.add(R.drawable.sticker_wolfinainteasy);
        stickerIds.add(R.drawable.sticker_washstyle);
        stickerIds.add(R.drawable.sticker_freshcut);
        stickerIds.add(R.drawable.sticker_swirl_king);

        // The adapter keeps this same list instance rather than a copy, so its add and remove
        // methods also change stickerIds.
        mAdapter = new StickerRecyclerAdapter(this, stickerIds);
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, final int position) {

                        SharedPreferences prefs = getSharedPreferences("EveryWaver", Context.MODE_PRIVATE);
                        prefs.getInt("account_value", 0);

                        // The cast requires every sticker resource to load as a BitmapDrawable;
                        // any other drawable type throws ClassCastException.
                        BitmapDrawable draw = (BitmapDrawable) getDrawable(stickerIds.get(position));
                        // Each tap adds a new layer, so tapping the same cell twice places two
                        // copies.
                        mPhotoEditor.addImage(draw.getBitmap());

                    }

                    @Override public void onLongItemClick(View view, int position) {
                    }
                })
        );

    }

    /**
     * The layout is inflated against the content root without being attached, so the dialog can
     * take it as its own view. The upgrade button starts UpgradeActivity and does not dismiss the
     * dialog.
     */
    public void showUpsellDialog(final int stickerId){

        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.upsell_dialog, viewGroup, false);

        LinearLayout llBackground = dialogView.findViewById(R.id.llUpsellBackground);
        TextView tvTitle = dialogView.findViewById(R.id.tvUpsellDialogTitle);
        TextView tvMessage = dialogView.findViewById(R.id.tvUpsellDialogMessage);
        Button btnUpgrade = dialogView.findViewById(R.id.btnUpgrade);


        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent upgradeActivity = new Intent(EditPhotoActivity.this, UpgradeActivity.class);
                startActivity(upgradeActivity);

            }
        });

        // Setting any listener makes the background clickable, so taps on it are consumed there.
        llBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        tvTitle.setText("Sticker Locked");
        tvMessage.setText("Please upgrade your EveryWaver membership to use premium stickers!");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // No reference to the dialog is kept, so only the user can dismiss it.
        builder.show();

    }

    /**
     * Returns without doing anything when Helper.hasPermissionToDownload is false. If write
     * permission is missing, it asks for it with request code 0 and returns. This class does not
     * override onRequestPermissionsResult, so the user must tap done again after granting.
     */
    private void savePhoto(){

        if(Helper.hasPermissionToDownload(this)) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                return;
            }

            // The file goes in the external storage root under an 18-character random name with no
            // extension. The result arrives later through the listener.
            mPhotoEditor.saveAsFile(Environment.getExternalStorageDirectory() + "/" + randomFileName(), new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    Toast.makeText(EditPhotoActivity.this, "Photo saved successfully!", Toast.LENGTH_SHORT).show();
                    // Decodes the saved file and inserts a copy into MediaStore, then scans the
                    // original path so galleries list it. The activity closes only on success. On
                    // failure it stays open and only a log line is written.
                    Bitmap savedBitmap = BitmapFactory.decodeFile(imagePath);
                    MediaStore.Images.Media.insertImage(getContentResolver(), savedBitmap, "EveryWaver", "EveryWaver Studio");
                    MediaScannerConnection.scanFile(EditPhotoActivity.this,
                            new String[]{imagePath}, new String[]{"image/jpeg"}, null);
                    finish();
                }

                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("PhotoEditor", "Failed to save Image");
                }
            });
        }

    }

    /**
     * Builds an 18-character name from 36 uppercase letters and digits. nextFloat is in [0,1), so
     * the index is floor(f*36) in 0..35. For example, f=0.5 gives index 18, 'S', and f=0.99 gives
     * 35, '0'. Existing files are not checked for the same name.
     */
    public static String randomFileName() {

        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        String candidateChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        int fileNameSize = 18;

        while (sb.length() < fileNameSize) { // length of the random string.
            int index = (int) (random.nextFloat() * candidateChars.length());
            sb.append(candidateChars.charAt(index));
        }

        return sb.toString();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Saving finishes asynchronously, so the activity closes from the save callback rather
            // than here.
            case R.id.menu_edit_done:
                savePhoto();
                return true;
            // Triggered by the toolbar's close icon; it ends the screen and drops unsaved edits.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unlike savePhoto, it returns silently when write permission is missing instead of requesting
     * it. Otherwise it saves and registers the file the same way, then sends it through a chooser.
     */
    private void sharePhoto(){
        if(Helper.hasPermissionToDownload(this)) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            mPhotoEditor.saveAsFile(Environment.getExternalStorageDirectory() + "/" + randomFileName(), new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    Bitmap savedBitmap = BitmapFactory.decodeFile(imagePath);
                    MediaStore.Images.Media.insertImage(getContentResolver(), savedBitmap, "EveryWaver", "EveryWaver Studio");
                    MediaScannerConnection.scanFile(EditPhotoActivity.this,
                            new String[]{imagePath}, new String[]{"image/jpeg"}, null);

                    // The Uri is parsed straight from the file path string returned by the editor.
                    Uri imageUri = Uri.parse(imagePath);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(intent, "Share photo"));

                    // finish runs right after the chooser is started, so the editor closes while
                    // the share target is open.
                    finish();
                }

                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("PhotoEditor", "Failed to save Image");
                }
            });
        }
    }
}
