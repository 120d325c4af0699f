/*
 * Shows a bottom-sheet form to add, edit or import a radio stream with a name, a URL and an
 * optional image URL. setupDialog reads the form type and stream values from the fragment
 * arguments, fills the fields and attaches the button listeners that suit that type. In add and
 * import mode the add button checks the input and starts CheckURLType. CheckURLType probes the URL
 * over HTTP and either saves a single stream or hands the URL to ImportFormURL, which parses a
 * playlist into importStreams. One parsed station is saved directly, and several are offered in
 * displayListDialog. Each path that stores, updates or deletes a stream goes through
 * Application.datasource, then reloads Application.streamItems and dismisses the sheet.
 */
package de.garvitec.radionerd;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dalmerel.roundedletterview.RoundedLetterView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rilixtech.materialfancybutton.MaterialFancyButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet whose view fields are all set in setupDialog, and which the two AsyncTasks and the
 * dialog handlers below read later. Only code that runs after setupDialog may touch them.
 */
public class MediaAddFragment extends BottomSheetDialogFragment {

    /**
     * The form used when no arguments set another type.
     */
    public int formtype = FORMTYPE_ADD;
    /**
     * Form type codes compared with the value of the "formtype" argument. A Bundle without that
     * key yields 0, which matches none of them, so setupDialog then attaches no click listener to
     * the add or delete button.
     */
    public static int FORMTYPE_ADD = 1;
    public static int FORMTYPE_EDIT = 2;
    public static int FORMTYPE_IMPORT = 3;
    private static int FORMTYPE_CREATE;
    /**
     * Database id of the stream being edited. It is read only in edit mode and passed to
     * datasource.getStream.
     */
    private int id = 0;
    /**
     * Position of the edited stream in the shared stream list. The delete handler compares it with
     * Application.currentMediaListId and resets that id to 0 when they match.
     */
    private int listid = 0;
    private MaterialFancyButton btn_add, btn_delete;
    private IconicsDrawable btnIconOK, btnIconAdd, btnIconDelete;
    private TextView txt_title;
    private EditText txt_name, txt_url;
    private ProgressBar progress_img_imageurl;
    private RoundedLetterView rlv_imageurl;
    private ImageView img_imageurl;
    private FloatingActionButton img_imageurl_edit;
    /**
     * Starts as an item with three empty strings and is replaced from the arguments. In edit mode
     * getStream may return null here, so the update, delete and image-edit handlers close the
     * sheet when it is null instead of using it.
     */
    private StreamItem currStream = new StreamItem("", "", "");
    /**
     * Set only from the ADD arguments. When true, setupDialog ends by clicking the add button
     * itself, so validation and the URL check run without any user input.
     */
    private Boolean submit = false;
    /**
     * Playlist format detected from the first line by ImportFormURL. It is written and then read
     * within the same parsing loop on the background thread.
     */
    private int filetype;
    private static final int FILETYPE_TXT = 1;
    private static final int FILETYPE_PLS = 2;
    private static final int FILETYPE_M3U = 3;
    private static final int FILETYPE_M3U8 = 4;
    /**
     * Image URL passed in the ADD arguments. ImportFormURL gives it to every PLS and M3U station
     * it parses, and an empty string is used when it is null.
     */
    private String imageurl_add;
    /**
     * Red error icon that replaces the image whenever an image load fails.
     */
    private IconicsDrawable drawable_error;
    /**
     * Stations found by the last ImportFormURL run. displayListDialog indexes into it by the
     * positions the user has checked.
     */
    private ArrayList<StreamItem> importStreams = new ArrayList<>();
    /**
     * Results of CheckURLType. LIST sends the URL on to ImportFormURL, STREAM saves it as typed,
     * ERROR asks whether to save it anyway, and NETWORK_ERROR only shows a toast.
     */
    private static final int URL_TYPE_LIST = 1;
    private static final int URL_TYPE_STREAM = 2;
    private static final int URL_TYPE_ERROR = 3;
    private static final int URL_TYPE_NETWORK_ERROR = 4;

