/*
 * Lets the user set a child's name and profile photo. The name is saved under the "baby_name"
 * preference when the save label is tapped, and read back into the input when the view is set up.
 * Tapping the photo opens a chooser that starts the camera or a gallery picker with request codes
 * 101 and 102. onActivityResult sends the result to loadCameraImage or loadImageFromIntent, which
 * show the bitmap, pass it to the static bitmapListener if one is set, and save it as profile.jpg
 * in the app-private imageDir. The directory path is shared through the static
 * AlertPlayer.imageDirectory, and loadSavedImage reads the photo back from it.
 */
package com.sydadex.elepho.ble.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.b.l;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.utils.ActivityResultListener;
import com.sydadex.elepho.ble.utils.AppUtils;
import com.sydadex.elepho.ble.utils.BitmapListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BabyProfileFragment extends l implements View.OnClickListener, ActivityResultListener {

    private TextView saveButton;
    private EditText nameInput;
    private CircleImageView photoView;

    private View rootView;

    /**
     * Request codes sent with each launch and matched in onActivityResult. A result with any other
     * code, or with a result code other than RESULT_OK, is ignored.
     */
    int takePhotoRequestCode = 101;
    int pickImageRequestCode = 102;
    /**
     * Static, so one listener is shared by every instance of this fragment and stays set until
     * setImageListener is called again. Each new photo is passed to it only when it is non-null.
     */
    private static BitmapListener bitmapListener;


    /**
     * Holds the label of the last chooser option that started a launch.
     */
    String selectedOption;

    private void showPhotoChooser() {

        // The click handler matches options by their label text, so a label changed here must also
        // be changed in the equals checks below.
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(b());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Picking any item in a setItems list closes the dialog by itself, so the two
                // launch branches leave it to close on its own.
                if (items[item].equals("Take Photo")) {
                    selectedOption = "Take Photo";
                    launchCamera();

                } else if (items[item].equals("Choose from Library")) {
                    selectedOption = "Choose from Library";
                    launchGallery();

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    private void launchCamera() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera is started through c() so that its result comes back under
        // takePhotoRequestCode. Any exception, such as no app handling the capture intent, is only
        // printed and the photo stays as it is.
        try {
            c().startActivityForResult(cameraIntent, takePhotoRequestCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchGallery(){

        Intent pickPhoto = new Intent();
        pickPhoto.setType("image/*");
        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
        c().startActivityForResult(Intent.createChooser(pickPhoto,"Select File"),pickImageRequestCode);

    }
    /**
     * Rotates about the origin and lets createBitmap fit the output to the rotated bounds, so a
     * 160x120 source turned 90 degrees comes back as 120x160. Filtering smooths the resampled
     * pixels, and the source bitmap is left unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Writes the bitmap to profile.jpg in the app-private imageDir directory, replacing any
     * earlier photo. It returns the directory's absolute path, not the file's, and loadSavedImage
     * adds the file name back.
     */
    private String saveProfileImage(Bitmap bitmap) {
        ContextWrapper cw = new ContextWrapper(b().getApplicationContext());
        // Create imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,"profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                fos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }
    /**
     * Decodes the picked content URI into a full bitmap, then shows it, hands it to the listener
     * and saves it. If data is null or decoding fails, the shown and saved photo stay as they are.
     */
    private void loadImageFromIntent(Intent data) {

        Bitmap bitmap = null;
        if (data!=null)
        {
            try
            {
                bitmap = MediaStore.Images.Media.getBitmap(b().getContentResolver(),data.getData());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (bitmap == null)
            return;
        photoView.setImageBitmap(bitmap);
        // The listener receives the same bitmap that is shown in the view.
        if (bitmapListener != null){
            bitmapListener.onBitmap(bitmap);
        }

        // Clearing the background removes the camera placeholder that loadSavedImage or the view
        // setup puts behind the view when no photo is saved.
        photoView.setBackground(null);
        // imageDirectory holds the directory, the same form loadSavedImage takes.
        AlertPlayer.imageDirectory = saveProfileImage(bitmap);
        Log.e("FragBabyProfile", " ----------- path = "+AlertPlayer.imageDirectory);

    }
    /**
     * Replaces the listener shared by all instances. Passing null stops the callbacks.
     */
    public static void setImageListener(BitmapListener listener)
    {
        bitmapListener = listener;
    }
    /**
     * A capture intent with no output URI returns only a small thumbnail in the "data" extra. It
     * is written as JPEG (quality 60) to a timestamp-named file in the app's cache so its EXIF
     * orientation can be read, and the file is deleted once read.
     */
    private void loadCameraImage(Intent data) {

        Bitmap photo = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        // A timestamp name keeps each capture's temporary file apart from earlier ones.
        File file = new File(b().getCacheDir(), System.currentTimeMillis() + ".jpg");
        try
        {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(byteArrayOutputStream.toByteArray());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A missing tag or an unreadable file gives UNDEFINED. Only 90, 180 and 270 rotate the
        // bitmap; mirrored or transposed orientations fall to default and are left as they are.
        int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED
                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        // The file is needed only for the EXIF read above, so it is removed before the bitmap is
        // rotated.
        file.delete();
        // For example, ORIENTATION_ROTATE_90 sends a 160x120 thumbnail through rotateBitmap, which
        // returns a 120x160 one.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                Log.e("FragBabyProfile", " ------- 270 degree ");
                photo = rotateBitmap(photo, 270);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                Log.e("FragBabyProfile", " ------- 180 degree ");
                photo = rotateBitmap(photo, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                Log.e("FragBabyProfile", " ------- 90 degree ");
                photo = rotateBitmap(photo, 90);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                Log.e("FragBabyProfile", " ------- NORMAL ");
                // falls through to the default log
            default:
                Log.e("FragBabyProfile", " ------- default ");
                break;
        }

        AlertPlayer.imageDirectory = file.getAbsolutePath();
        photoView.setImageBitmap(photo);

        if (bitmapListener != null){
            bitmapListener.onBitmap(photo);
        }


        photoView.setBackground(null);

        // Saves the rotated bitmap, so the app-private copy is upright.
        AlertPlayer.imageDirectory = saveProfileImage(photo);
        Log.e("FragBabyProfile", " -------------- path = "+AlertPlayer.imageDirectory);

    }

    /**
     * Looks up the save label, name input and photo view in the inflated layout, and routes clicks
     * on the label and the photo to onClick. Every other method that touches these fields depends
     * on this having run.
     */
    private void bindViews(View rootView) {

        saveButton = (TextView) rootView.findViewById(R.id.tv_save_baby_name);
        nameInput = (EditText) rootView.findViewById(R.id.edt_baby_name);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for Done marks the action as handled, so the keyboard's default
                // Done handling does not run. Other actions return false and keep their default
                // behavior.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true;
                }

                return false;
            }
        });
        saveButton.setOnClickListener(this);

        photoView = (CircleImageView) rootView.findViewById(R.id.img_set_baby);
        photoView.setOnClickListener(this);
    }
    /**
     * Takes a directory, not a file path, and looks for profile.jpg inside it. If the file exists,
     * it is decoded and shown with the background cleared. If it is missing, or reading it throws,
     * the camera placeholder is set as the background instead.
     */
    private void loadSavedImage(String path){

        Bitmap bitmap = null;
        try {
            File f=new File(path, "profile.jpg");
            if (f.exists()){
                Log.e("FragBabyProfile", " -------------- path  exists ");
                FileInputStream in = new FileInputStream(f);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                photoView.setImageBitmap(bitmap);
                photoView.setBackground(null);
            }
            else {
                Log.e("FragBabyProfile", " -------------- path  not exists ");
                photoView.setBackground(d().getDrawable(R.drawable.baby_camera_small));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            photoView.setBackground(d().getDrawable(R.drawable.baby_camera_small));
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without attaching it to container. bindViews then fills the view
        // fields that a(View, Bundle) and the click handler use.
        rootView = inflater.inflate(R.layout.frag_baby_profile, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        Log.e("FragBabyProfile", " -------------- path = "+AlertPlayer.imageDirectory);



        // A missing or empty stored name leaves the field empty with a hint. Otherwise, the stored
        // name is placed in the field for editing.
        String babyName = AppController.getPreferences().getString("baby_name","");
        if (TextUtils.isEmpty(babyName)){
            nameInput.setHint(d().getString(R.string.add_your_child_s_name));
        }
        else {
            nameInput.setText(babyName);
        }

        // The directory that saveProfileImage writes is assigned just before the check, so the
        // check always passes. A missing photo is handled inside loadSavedImage.
        AlertPlayer.imageDirectory = c().getDir("imageDir", Context.MODE_PRIVATE).getAbsolutePath();
        if (AlertPlayer.imageDirectory != null && !AlertPlayer.imageDirectory.equals("")) {
            loadSavedImage(AlertPlayer.imageDirectory);
        }
        else {
            photoView.setBackground(d().getDrawable(R.drawable.baby_camera_small));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled camera or picker returns a result code other than RESULT_OK, so the current
        // photo is kept.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == pickImageRequestCode) {
                loadImageFromIntent(data);
            }
            else if (requestCode == takePhotoRequestCode) {

                loadCameraImage(data);
            }
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Hands this fragment to MainActivity.setActivityResultListener. The camera and gallery
        // results are handled in this fragment's onActivityResult, its ActivityResultListener
        // method.
        MainActivity.setActivityResultListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id){

            case R.id.tv_save_baby_name:

                String name = nameInput.getText().toString();
                // A name made only of spaces is neither equal to "" nor empty, so it is saved as
                // typed.
                if (name.equals("") || TextUtils.isEmpty(name)){
                    nameInput.setError("empty!");
                }
                else {

                    // apply writes the preference in the background. The same "baby_name" key is
                    // read back when the view is set up again.
                    AppController.getPreferences().edit().putString("baby_name", name).apply();
                    AppUtils.hideKeyboard(c());
                    Toast.makeText(c(), "Saved!", Toast.LENGTH_SHORT).show();
                }
                break;


            case R.id.img_set_baby:
                // Each pick goes through the same save path, so a new photo replaces the saved
                // profile.jpg.
                showPhotoChooser();
                break;


        }
    }

}
