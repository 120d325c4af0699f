/*
 * Bottom sheet for importing radio stations, either from stations.txt in the external storage root
 * or from a URL. Two radio buttons switch which input is shown. The import button takes one of two
 * paths. For a file, it checks the read permission, parses the file into importStreams and shows a
 * multi-choice dialog that writes the chosen entries to Application.datasource. For a URL, it
 * opens MediaAddFragment with the URL filled in. The host activity must implement DialogListener;
 * it is told when the selection dialog closes, and that dialog closes this sheet.
 */
package de.garvitec.radionerd;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.rey.material.widget.RadioButton;
import com.rilixtech.materialfancybutton.MaterialFancyButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MediaImportFragment extends BottomSheetDialogFragment {

  private MaterialFancyButton btn_import;
  private RadioButton radio_local;
  private RadioButton radio_url;
  private TextView txt_import_local;
  private EditText txt_import_url;
  private TextInputLayout layout_txt_import_url;

  private IconicsDrawable btnIconImport;

  /**
   * Set in setupDialog; both the label text and the path importFromFile reads are built from it.
   */
  File root;

  /**
   * Dismisses the fragment when the user swipes the sheet away, so the fragment does not stay with
   * a hidden dialog.
   */
  private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
      if (newState == BottomSheetBehavior.STATE_HIDDEN) {
        if (getDialog() != null) {
          if (getDialog().isShowing()) {
            dismiss();
          }
        }
      }
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
    }
  };

  @Override
  public void setupDialog(final Dialog dialog, int style) {
    super.setupDialog(dialog, style);
    View contentView = View.inflate(getContext(), R.layout.media_import, null);
    dialog.setContentView(contentView);
    root = Environment.getExternalStorageDirectory();

    // The content view's parent is the bottom-sheet frame, whose layout params carry the
    // BottomSheetBehavior.
    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
    CoordinatorLayout.Behavior behavior = params.getBehavior();

    if (behavior != null && behavior instanceof BottomSheetBehavior) {
      ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
    }

    btnIconImport = new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_vertical_align_bottom).color(Color.WHITE).sizeDp(16);

    //Set up button
    btn_import = (MaterialFancyButton) contentView.findViewById(R.id.media_import_btn_import);
    txt_import_local = (TextView) contentView.findViewById(R.id.media_import_txt_local);
    txt_import_url = (EditText) contentView.findViewById(R.id.media_import_txt_url);
    layout_txt_import_url = (TextInputLayout) contentView.findViewById(R.id.media_import_layout_txt_url);
    // The label shows the exact path importFromFile reads: root plus "/stations.txt".
    txt_import_local.setText(getResources().getString(R.string.dialog_import_from_file, root.getAbsolutePath() + "/stations.txt"));

    //Set up EditTexts
    txt_import_url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done key acts like pressing import; returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          btn_import.performClick();
          return true;
        }
        return false;
      }
    });

    btn_import.setIconResource(btnIconImport);
    btn_import.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // radio_local is looked up further down in setupDialog; this listener reads it only when
        // clicked, by which time it is set.
        if (radio_local.isChecked()) {
          //Import from internal path
          openFile();
        } else {
          //Import from URL, open media add Fragment
          final BottomSheetDialogFragment bottomSheetDialogFragment = new MediaAddFragment();
          Bundle args = new Bundle();
          args.putInt("formtype", MediaAddFragment.FORMTYPE_ADD);
          if (txt_import_url.getText() != null) {
            args.putString("url", txt_import_url.getText().toString());
          }
          args.putString("name", "Import");
          args.putBoolean("submit", true);
          bottomSheetDialogFragment.setArguments(args);
          bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
          // Forces the show transaction to finish now, so getDialog() on the next lines is not
          // null.
          getActivity().getSupportFragmentManager().executePendingTransactions();
          bottomSheetDialogFragment.getDialog().getWindow().setDimAmount(0.1f);
          // Replacing the dialog's dismiss listener takes over the fragment's own handling, so the
          // fragment's onDismiss is called by hand first.
          bottomSheetDialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              bottomSheetDialogFragment.onDismiss(dialog);
              // Media buttons are refreshed only while this sheet is still attached; the import
              // sheet then closes along with the add form.
              if (getActivity() != null) {
                if (MediaImportFragment.this.isAdded()) {
                  MainActivity.updateMediaButtons();
                }
              }
              if (getDialog() != null) {
                if (getDialog().isShowing()) {
                  dismiss();
                }
              }
              if (getDialog() != null) {
                if (getDialog().isShowing()) {
                  dismiss();
                }
              }
            }
          });
        }
      }
    });

    //Set up radio button
    radio_local = (RadioButton) contentView.findViewById(R.id.media_import_radio_local);
    radio_url = (RadioButton) contentView.findViewById(R.id.media_import_radio_url);

    radio_local.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each listener sets the other button to the opposite state, so exactly one stays checked
        // and only its matching input is visible.
        radio_url.setChecked(!isChecked);
        if (isChecked) {
          layout_txt_import_url.setVisibility(View.GONE);
          txt_import_local.setVisibility(View.VISIBLE);
        } else {
          layout_txt_import_url.setVisibility(View.VISIBLE);
          txt_import_local.setVisibility(View.GONE);
        }
      }
    });
    radio_url.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        radio_local.setChecked(!isChecked);
        if (isChecked) {
          layout_txt_import_url.setVisibility(View.VISIBLE);
          txt_import_local.setVisibility(View.GONE);
        } else {
          layout_txt_import_url.setVisibility(View.GONE);
          txt_import_local.setVisibility(View.VISIBLE);
        }
      }
    });

    // Set the bottom sheet peek height
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Runs after layout. The sheet is forced fully expanded, and a peek height of 0 means
        // collapsing it leaves nothing visible.
        BottomSheetDialog d = (BottomSheetDialog) getDialog();
        FrameLayout bottomSheet = (FrameLayout) d.findViewById(android.support.design.R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(0);
      }
    });

  }

  private ArrayList<StreamItem> importStreams = new ArrayList<>();

  public void openFile() {
    // Importing always goes through the permission check, which calls importFromFile only once
    // read access is granted.
    verifyStoragePermissions();
  }

  //region filesystem utility functions

  private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;

  private static final int FILETYPE_TXT = 1;
  private static final int FILETYPE_PLS = 2;

  /**
   * There are three outcomes. If access is granted, the import runs now. If the rationale should
   * be shown, a toast appears and nothing is requested. Otherwise permission is requested, and the
   * answer arrives in onRequestPermissionsResult with code 2.
   */
  public void verifyStoragePermissions() {
    // Check if we have read permission
    // If we do, then proceed with importing
    // Otherwise ask for permission
    int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

    if (readPermission != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission so prompt the user
      if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        Toast.makeText(getContext(), getResources().getText(R.string.error_no_permission), Toast.LENGTH_SHORT).show();
      } else {
        // Using the fragment's own requestPermissions sends the result to this fragment's
        // onRequestPermissionsResult rather than only to the activity.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
      }
    } else {
      //Permission is granted
      importFromFile();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      // A cancelled request gives empty grantResults, which is handled the same as a denial.
      case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          importFromFile();
        } else {
          Toast.makeText(getContext(), getResources().getText(R.string.error_no_permission), Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  public void importFromFile() {

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(new File(root.getAbsolutePath(), "stations.txt"));
      if (fis != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String line = null;

        int linenumber = 0;
        boolean validNerd = false;

        // Results from an earlier run are cleared so a second import does not list stations twice.
        importStreams.clear();

        while ((line = reader.readLine()) != null) {

          if (linenumber == 0) {
            // Any other first line stops reading with the list empty, which leads to the "no
            // stations found" toast.
            if (line.equals("####Stations####")) {
              //Valid file
              validNerd = true;
            } else {
              //Unknown/no head data
              validNerd = false;
              break;
            }
          } else {
            //Head already read
            if (validNerd) {
              //Read line
              String fields[] = line.split(",");
              if (fields.length >= 2) {
                String imageurl = "";
                if (fields.length >= 3) {
                  imageurl = fields[2];
                }
                StreamItem entry = new StreamItem(fields[0], fields[1], imageurl);
                importStreams.add(entry);
              } else {
                break;
              }
            } else {
              break;
            }
          }

          linenumber++;
        }

        fis.close();

        if (importStreams.size() > 0) {
          //Open stations add dialog
          displayListDialog();
        } else {
          //No stations in list
          Toast.makeText(getContext(), getResources().getText(R.string.error_no_stations_found), Toast.LENGTH_SHORT).show();
        }
      }
    } catch (Exception e) {
      Toast.makeText(getContext(), "Error opening file", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Lists the parsed names with every entry pre-checked; selectedItems keeps the checked indices
   * in the order they were checked.
   */
  public void displayListDialog() {
    List<CharSequence> namesList = new ArrayList<>();
    for (int i = 0; i < importStreams.size(); i++) {
      namesList.add(importStreams.get(i).getName());
    }
    final CharSequence[] names = namesList.toArray(new CharSequence[namesList.size()]);
    // Dialog positions. remove(Integer.valueOf) removes by value, not by index.
    final ArrayList<Integer> selectedItems = new ArrayList<>();
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.dialog_title_import_select_stations)
        .setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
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
            //Import selected streams
            for (int i = 0; i < selectedItems.size(); i++) {
              StreamItem stream = new StreamItem(importStreams.get(selectedItems.get(i)).getName(), importStreams.get(selectedItems.get(i)).getUrl(), importStreams.get(selectedItems.get(i)).getImageUrl());
              Application.datasource.createStream(stream);
            }

            // Uses the singular string for exactly one stream and the plural one otherwise,
            // including 0.
            if (selectedItems.size() == 1) {
              MediaListFragment.showSnackbar(getResources().getString(R.string.stream_added, selectedItems.size()), GoogleMaterial.Icon.gmd_done);
            } else {
              MediaListFragment.showSnackbar(getResources().getString(R.string.streams_added, selectedItems.size()), GoogleMaterial.Icon.gmd_done);
            }

            //Close add Fragment
            if (getDialog() != null) {
              if (getDialog().isShowing()) {
                dismiss();
              }
            }

            // The host activity must implement DialogListener, or this cast throws
            // ClassCastException.
            DialogListener activity = (DialogListener) getActivity();
            MainActivity.updateMediaButtons();
            activity.onFinishDialog();
          }
        })
        .setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            //Close add Fragment
            if (getDialog() != null) {
              if (getDialog().isShowing()) {
                dismiss();
              }
            }
            DialogListener activity = (DialogListener) getActivity();
            activity.onFinishDialog();
          }
        }).create();
    dialog.show();

    //make all items checked on startup
    for(int i = 0; i < names.length; i++) {
      selectedItems.add(i);
      dialog.getListView().setItemChecked(i,true);
    }
  }

  //endregion

  public interface DialogListener {
    /**
     * Called after either button in the selection dialog, once this sheet has been dismissed.
     */
    void onFinishDialog();
  }

}