    /**
     * Builds the sheet in a fixed order: inflate the layout, read the arguments into formtype and
     * currStream, look up the views, then attach the listeners for the form type. It ends by
     * forcing the sheet open and, when requested, auto-submitting. The listeners read the view
     * fields, so they only work after the lookups.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // The view is inflated without a parent because setContentView attaches it. Its parent,
        // the sheet container, exists only after that call, which the layout-params lookup below
        // relies on.
        View contentView = View.inflate(getContext(), R.layout.media_add, null);
        dialog.setContentView(contentView);

        // Asks for the soft keyboard to be visible as soon as the sheet opens, so the user can
        // type the name or URL right away.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        //Init Icons
        btnIconOK = new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_done).color(Color.WHITE).sizeDp(16);
        btnIconAdd = new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_add).color(Color.WHITE).sizeDp(16);
        btnIconDelete = new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_delete).color(Color.WHITE).sizeDp(16);

        // Arguments are optional. Without them formtype stays FORMTYPE_ADD and currStream stays
        // the empty item, which gives a blank add form with the delete button hidden.
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 for a missing key, and 0 matches none of the three branches below.
            formtype = args.getInt("formtype");
            if (formtype == FORMTYPE_EDIT) {
                this.id = args.getInt("id");
                this.listid = args.getInt("listid");
                // getStream may return null. The toast warns the user, but setup goes on, and each
                // later use of currStream in edit mode is guarded by a null check.
                this.currStream = Application.datasource.getStream(id);
                if (currStream == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                }
            } else if (formtype == FORMTYPE_IMPORT) {
                // Import mode shows the suggested name, URL and image from the arguments. Its skip
                // button, set below, closes the sheet without saving anything.
                this.currStream = new StreamItem(args.getString("name"), args.getString("url"), args.getString("imageurl"));
            } else if (formtype == FORMTYPE_ADD) {
                // With these defaults, missing keys give empty strings, so an ADD form opened with
                // only a URL shows that URL and an empty name.
                String url = args.getString("url", "");
                String text = args.getString("name", "");
                this.imageurl_add = args.getString("imageurl", "");
                // Read with a default of false, so only a caller that explicitly asks for it gets
                // the automatic submit at the end of setupDialog.
                this.submit = args.getBoolean("submit", false);
                if (url != null) {
                    this.currStream = new StreamItem(text, url, imageurl_add != null ? imageurl_add : "");
                }
            }
        }

        //Get behavior
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        // These lookups must run before any listener below, because every listener and image
        // callback reads these fields.
        txt_title = contentView.findViewById(R.id.media_add_txt_title);
        rlv_imageurl = contentView.findViewById(R.id.media_add_rlv_img);
        img_imageurl = contentView.findViewById(R.id.media_add_img);
        img_imageurl_edit = contentView.findViewById(R.id.media_add_img_name_edit);
        progress_img_imageurl = contentView.findViewById(R.id.media_add_img_imageurl_progress);
        txt_name = contentView.findViewById(R.id.media_add_txt_name);
        txt_url = contentView.findViewById(R.id.media_add_txt_url);
        btn_add = contentView.findViewById(R.id.media_add_btn_add);
        btn_delete = contentView.findViewById(R.id.media_add_btn_delete);

        // Created once here and reused by every onLoadingFailed callback below, at 50dp so it
        // fills the image area.
        drawable_error = new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_error).color(Color.RED).sizeDp(50);

        //Init Edit Image Button
        int color = getResources().getColor(R.color.accent);
        // The pencil icon uses the app's accent color. Clicks on the letter avatar and on the
        // image are forwarded to this button.
        img_imageurl_edit.setImageDrawable(new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_edit).color(color).sizeDp(18));

        //Submit on keyboard done action
        txt_url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // The Done key on the URL keyboard runs the same handler as pressing the add or update
            // button. Returning true consumes that action, and any other action returns false so
            // the default handling still applies.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE: {
                        btn_add.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        //Update letter from name
        txt_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the letter avatar in step with the first character of the name,
                // upper-cased, so typing "radio" shows "R". Clearing the field leaves the last
                // letter in place, because only non-empty text updates it.
                if (!txt_name.getText().toString().isEmpty()) {
                    rlv_imageurl.setTitleText(txt_name.getText().toString().toUpperCase().substring(0, 1));
                }
            }
        });

        // Add and import mode share the validation and the CheckURLType path on the add button.
        // They differ only in how the fields are filled and in what the second button does.
        if (formtype == FORMTYPE_ADD || formtype == FORMTYPE_IMPORT) {
            if (formtype == FORMTYPE_ADD) {
                // A new stream has nothing to delete, so the second button is removed from the
                // layout.
                btn_delete.setVisibility(View.GONE);
                if (currStream != null) {
                    txt_url.setText(currStream.getUrl());
                    txt_name.setText(currStream.getName());
                    // With an image URL, the image view takes the avatar's place and the loader
                    // fills it asynchronously. Without one, the avatar shows the first letter of
                    // the name, or nothing when the name is empty.
                    if (!currStream.getImageUrl().isEmpty()) {
                        img_imageurl.setVisibility(View.VISIBLE);
                        rlv_imageurl.setVisibility(View.INVISIBLE);
                        // The listener switches between the progress bar and the image. On start
                        // it hides the image and shows the spinner; on completion or failure it
                        // shows the image view again, with the loaded bitmap or the red error
                        // icon.
                        Application.imageLoader.loadImage(currStream.imageurl, Application.imageSize, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                // The callbacks arrive later on the UI thread, so they check the
                                // view field before touching it.
                                if (img_imageurl != null) {
                                    img_imageurl.setVisibility(View.INVISIBLE);
                                    progress_img_imageurl.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (img_imageurl != null) {
                                    img_imageurl.setVisibility(View.VISIBLE);
                                    img_imageurl.setImageDrawable(drawable_error);
                                    progress_img_imageurl.setVisibility(View.GONE);
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_image), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                if (img_imageurl != null) {
                                    img_imageurl.setVisibility(View.VISIBLE);
                                    img_imageurl.setImageBitmap(loadedImage);
                                    progress_img_imageurl.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                            }
                        });
                    } else {
                        img_imageurl.setVisibility(View.INVISIBLE);
                        rlv_imageurl.setVisibility(View.VISIBLE);
                        if (!currStream.getName().isEmpty()) {
                            rlv_imageurl.setTitleText(currStream.getName().toUpperCase().substring(0, 1));
                        }
                    }
                }
            } else if (currStream != null) {
                // Import mode fills the fields in the same way as add mode but keeps the second
                // button, which is relabelled just below.
                txt_name.setText(currStream.getName());
                txt_url.setText(currStream.getUrl());
                if (!currStream.getImageUrl().isEmpty()) {
                    img_imageurl.setVisibility(View.VISIBLE);
                    rlv_imageurl.setVisibility(View.INVISIBLE);
                    Application.imageLoader.loadImage(currStream.imageurl, Application.imageSize, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            if (img_imageurl != null) {
                                img_imageurl.setVisibility(View.INVISIBLE);
                                progress_img_imageurl.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (img_imageurl != null) {
                                img_imageurl.setVisibility(View.VISIBLE);
                                img_imageurl.setImageDrawable(drawable_error);
                                progress_img_imageurl.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_image), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (img_imageurl != null) {
                                img_imageurl.setVisibility(View.VISIBLE);
                                img_imageurl.setImageBitmap(loadedImage);
                                progress_img_imageurl.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                        }
                    });
                } else {
                    img_imageurl.setVisibility(View.INVISIBLE);
                    rlv_imageurl.setVisibility(View.VISIBLE);
                    if (!currStream.getName().isEmpty()) {
                        rlv_imageurl.setTitleText(currStream.getName().toUpperCase().substring(0, 1));
                    }
                }
                // In import mode the second button becomes "skip": it only closes the sheet, so
                // the suggested stream is not saved.
                btn_delete.setText(getResources().getString(R.string.action_skip));
                btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MediaAddFragment.this.getDialog() != null) {
                            if (MediaAddFragment.this.getDialog().isShowing()) {
                                MediaAddFragment.this.dismiss();
                            }
                        }
                    }
                });
            }

            // Add and import both use the add label and icon, while edit mode sets the update
            // label and check icon instead.
            btn_add.setText(getResources().getString(R.string.dialog_button_add));
            btn_add.setIconResource(btnIconAdd);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both checks run before the result is used, so an empty name and an empty URL
                    // each produce their own toast. These checks need only non-empty text; whether
                    // the URL works is decided by CheckURLType.
                    Boolean isValid = true;
                    String name = MediaAddFragment.this.txt_name.getText().toString();
                    if (!isValidName(name)) {
                        Toast.makeText(getContext(), getResources().getString(R.string.error_invalid_name), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    String url = MediaAddFragment.this.txt_url.getText().toString();
                    if (!isValidUrl(url)) {
                        Toast.makeText(getContext(), getResources().getString(R.string.error_invalid_url), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if (isValid) {
                        // The network probe runs off the UI thread. Saving, importing or asking
                        // the user all happen later in CheckURLType.onPostExecute, which reads the
                        // fields again.
                        new CheckURLType().execute(MediaAddFragment.this.txt_url.getText().toString());
                    }
                }
            });
        } else if (formtype == FORMTYPE_EDIT) {
            // Edit mode shows the edit title, fills the fields from the stored stream, and turns
            // the buttons into update and delete.
            txt_title.setText(getResources().getString(R.string.title_edit_stream));

            if (currStream != null) {
                txt_name.setText(currStream.getName());
                txt_url.setText(currStream.getUrl());
                if (!currStream.getImageUrl().isEmpty()) {
                    img_imageurl.setVisibility(View.VISIBLE);
                    rlv_imageurl.setVisibility(View.INVISIBLE);
                    Application.imageLoader.loadImage(currStream.imageurl, Application.imageSize, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            if (img_imageurl != null) {
                                img_imageurl.setVisibility(View.INVISIBLE);
                                progress_img_imageurl.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (img_imageurl != null) {
                                img_imageurl.setVisibility(View.VISIBLE);
                                img_imageurl.setImageDrawable(drawable_error);
                                progress_img_imageurl.setVisibility(View.GONE);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_image), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (img_imageurl != null) {
                                img_imageurl.setVisibility(View.VISIBLE);
                                img_imageurl.setImageBitmap(loadedImage);
                                progress_img_imageurl.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                        }
                    });
                } else {
                    img_imageurl.setVisibility(View.INVISIBLE);
                    rlv_imageurl.setVisibility(View.VISIBLE);
                    if (!currStream.getName().isEmpty()) {
                        rlv_imageurl.setTitleText(currStream.getName().toUpperCase().substring(0, 1));
                    }
                }
            }
            // Edit mode saves through updateStream on the existing row and never goes through
            // CheckURLType, so a changed URL is not probed.
            btn_add.setText(getResources().getString(R.string.action_update));
            btn_add.setIconResource(btnIconOK);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currStream is null when the stored stream could not be loaded, and the sheet
                    // is then simply closed.
                    if (currStream == null) {
                        dismiss();
                        return;
                    }
                    Boolean isValid = true;
                    String name = txt_name.getText().toString();
                    if (!isValidName(name)) {
                        Toast.makeText(getContext(), getResources().getString(R.string.error_invalid_name), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    String url = txt_url.getText().toString();
                    if (!isValidUrl(url)) {
                        Toast.makeText(getContext(), getResources().getString(R.string.error_invalid_url), Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if (isValid) {
                        // Only the name and URL are copied from the fields. The image URL was
                        // already written into currStream by the image dialog, so updateStream
                        // stores all three values.
                        currStream.setName(txt_name.getText().toString());
                        currStream.setUrl(txt_url.getText().toString());
                        Application.datasource.updateStream(currStream);
                        // Clearing the memory and disk caches makes later image loads fetch again
                        // instead of showing bitmaps cached under the old URLs.
                        Application.imageLoader.clearMemoryCache();
                        Application.imageLoader.clearDiskCache();
                        MediaListFragment.showSnackbar(getResources().getString(R.string.stream_updated), GoogleMaterial.Icon.gmd_done);
                        // The shared stream list is reloaded from the datasource so it matches the
                        // stored rows after the update.
                        Application.streamItems = Application.datasource.getAllStreams();
                        // The sheet is dismissed only while its dialog still exists and is
                        // showing.
                        if (MediaAddFragment.this.getDialog() != null) {
                            if (MediaAddFragment.this.getDialog().isShowing()) {
                                MediaAddFragment.this.dismiss();
                            }
                        }
                    }
                }
            });
            // In edit mode the second button keeps its layout label and gets the delete icon. It
            // asks for confirmation before anything is removed.
            btn_delete.setIconResource(btnIconDelete);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currStream == null) {
                        dismiss();
                        return;
                    }
                    // The confirmation names the stream, and only its positive button changes
                    // data; cancel just closes the question and leaves the sheet open.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getResources().getString(R.string.title_delete_stream));
                    dialog.setMessage(getResources().getString(R.string.confirm_stream_delete, currStream.getName()));
                    dialog.setPositiveButton(getResources().getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the stream being deleted is the one marked current by list
                            // position, that marker falls back to 0.
                            if (listid == Application.currentMediaListId) {
                                Application.currentMediaListId = 0;
                            }
                            // After the row is deleted, both image caches are cleared and the
                            // shared list is reloaded from the datasource, as in the update path.
                            Application.datasource.deleteStream(currStream);
                            Application.streamItems.remove(listid);
                            Application.imageLoader.clearMemoryCache();
                            Application.imageLoader.clearDiskCache();
                            MediaListFragment.showSnackbar(getResources().getString(R.string.stream_deleted), GoogleMaterial.Icon.gmd_done);
                            Application.streamItems = Application.datasource.getAllStreams();
                            if (MediaAddFragment.this.getDialog() != null) {
                                if (MediaAddFragment.this.getDialog().isShowing()) {
                                    MediaAddFragment.this.dismiss();
                                }
                            }
                        }
                    });
                    // A null listener makes cancel only close the confirmation dialog.
                    dialog.setNegativeButton(getResources().getString(R.string.action_cancel), null);
                    dialog.show();
                }
            });
        }

        // Opens a dialog for the image URL, prefilled with the current value. OK applies a changed
        // value to currStream at once and reloads the preview, but the new value reaches the
        // database only through a later save or update.
        img_imageurl_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currStream == null) {
                    dismiss();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.media_add_imageurl_dialog_title));

                // Inflating with the fragment view as parent but not attaching it gives the dialog
                // layout proper layout params, and the view is then handed to setView.
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.media_add_imageurl_dialog_layout, (ViewGroup) getView(), false);
                final EditText input = (EditText) dialogView.findViewById(R.id.input);
                if (currStream.getImageUrl() != null) {
                    input.setText(currStream.getImageUrl());
                }
                builder.setView(dialogView);

                builder.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = input.getText().toString();
                        // An unchanged URL is ignored, so pressing OK without an edit starts no
                        // reload.
                        if (!url.equals(currStream.getImageUrl())) {
                            currStream.imageurl = url;
                            // An empty URL brings back the letter avatar, which keeps whatever
                            // letter it last showed.
                            if (url.isEmpty()) {
                                img_imageurl.setVisibility(View.INVISIBLE);
                                rlv_imageurl.setVisibility(View.VISIBLE);
                            } else {
                                // Only the avatar is hidden here. The loader's onLoadingStarted
                                // then hides the image and shows the spinner until the load ends.
                                rlv_imageurl.setVisibility(View.INVISIBLE);
                                Application.imageLoader.loadImage(currStream.imageurl, Application.imageSize, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        super.onLoadingStarted(imageUri, view);
                                        if (img_imageurl != null) {
                                            img_imageurl.setVisibility(View.INVISIBLE);
                                            progress_img_imageurl.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        if (img_imageurl != null) {
                                            img_imageurl.setVisibility(View.VISIBLE);
                                            img_imageurl.setImageDrawable(drawable_error);
                                            progress_img_imageurl.setVisibility(View.GONE);
                                            // The load can finish after the sheet has closed, and
                                            // getResources needs an attached fragment, so the
                                            // toast is shown only while the fragment is added.
                                            if (MediaAddFragment.this.isAdded()) {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.error_image), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        if (img_imageurl != null) {
                                            img_imageurl.setVisibility(View.VISIBLE);
                                            img_imageurl.setImageBitmap(loadedImage);
                                            progress_img_imageurl.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        super.onLoadingCancelled(imageUri, view);
                                    }
                                });
                            }
                        }
                    }
                });
                // Cancel closes only the URL dialog and leaves currStream and the preview
                // unchanged.
                builder.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // The current window attributes are copied first so that only width and height
                // change. MATCH_PARENT makes the URL dialog span the screen width, while its
                // height wraps the content.
                AlertDialog dialog = builder.create();
                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                wmlp.copyFrom(dialog.getWindow().getAttributes());
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.show();
                dialog.getWindow().setAttributes(wmlp);
            }
        });
        // Tapping the avatar or the image opens the same image URL dialog as the pencil button.
        rlv_imageurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_imageurl_edit.callOnClick();
            }
        });
        img_imageurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_imageurl_edit.callOnClick();
            }
        });

        // Runs on every layout pass of the content, and each time it expands the sheet and sets
        // the peek height to 0. The sheet therefore opens fully, with no partly shown collapsed
        // state.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The standard bottom-sheet container from the design library holds the
                // BottomSheetBehavior that controls the sheet's state.
                BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
            }
        });

        // The automatic submit comes last, after the fields are filled and the add listener is
        // attached, so it validates and probes the values given in the arguments.
        if (submit) {
            btn_add.callOnClick();
        }
    }

    /**
     * Downloads a playlist and turns its lines into StreamItems. The first line selects the
     * format, and the format's branch then reads the lines it needs. A null result stands for no
     * connection or a read failure, and onPostExecute reports it as such.
     */
    private class ImportFormURL extends AsyncTask<String, Void, ArrayList<StreamItem>> {
        /**
         * The progress dialog is kept so onPostExecute can close it.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download, so the user sees a loading dialog until
            // onPostExecute.
            dialog = ProgressDialog.show(getActivity(), null, MediaAddFragment.this.getResources().getString(R.string.action_loading));
        }

        @Override
        protected ArrayList<StreamItem> doInBackground(String... params) {
            ArrayList<StreamItem> result = new ArrayList<>();

            // Without a connection no request is made, and the null result is shown as a
            // connection or URL error.
            if (!Application.isConnected()) {
                return null;
            }

            URL url_api = null;
            try {
                url_api = new URL(params[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection httpConnection = null;
            try {
                httpConnection = (HttpURLConnection) url_api.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The whole response is read into memory before parsing, because the PLS and M3U
                // branches look up lines by index and scan all of them.
                InputStream in = new BufferedInputStream(httpConnection.getInputStream());

                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                ArrayList<String> lines = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }

                Boolean isM3UPlaylistAndAlreadyUsed = false;
                for (int i = 0; i < lines.size(); i++) {
                    if (i == 0 && !isM3UPlaylistAndAlreadyUsed) {
                        //First Line - Detect format
                        if (lines.get(i).equals("####Stations####")) {
                            MediaAddFragment.this.filetype = FILETYPE_TXT;
                        } else if (lines.get(i).equals("[playlist]")) {
                            MediaAddFragment.this.filetype = FILETYPE_PLS;
                        } else if (lines.get(i).equals("#EXTM3U8")) {
                            MediaAddFragment.this.filetype = FILETYPE_M3U8;
                        } else if (lines.get(i).equals("#EXTM3U")) {
                            MediaAddFragment.this.filetype = FILETYPE_M3U;
                        } else {
                            //Maybe it's a M3U Playlist, but without an information tag. Treat it as M3U and check if the urls start with "http"
                            MediaAddFragment.this.filetype = FILETYPE_M3U;
                        }
                        if (lines.size() == 1) {
                            //We only have one line in the file, so we need to process directly as list
                            isM3UPlaylistAndAlreadyUsed = true;
                            i--;
                        }

                    } else {
                        if (filetype == FILETYPE_TXT) {
                            String[] split = lines.get(i).split(",");

                            if (split.length < 2) {
                                break;
                            }

                            String sname = split[0];
                            String surl = split[1];
                            String simage = "";
                            if (split.length >= 3) {
                                simage = split[2];
                            }

                            StreamItem item = new StreamItem(sname, surl, simage);
                            result.add(item);

                        } else if (filetype == FILETYPE_PLS) {
                            //get number of stations
                            int numberofstations = 0;
                            // The line starting with "NumberOfEntries=" sets the count, wherever
                            // it stands. Without one the count stays 0 and no station is read.
                            for (String l : lines) {
                                if (l.startsWith("NumberOfEntries=")) {
                                    // The text after the first '=' is the count, so
                                    // "NumberOfEntries=3" gives 3. A later matching line
                                    // overwrites an earlier one.
                                    numberofstations = Integer.valueOf(l.split("=")[1]);
                                }
                            }

                            String name;
                            String url;
                            // Stations are numbered from 1 to match the TitleN and FileN keys; for
                            // s = 2 the loop looks for "Title2=" and "File2=". The name field's
                            // text is used when a station has no title line.
                            for (int s = 1; s <= numberofstations; s++) {
                                name = MediaAddFragment.this.txt_name.getText().toString();
                                url = "";
                                for (int j = 0; j < lines.size(); j++) {
                                    if (lines.get(j).startsWith("Title" + s + "=")) {
                                        name = lines.get(j).split("=", 2)[1];
                                    } else if (lines.get(j).startsWith("File" + s + "=")) {
                                        url = lines.get(j).split("=", 2)[1];
                                    }
                                }
                                // A station number with no File line ends the loop, so entries
                                // numbered after a missing one are not read.
                                if (url.isEmpty()) {
                                    break;
                                }
                                StreamItem item = new StreamItem(name, url, imageurl_add != null ? imageurl_add : "");
                                result.add(item);
                            }

                            // The PLS branch has already scanned every line, so the outer loop is
                            // left after one pass.
                            break;
                        } else if (filetype == FILETYPE_M3U || filetype == FILETYPE_M3U8) {
                            // The check uses the first line's prefix, so both "#EXTM3U" and
                            // "#EXTM3U8" files are read in the extended format, while a file
                            // without a header is read as a plain URL list.
                            Boolean isextended = false;
                            if (lines.get(0).startsWith("#EXTM3U")) {
                                isextended = true;
                            }

                            for (int j = 0; j < lines.size(); j++) {
                                if (isextended) {
                                    //EXTENDED INFORMATION FORMAT
                                    if (lines.get(j).startsWith("#EXTINF")) {
                                        //Get the name of the station
                                        String[] split_temp = lines.get(j).split(":");
                                        // Slot 0 holds the station name and slot 1 its URL; the
                                        // third slot is never filled.
                                        String[] temp_name_url = new String[3];

                                        // In "#EXTINF:-1,Radio" the name follows the first comma.
                                        // A line without a comma is split on ':', and a name is
                                        // taken only when there are exactly three parts.
                                        // "#EXTINF:-1:Radio" gives ["#EXTINF", "-1", "Radio"] and
                                        // the name "Radio". Otherwise, and for an empty name, the
                                        // text of the name field is used.
                                        String title = lines.get(j).substring(lines.get(j).indexOf(',') + 1);
                                        if (lines.get(j).contains(",") && !title.isEmpty()) {
                                            temp_name_url[0] = title;
                                        } else if (split_temp.length == 3) {
                                            if (!split_temp[2].isEmpty()) {
                                                temp_name_url[0] = split_temp[2];
                                            } else {
                                                temp_name_url[0] = MediaAddFragment.this.txt_name.getText().toString();
                                            }
                                        } else {
                                            temp_name_url[0] = MediaAddFragment.this.txt_name.getText().toString();
                                        }

                                        //Get the url of the station
                                        j = j + 1;
                                        // j now points at the line after #EXTINF, and the loop's
                                        // own j++ then moves past it. That line must start with
                                        // "http", or the whole parse ends. When #EXTINF is the
                                        // last line, nothing is added.
                                        if (j < lines.size() && lines.get(j) != null) {
                                            if (lines.get(j).startsWith("http")) {
                                                temp_name_url[1] = lines.get(j);
                                                StreamItem item = new StreamItem(temp_name_url[0], temp_name_url[1], imageurl_add != null ? imageurl_add : "");
                                                result.add(item);
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    //Plain playlist containing only urls
                                    if (lines.get(j).startsWith("http")) {
                                        // Every station from a plain list takes the name field's
                                        // text, so all of them share one name.
                                        StreamItem item = new StreamItem(MediaAddFragment.this.txt_name.getText().toString(), lines.get(j), imageurl_add != null ? imageurl_add : "");
                                        result.add(item);
                                    } else {
                                        //Stop at the first line that isn't a url
                                        break;
                                    }
                                }
                            }

                            // The M3U branch has read every line itself, so the outer loop stops
                            // after this one pass.
                            break;
                        }
                    }
                }

                // The list can be empty, for example for a PLS file without entries, and
                // onPostExecute reports that as no stations found.
                return result;

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection on both the return and the
                // exception path.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            // Reached only after an IOException while reading, and the null is reported like a
            // missing connection.
            return null;
        }

        /**
         * Runs on the UI thread. It closes the loading dialog first, then picks a path by the
         * number of stations found.
         */
        @Override
        protected void onPostExecute(ArrayList<StreamItem> items) {
            super.onPostExecute(items);
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            if (items == null) {
                Toast.makeText(getActivity(), R.string.error_check_connection_url, Toast.LENGTH_LONG).show();
            } else {
                MediaAddFragment.this.importStreams = items;

                // Several stations go to the selection dialog, exactly one is saved without
                // asking, and none gives a toast and closes the sheet.
                if (MediaAddFragment.this.importStreams.size() > 1) {
                    displayListDialog();
                } else if (MediaAddFragment.this.importStreams.size() == 1) {
                    // The single station is copied into a new item with the same name, URL and
                    // image before it is stored.
                    StreamItem item = new StreamItem(MediaAddFragment.this.importStreams.get(0).getName(),
                            MediaAddFragment.this.importStreams.get(0).getUrl(),
                            MediaAddFragment.this.importStreams.get(0).getImageUrl());
                    Application.datasource.createStream(item);
                    // The count 1 is passed to the string resource as its format argument.
                    MediaListFragment.showSnackbar(getResources().getString(R.string.stream_added, 1), GoogleMaterial.Icon.gmd_done);
                    Application.streamItems = Application.datasource.getAllStreams();
                    if (MediaAddFragment.this.getDialog() != null) {
                        if (MediaAddFragment.this.getDialog().isShowing()) {
                            MediaAddFragment.this.dismiss();
                        }
                    }
                    // Refreshes the media buttons in the main activity after the stored list has
                    // changed.
                    MainActivity.updateMediaButtons();
                } else {
                    Toast.makeText(getActivity(), R.string.error_no_stations_found, Toast.LENGTH_LONG).show();
                    if (MediaAddFragment.this.getDialog() != null) {
                        if (MediaAddFragment.this.getDialog().isShowing()) {
                            MediaAddFragment.this.dismiss();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the names from importStreams in a multi-choice dialog with every entry checked, and
     * imports the checked ones. Import and cancel both close the sheet; import also stores the
     * checked stations, shows a count and reloads the shared list.
     */
    public void displayListDialog() {
        //Create array for all station names
        List<CharSequence> list = new ArrayList<>();
        for (int i = 0; i < importStreams.size(); i++) {
            list.add(importStreams.get(i).getName());
        }

        //Create long array with names for selecting station
        CharSequence[] cs = list.toArray(new CharSequence[list.size()]);

        //Create selected index array
        final List<Integer> selectedItems = new ArrayList<>();

        //Init Dialog for selecting stations
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_import_select_stations)
                .setMultiChoiceItems(cs, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Unchecking removes by value: Integer.valueOf selects remove(Object),
                        // while a plain int would call remove(int) and drop the entry at that
                        // position instead.
                        if (isChecked) {
                            selectedItems.add(which);
                        } else if (selectedItems.contains(which)) {
                            selectedItems.remove(Integer.valueOf(which));
                        }
                    }
                })
                .setPositiveButton(getResources().getString(R.string.action_import), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected position is looked up in importStreams and copied into a
                        // new item before it is stored.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            StreamItem item = new StreamItem(
                                    importStreams.get(selectedItems.get(i)).getName(),
                                    importStreams.get(selectedItems.get(i)).getUrl(),
                                    importStreams.get(selectedItems.get(i)).getImageUrl());
                            Application.datasource.createStream(item);
                        }
                        // Exactly one imported stream uses the singular message. Any other count,
                        // including 0 when everything was unchecked, uses the plural one.
                        if (selectedItems.size() == 1) {
                            MediaListFragment.showSnackbar(getResources().getString(R.string.stream_added, selectedItems.size()), GoogleMaterial.Icon.gmd_done);
                        } else {
                            MediaListFragment.showSnackbar(getResources().getString(R.string.streams_added, selectedItems.size()), GoogleMaterial.Icon.gmd_done);
                        }
                        Application.streamItems = Application.datasource.getAllStreams();
                        if (MediaAddFragment.this.getDialog() != null) {
                            if (MediaAddFragment.this.getDialog().isShowing()) {
                                MediaAddFragment.this.dismiss();
                            }
                        }
                        MainActivity.updateMediaButtons();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MediaAddFragment.this.getDialog() != null) {
                            if (MediaAddFragment.this.getDialog().isShowing()) {
                                MediaAddFragment.this.dismiss();
                            }
                        }
                    }
                }).create();
        dialog.show();

        // All stations start checked. setItemChecked changes only the list view and does not call
        // the multi-choice listener, so each position is also added to selectedItems by hand to
        // keep both in step.
        for (int i = 0; i < cs.length; i++) {
            selectedItems.add(i);
            dialog.getListView().setItemChecked(i, true);
        }
    }

    /**
     * Only null and empty text are rejected, so a name of a single space passes.
     */
    private boolean isValidName(String name) {
        return name != null && name.length() > 0;
    }

    /**
     * Any non-empty text passes here. Whether it is a usable URL is decided by new URL and the
     * HTTP probe in CheckURLType.
     */
    private boolean isValidUrl(String url) {
        return url != null && url.length() > 0;
    }

    /**
     * Probes the entered URL with one HTTP request and sorts it by status code and Content-Type.
     * onPostExecute then saves it, imports it as a list, asks the user, or reports a network
     * error.
     */
    private class CheckURLType extends AsyncTask<String, Void, Integer> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread while the probe runs, and closed first in onPostExecute.
            dialog = ProgressDialog.show(getActivity(), null, MediaAddFragment.this.getResources().getString(R.string.action_checking));
        }

        @Override
        protected Integer doInBackground(String... params) {
            // With no connection the probe is skipped and reported as a network error.
            if (!Application.isConnected()) {
                return URL_TYPE_NETWORK_ERROR;
            }

            //Check if url is malformed
            URL url_api;
            // Text without a protocol, such as "myradio", throws MalformedURLException and becomes
            // URL_TYPE_ERROR, which leads to the add-anyway question.
            try {
                url_api = new URL(params[0]);
            } catch (MalformedURLException e) {
                return URL_TYPE_ERROR;
            }

            //Check if url is a stream or a list
            HttpURLConnection httpConnection = null;
            int code = 0;
            String mime = null;
            try {
                httpConnection = (HttpURLConnection) url_api.openConnection();
                // Reading a header makes the connection send the request, and the response code
                // then comes from that same response.
                mime = httpConnection.getHeaderField("content-Type");
                code = httpConnection.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof IOException) {
                    return URL_TYPE_NETWORK_ERROR;
                }
            } finally {
                // The connection is released in every case, including the early return for an
                // IOException.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            // Any status other than 200, such as 404 or 500, counts as an error.
            if (code != HttpURLConnection.HTTP_OK) {
                return URL_TYPE_ERROR;
            }

            // The Content-Type is matched by substring after lower-casing. "audio/x-mpegurl" and
            // "audio/x-scpls" count as lists, and so does any "text/..." type. "audio/mpeg", or a
            // response with no Content-Type header, counts as a stream.
            if (mime != null) {
                if (mime.toLowerCase().contains("pls")
                        || mime.toLowerCase().contains("text")
                        || mime.toLowerCase().contains("m3u8")
                        || mime.toLowerCase().contains("x-mpegurl")
                        || mime.toLowerCase().contains("m3u")) {
                    return URL_TYPE_LIST;
                } else {
                    return URL_TYPE_STREAM;
                }
            } else {
                return URL_TYPE_STREAM;
            }
        }

        /**
         * Runs on the UI thread. It closes the checking dialog and then acts on the result,
         * reading the name and URL from the fields again.
         */
        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            // A stream is saved as typed, with the image URL held in currStream, and no playlist
            // parsing takes place.
            if (i == URL_TYPE_STREAM) {
                StreamItem item = new StreamItem(MediaAddFragment.this.txt_name.getText().toString(), MediaAddFragment.this.txt_url.getText().toString(), MediaAddFragment.this.currStream.getImageUrl());
                Application.datasource.createStream(item);
                // The snackbar text needs resources, so it is skipped when the fragment has no
                // activity; the save and the reload still happen.
                if (getActivity() != null) {
                    MediaListFragment.showSnackbar(getResources().getString(R.string.stream_detail_added), GoogleMaterial.Icon.gmd_done);
                }
                Application.streamItems = Application.datasource.getAllStreams();
                if (MediaAddFragment.this.getDialog() != null) {
                    if (MediaAddFragment.this.getDialog().isShowing()) {
                        MediaAddFragment.this.dismiss();
                    }
                }
            } else if (i == URL_TYPE_LIST) {
                //Check URL format
                new ImportFormURL().execute(MediaAddFragment.this.txt_url.getText().toString());

            } else if (i == URL_TYPE_ERROR) {
                // A URL that fails the check can still be saved. "Add" stores it as a plain
                // stream, and "no" only closes the question and leaves the sheet open for a
                // correction.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.dialog_title_information))
                        .setMessage(getResources().getString(R.string.dialog_message_invalid_station))
                        .setNegativeButton(getResources().getText(android.R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(getResources().getText(R.string.dialog_button_add), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StreamItem item = new StreamItem(MediaAddFragment.this.txt_name.getText().toString(), MediaAddFragment.this.txt_url.getText().toString(), MediaAddFragment.this.currStream.getImageUrl());
                                Application.datasource.createStream(item);
                                MediaListFragment.showSnackbar(getResources().getString(R.string.stream_detail_added), GoogleMaterial.Icon.gmd_done);
                                Application.streamItems = Application.datasource.getAllStreams();
                                if (MediaAddFragment.this.getDialog() != null) {
                                    if (MediaAddFragment.this.getDialog().isShowing()) {
                                        MediaAddFragment.this.dismiss();
                                    }
                                }
                            }
                        });
                // The question cannot be dismissed by tapping outside or pressing back, so the
                // user has to pick one of the two buttons.
                builder.setCancelable(false);
                builder.show();
            } else if (i == URL_TYPE_NETWORK_ERROR) {
                // The toast uses the application context, and the sheet stays open so the user can
                // try again.
                Toast.makeText(Application.getContext(), getResources().getString(R.string.error_connection), Toast.LENGTH_LONG).show();
            }
        }
    }
}
