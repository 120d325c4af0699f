/*
 * Shows the saved radio streams as a list and lets the user play, add, edit, delete, reorder,
 * import and export them, sending play and update requests to the music service as Messages. The
 * list lives in Application.streamItems: refreshList reloads it from Application.datasource, and
 * the inner MediaItemAdapter binds rows from it and writes each drag move and swipe removal back
 * to the datasource. Views and menu items sit in static fields so the static setSortModeEnabled
 * and showSnackbar can reach them; they stay null until onCreateView and onCreateOptionsMenu run.
 * Closing an add, edit or import sheet calls onResume to reload the list.
 */
package de.garvitec.radionerd;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.dalmerel.roundedletterview.RoundedLetterView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.materialize.util.UIUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaListFragment extends Fragment {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * continue the export.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Static so the static setSortModeEnabled can post to it; each onCreateView replaces it with
     * the newly inflated list.
     */
    static RecyclerView list_media;
    /**
     * Shared with setSortModeEnabled, which calls notifyDataSetChanged on it to show or hide the
     * drag handle on every row.
     */
    private static MediaItemAdapter adapter;
    /**
     * Anchor view for showSnackbar; while it is null, showSnackbar shows nothing.
     */
    static RelativeLayout layout_list_media;
    /**
     * Sort toolbar item, taken from the toolbar menu in onCreateOptionsMenu; it is visible only
     * while two or more streams exist.
     */
    public static MenuItem menuSort;
    /**
     * Read in onBindViewHolder: while true, every bound row shows its drag handle.
     */
    public static boolean sortModeOn;
    private IconicsDrawable menuSortStartIcon;
    private IconicsDrawable menuSortDoneIcon;
    private static Drawable menuSortStartIconDrawable;
    private static Drawable menuSortDoneIconDrawable;
    /**
     * Toolbar menu captured in onCreateOptionsMenu; while it is null, updateMenu and
     * setSortModeEnabled do nothing.
     */
    private static Menu listmenu;
    /**
     * Request code checked in onActivityResult; a cancelled result for it reloads the list.
     */
    private final static int ADD_STREAM = 0;
    SharedPreferences sharedPref;
    private FloatingActionButton fab;
    private LinearLayout layout_empty_list;
    /**
     * Set once the empty-list animation has run, so repeated refreshes of an empty list do not
     * replay it; cleared when the list has entries again.
     */
    private boolean animationEmptyListPlayed = false;
    private SwipeAndDragHelper swipeAndDragHelper;
    /**
     * Holds the edit sheet most recently opened from a row; the dismiss listeners read this field
     * at the moment they run.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Attached to the list in onCreateView; the drag handle's touch listener calls startDrag on
     * it.
     */
    private ItemTouchHelper touchHelper;
    /**
     * True while the sort tutorial is on screen, so the several callers of showSortTip cannot
     * stack a second one.
     */
    private boolean sortTipShowing;

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();

        if (args != null) {
            String url = args.getString("url");

            // The url is taken out of the arguments, so only the first onStart opens the add sheet
            // prefilled with it.
            args.remove("url");
            if (url != null) showAddScreen(url);
        }
    }

    /**
     * Inflates the list layout, connects the RecyclerView to a new adapter with swipe and drag
     * handling, loads the streams with the entry animation and adds the list items to the toolbar
     * menu. The static view fields are reassigned here, so they refer to the latest inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_list, container, false);

        layout_empty_list = (LinearLayout) view.findViewById(R.id.layout_empty_media_list);
        // Used later for the dark theme flag, the one-time recommend notice and the sort tutorial
        // flag.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        setHasOptionsMenu(true);
        layout_list_media = (RelativeLayout) view.findViewById(R.id.layout_list_media);

        list_media = (RecyclerView) view.findViewById(R.id.list_media);
        list_media.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        list_media.setLayoutManager(llm);

        // The layout animation runs only when refreshList(true) calls scheduleLayoutAnimation,
        // which happens on the first load below.
        LayoutAnimationController anim_controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_listview_item_animation);
        list_media.setLayoutAnimation(anim_controller);

        // Pauses the shared image loader while the list is dragged or settling and resumes it once
        // scrolling is idle.
        list_media.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Application.imageLoader.resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Application.imageLoader.pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Application.imageLoader.pause();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        adapter = new MediaItemAdapter();
        list_media.setAdapter(adapter);
        // The helper receives the adapter, which implements its ItemTouchHelperAdapter interface
        // through onItemMove and onItemDismiss.
        swipeAndDragHelper = new SwipeAndDragHelper(adapter);
        touchHelper = new ItemTouchHelper(swipeAndDragHelper);
        touchHelper.attachToRecyclerView(list_media);

        // true plays the row entry animation for this first fill.
        refreshList(true);

        fab = (FloatingActionButton) view.findViewById(R.id.fab_station_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddScreen();
            }
        });

        // Inflated straight into the activity's toolbar; onCreateOptionsMenu later looks up the
        // sort and delete items in this toolbar menu.
        MainActivity.toolbar.inflateMenu(R.menu.media_list_fragment);

        return view;
    }

    private void showAddScreen() {
        showAddScreen(null);
    }

    /**
     * Opens the add form as a bottom sheet, putting url into its arguments only when it is not
     * null.
     */
    private void showAddScreen(String url) {
        final BottomSheetDialogFragment bottomSheetDialogFragment = new MediaAddFragment();

        Bundle args = new Bundle();
        args.putInt("formtype", MediaAddFragment.FORMTYPE_ADD);
        if (url != null) args.putString("url", url);
        bottomSheetDialogFragment.setArguments(args);

        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
        // Runs the show transaction now, so getDialog returns the created dialog for the dim and
        // listener calls below.
        getChildFragmentManager().executePendingTransactions();

        bottomSheetDialogFragment.getDialog().getWindow().setDimAmount(0.2f);

        // Setting this listener takes the place of the one the DialogFragment registered for
        // itself, so the fragment's own onDismiss is called by hand first.
        bottomSheetDialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bottomSheetDialogFragment.onDismiss(dialogInterface);
                // The fragment may have been detached while the sheet was open; onResume here
                // reloads the list and restores title, menu selection and button, and updateImages
                // starts image loads for the reloaded streams.
                if (getActivity() != null && isAdded()) {
                    onResume();
                    updateImages();
                }
                MainActivity.updateMediaButtons();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Also called by hand after sheets and dialogs close, so it doubles as the list refresh; the
     * activity check covers those manual calls when the fragment is detached.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && isAdded()) {
            getActivity().setTitle(getResources().getString(R.string.app_name));
            MainActivity.menu.setSelection(0, false);
            showFabWithAnimation(fab, 100);

            refreshList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is not saved.
    }

    /**
     * Asks the music service to play the stream at position, after the one-time recommend notice.
     * A negative position is clamped to 0. The message carries action play, the list index as id
     * and the stream's name and url; with no bound service nothing is sent, yet currentMediaListId
     * is still set. A RemoteException is ignored.
     */
    void Play(Integer position) {
        showRecommendNotice();

        if (position < 0) position = 0;

        if (Application.mService != null) {
            try {
                Bundle b = new Bundle();
                b.putString("action", "play");
                b.putInt("id", position);
                b.putString("name", Application.streamItems.get(position).getName());
                b.putString("url", Application.streamItems.get(position).getUrl());
                Message msg = Message.obtain(null, MusicService.MSG_SET_STRING_VALUE);
                msg.setData(b);
                msg.replyTo = Application.mMessenger;
                Application.mService.send(msg);
            } catch (RemoteException e) {

            }
        }
        Application.currentMediaListId = position;
    }

    /**
     * Shows the recommend snackbar once: the flag is reset to false and committed before the
     * snackbar appears, so the next play skips it. Its action shares the app only while the
     * fragment is attached.
     */
    private void showRecommendNotice() {
        if (sharedPref.getBoolean("notice_recommend", false)) {
            sharedPref.edit().putBoolean("notice_recommend", false).commit();
            // 8000 is a custom duration in milliseconds, longer than the standard snackbar
            // lengths.
            Snackbar snack = Snackbar.make(getActivity().findViewById(R.id.list_media), getResources().getString(R.string.snackbar_recommend), 8000);
            snack.setActionTextColor(getResources().getColor(R.color.colorAccent));
            snack.setAction(getResources().getText(R.string.action_recommend), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        MainActivity.shareApp();
                    }
                }
            });
            View snackbarView = snack.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.md_light_background));

            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.md_light_primary_text));
            snack.show();
        }
    }


    /**
     * Only results for ADD_STREAM are handled here, and only a cancelled one reloads the list;
     * every other request code goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADD_STREAM) {
            if (resultCode == Activity.RESULT_CANCELED) {
                refreshList();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reloads without the row entry animation.
     */
    public void refreshList() {
        refreshList(false);
    }

    /**
     * Reloads Application.streamItems from the datasource and brings every dependent view up to
     * date: adapter rows, the empty-list panel, the light theme background, the music service, the
     * delete item and the sort item. onResume, onActivityResult and both adapter edit callbacks
     * call it, so it runs after each change to the list.
     */
    public void refreshList(final boolean showAnimation) {
        Application.streamItems = Application.datasource.getAllStreams();
        // Posted so the adapter is notified on a later turn of the list's message loop, outside
        // any layout or touch callback the refresh was called from, such as a drag move.
        list_media.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                if (showAnimation) {
                    list_media.scheduleLayoutAnimation();
                }
            }
        });

        // An empty list shows the empty panel, animated only on the first refresh that finds it
        // empty; e.g. delete all (animates), refresh again (no replay), add one (flag reset),
        // delete all again (animates).
        if (Application.streamItems.size() == 0) {
            layout_empty_list.setVisibility(View.VISIBLE);
            if (!animationEmptyListPlayed) {
                Animation anim_empty_list = AnimationUtils.loadAnimation(getActivity(), R.anim.layout_media_list_empty);
                layout_empty_list.startAnimation(anim_empty_list);
                animationEmptyListPlayed = true;
            }
        } else {
            layout_empty_list.setVisibility(View.GONE);
            animationEmptyListPlayed = false;
        }

        // Only the light theme swaps the background between its full and empty drawable; the dark
        // theme keeps the layout's own.
        if (!sharedPref.getBoolean("pref_theme_dark", false)) {
            if (Application.streamItems.size() > 0) {
                layout_list_media.setBackground(getResources().getDrawable(R.drawable.background));
            } else {
                layout_list_media.setBackground(getResources().getDrawable(R.drawable.background_empty));
            }
        }

        // Sends action update to the music service; skipped when no service is bound, and a
        // RemoteException is only printed.
        Bundle b = new Bundle();
        b.putString("action", "update");
        Message msg = Message.obtain(null, MusicService.MSG_SET_STRING_VALUE);
        msg.setData(b);
        msg.replyTo = Application.mMessenger;

        if (Application.mService != null) {
            try {
                Application.mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        updateMenu();

        // Sorting needs at least two streams; with one or none the sort item is hidden. menuSort
        // is null until onCreateOptionsMenu has run.
        if (menuSort != null) {
            if (Application.streamItems.size() >= 2) {
                menuSort.setVisible(true);

                showSortTip();
            } else {
                menuSort.setVisible(false);
            }
        }
    }

    /**
     * Enables the delete-all item only while there is at least one stream; does nothing before
     * onCreateOptionsMenu has stored listmenu or when the item is absent.
     */
    public void updateMenu() {
        if (listmenu != null) {
            MenuItem item = listmenu.findItem(R.id.action_streamlist_delete);
            if (item != null) {
                if (Application.streamItems.size() > 0) {
                    item.setEnabled(true);
                } else {
                    item.setEnabled(false);
                }
            }
        }
    }

    /**
     * Builds the white 18 dp sort and done icons and stores them and the sort item in static
     * fields for setSortModeEnabled. The items are read from MainActivity.toolbar's menu, which
     * onCreateView filled, not from the menu argument.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.media_list_fragment, menu);

        menuSort = MainActivity.toolbar.getMenu().findItem(R.id.action_streamlist_sort);
        menuSortStartIcon = new IconicsDrawable(getActivity())
                .icon(GoogleMaterial.Icon.gmd_sort)
                .color(Color.WHITE)
                .sizeDp(18);

        menuSortDoneIcon = new IconicsDrawable(getActivity())
                .icon(GoogleMaterial.Icon.gmd_done)
                .color(Color.WHITE)
                .sizeDp(18);

        // The wrapped drawables are the ones setSortModeEnabled switches between.
        menuSortStartIconDrawable = DrawableCompat.wrap(menuSortStartIcon);
        menuSortDoneIconDrawable = DrawableCompat.wrap(menuSortDoneIcon);

        menuSort.setIcon(menuSortStartIconDrawable);

        // Storing listmenu is what lets setSortModeEnabled and updateMenu act.
        listmenu = MainActivity.toolbar.getMenu();
        updateMenu();

        if (menuSort != null) {
            if (Application.streamItems.size() >= 2) {
                menuSort.setVisible(true);

                showSortTip();
            } else {
                menuSort.setVisible(false);
            }
        }
    }

    /**
     * Export goes through the permission check first. Import opens MediaImportFragment as a bottom
     * sheet with the same manual dismiss handling as the add sheet, reloading the list and images
     * when it closes. The sort item toggles sort mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_streamlist_delete:
                deleteStreamlist();
                break;

            case R.id.action_streamlist_export:
                verifyStoragePermissions();
                break;

            case R.id.action_streamlist_import:
                final BottomSheetDialogFragment importFragment = new MediaImportFragment();
                importFragment.show(getChildFragmentManager(), importFragment.getTag());
                // Needed so importFragment.getDialog is not null on the next line.
                getChildFragmentManager().executePendingTransactions();

                importFragment.getDialog().getWindow().setDimAmount(0.2f);

                importFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        importFragment.onDismiss(dialogInterface);
                        onResume();
                        MainActivity.updateMediaButtons();
                        updateImages();
                    }
                });
                break;

            case R.id.action_streamlist_sort:
                setSortModeEnabled(!sortModeOn);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns sort mode on or off for the whole list: sets the static flag, switches the toolbar
     * item between the done and sort icon and between the disable and enable title, and rebinds
     * all rows so onBindViewHolder shows or hides each drag handle. It does nothing until
     * onCreateOptionsMenu has stored listmenu, which happens after menuSort and both icons are
     * set.
     */
    public static void setSortModeEnabled(boolean sortModeOn) {
        if (listmenu != null) {
            MediaListFragment.sortModeOn = sortModeOn;
            menuSort.setIcon((MediaListFragment.sortModeOn ? menuSortDoneIconDrawable : menuSortStartIconDrawable));
            menuSort.setTitle(Application.getContext().getResources().getString((MediaListFragment.sortModeOn ? R.string.action_sort_disable : R.string.action_sort_enable)));
            list_media.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Asks for confirmation, then resets the current index to -1, deletes all streams from the
     * datasource and the list, empties both image caches and reloads. Cancel only closes the
     * dialog.
     */
    private void deleteStreamlist() {
        AlertDialog.Builder a = new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.title_delete_streamlist))
                .setMessage(getResources().getString(R.string.confirm_streamlist_delete))
                .setPositiveButton(getResources().getString(R.string.action_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Application.currentMediaListId = -1;
                        Application.datasource.deleteAllStreams();
                        Application.streamItems.clear();
                        Application.imageLoader.clearMemoryCache();
                        Application.imageLoader.clearDiskCache();
                        showSnackbar(getResources().getString(R.string.streamlist_deleted), GoogleMaterial.Icon.gmd_done);
                        // Reread after the clear so streamItems matches the datasource before
                        // onResume refreshes the views.
                        Application.streamItems = Application.datasource.getAllStreams();
                        onResume();
                        MainActivity.updateMediaButtons();
                        updateImages();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.action_cancel), null);
        a.show();
    }

    /**
     * Starts a load of each stream's image at Application.imageSize through the shared loader
     * without a target view; the listener only calls the default handlers. With an empty list the
     * bound size - 1 is -1 and the loop does not run.
     */
    public void updateImages() {
        for (int i = 0; i <= Application.streamItems.size() - 1; i++) {
            Application.imageLoader.loadImage(Application.streamItems.get(i).getImageUrl(), Application.imageSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                    super.onLoadingComplete(imageUri, view, bitmap);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                }
            });
        }
    }

    /**
     * Sends intvaluetosend as arg1 of an MSG_SET_INT_VALUE message with the reply messenger
     * attached; nothing is sent without a bound service, and a RemoteException is ignored.
     */
    private void sendMessageToService(int intvaluetosend) {
        if (Application.mService != null) {
            try {
                Message msg = Message.obtain(null, MusicService.MSG_SET_INT_VALUE, intvaluetosend, 0);
                msg.replyTo = Application.mMessenger;
                Application.mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Hides the button at zero scale and alpha, waits for the next pre-draw pass, when layout is
     * done, and after delay milliseconds calls show to animate it in. onResume passes 100 ms.
     */
    public static void showFabWithAnimation(final FloatingActionButton fab, final int delay) {
        fab.setVisibility(View.INVISIBLE);
        fab.setScaleX(0);
        fab.setScaleY(0);
        fab.setAlpha(0f);

        ViewTreeObserver vto = fab.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the listener acts for one frame only; otherwise each later
                // frame would post another show.
                fab.getViewTreeObserver().removeOnPreDrawListener(this);

                fab.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fab.show();
                    }
                }, delay);
                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    public void verifyStoragePermissions() {
        // If Android says a rationale should be shown, a toast appears before the request is made.
        // Export runs right away only when the permission is already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getContext(), getResources().getText(R.string.error_no_permission), Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            exportStations();
        }
    }

    /**
     * Only the storage request code is handled; a grant continues the export, and any denial shows
     * the no-permission toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportStations();
                } else {
                    Toast.makeText(getContext(), getResources().getText(R.string.error_no_permission), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Export that asks before overwriting an existing file.
     */
    public void exportStations() {
        exportStations(false);
    }

    /**
     * Writes all streams to stations.txt in the root of external storage. Without force an
     * existing file first prompts, and its OK button calls back with force true to overwrite.
     * Format: a header line, then one line per stream as name,url,imageUrl, each ending in a
     * newline; e.g. Jazz with url u1 and no image, and Rock with url u2 and image i2, give the
     * header, Jazz,u1, with an empty last field, and Rock,u2,i2. Any write failure shows the
     * not-writable toast.
     */
    public void exportStations(final boolean force) {
        // Nothing to export: show a toast and stop before touching the file.
        if (Application.streamItems.size() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_no_stations_for_export), Toast.LENGTH_SHORT).show();
            return;
        }

        File directory = Environment.getExternalStorageDirectory();
        final File exportFile = new File(directory.getAbsolutePath(), "stations.txt");
        if (exportFile.exists() && !force) {
            AlertDialog.Builder a = new AlertDialog.Builder(getContext())
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.confirm_export_override_file))
                    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            exportStations(true);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.action_cancel), null);
            a.show();
        } else {
            try {
                FileOutputStream s = new FileOutputStream(exportFile);
                String text = "####Stations####\n";
                for (int i = 0; i < Application.streamItems.size(); i++) {
                    text += Application.streamItems.get(i).getName() + "," + Application.streamItems.get(i).getUrl() + "," + Application.streamItems.get(i).getImageUrl();
                    if (i < Application.streamItems.size()) {
                        text += "\n";
                    }
                }
                // getBytes encodes with the platform default charset.
                s.write(text.getBytes());
                s.close();

                Toast.makeText(getContext(), getResources().getString(R.string.stations_exported_to, directory.getAbsolutePath() + "/stations.txt"), Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                Toast.makeText(getContext(), getResources().getString(R.string.error_file_not_writable), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (IOException e) {
                Toast.makeText(getContext(), getResources().getString(R.string.error_file_not_writable), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the sort tutorial only while tutorial_sort is unset, no tip is already up and the
     * toolbar has a view for the sort item. Tapping the target turns sort mode on, tapping the
     * outer circle dismisses, and any dismissal clears sortTipShowing and commits tutorial_sort
     * true, so later calls skip it.
     */
    public void showSortTip() {
        if (!sharedPref.getBoolean("tutorial_sort", false) && !sortTipShowing && MainActivity.toolbar.findViewById(R.id.action_streamlist_sort) != null) {
            sortTipShowing = true;
            TapTargetView.showFor(getActivity(), TapTarget.forView(MainActivity.toolbar.findViewById(R.id.action_streamlist_sort), getResources().getString(R.string.sort_streams), getResources().getString(R.string.tutorial_sort))
                    .outerCircleColorInt(UIUtils.getThemeColor(getActivity(), R.attr.colorPrimaryDark))
                    .textColorInt(getResources().getColor(R.color.md_dark_primary_text))
                    .dimColor(R.color.md_black_1000)
                    .drawShadow(true)
                    .cancelable(true)
                    .transparentTarget(true)
                    .targetRadius(40), new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    setSortModeEnabled(true);
                }

                @Override
                public void onOuterCircleClick(TapTargetView view) {
                    super.onOuterCircleClick(view);
                    view.dismiss(false);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                    super.onTargetDismissed(view, userInitiated);
                    sortTipShowing = false;
                    sharedPref.edit().putBoolean("tutorial_sort", true).commit();
                }
            });
        }
    }

    /**
     * Snackbar without an icon.
     */
    public static void showSnackbar(String text) {
        showSnackbar(text, null);
    }

    /**
     * Short snackbar on the list layout, with an optional white 18 dp icon left of the text,
     * padded by the fab_margin dimension. Being static, it relies on the static layout field and
     * shows nothing while that is null.
     */
    public static void showSnackbar(String text, IIcon icon) {
        if (layout_list_media != null) {
            Snackbar snackbar = Snackbar.make(layout_list_media, text, Snackbar.LENGTH_SHORT);
            if (icon != null) {
                TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snackbarTextView.setCompoundDrawablesWithIntrinsicBounds(
                        new IconicsDrawable(Application.getContext())
                                .icon(icon)
                                .color(Color.WHITE)
                                .sizeDp(18), null, null, null);
                snackbarTextView.setCompoundDrawablePadding(Application.getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.fab_margin));
            }
            snackbar.show();
        }
    }

    /**
     * Binds Application.streamItems to card rows and applies the touch helper's drag and swipe
     * results to both the list and the datasource. Positions are list indexes, the same ones
     * currentMediaListId and Play use.
     */
    public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaItemViewHolder> implements SwipeAndDragHelper.ItemTouchHelperAdapter {

        /**
         * Moves one stream from fromPosition to toPosition in the datasource, by its id and the
         * signed offset, and in the list, then keeps currentMediaListId on the same stream. E.g.
         * with current index 2: moving 2 to 4 gives 4; moving 1 to 3 gives 1; moving 4 to 1 gives
         * 3; moving 0 to 1 leaves 2.
         */
        @Override
        public void onItemMove(final int fromPosition, final int toPosition) {
            StreamItem stream = Application.streamItems.get(fromPosition);

            if (stream != null) {
                // The offset is toPosition - fromPosition, e.g. moving 3 to 4 passes 1 and moving
                // 4 to 3 passes -1.
                Application.datasource.moveStream(Application.streamItems.get(fromPosition).getId(), toPosition - fromPosition);
                Application.streamItems.remove(fromPosition);
                Application.streamItems.add(toPosition, stream);

                // Posted so the adapter is told after the touch helper's current callback returns.
                list_media.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemMoved(fromPosition, toPosition);
                    }
                });

                if (fromPosition == Application.currentMediaListId) {
                    if (toPosition > Application.currentMediaListId) {
                        Application.currentMediaListId = Application.currentMediaListId + (toPosition - fromPosition);
                    } else if (toPosition < Application.currentMediaListId) {
                        Application.currentMediaListId = Application.currentMediaListId + (toPosition - fromPosition);
                    }
                } else if (fromPosition < Application.currentMediaListId && toPosition >= Application.currentMediaListId) {
                    Application.currentMediaListId = Application.currentMediaListId - 1;
                } else if (fromPosition > Application.currentMediaListId && toPosition <= Application.currentMediaListId) {
                    Application.currentMediaListId = Application.currentMediaListId + 1;
                }
            }
            // refreshList reloads the list from the datasource, so the new order must already be
            // stored there.
            MainActivity.updateMediaButtons();
            refreshList();
        }

        /**
         * Removes the swiped stream from datasource and list, empties both image caches, restarts
         * image loads for the remaining streams, and notifies the removal plus a rebind of the
         * following rows so the positions their listeners captured match again.
         */
        @Override
        public void onItemDismiss(final int position) {
            Application.datasource.deleteStream(Application.streamItems.get(position));
            Application.streamItems.remove(position);

            Application.imageLoader.clearMemoryCache();
            Application.imageLoader.clearDiskCache();

            updateImages();

            list_media.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, Application.streamItems.size());
                }
            });
            refreshList();
        }


        /**
         * Holds the views of one card row, looked up once when the holder is created.
         */
        public class MediaItemViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            RelativeLayout cvcontent;
            TextView mediaName;
            IconicsImageView mediaPicture;
            RoundedLetterView mediaRoundLetterView;
            ProgressBar mediaPictureProgress;
            private IconicsImageView mediaDrag;
            IconicsImageView mediaOptions;

            MediaItemViewHolder(View itemView) {
                super(itemView);

                cv = (CardView) itemView.findViewById(R.id.cv);
                cvcontent = (RelativeLayout) itemView.findViewById(R.id.cvcontent);
                mediaDrag = (IconicsImageView) itemView.findViewById(R.id.media_img_drag);
                mediaName = (TextView) itemView.findViewById(R.id.media_name);
                mediaPicture = (IconicsImageView) itemView.findViewById(R.id.img_logo);
                mediaRoundLetterView = (RoundedLetterView) itemView.findViewById(R.id.rlv_logo);
                mediaPictureProgress = (ProgressBar) itemView.findViewById(R.id.media_progress_picture);
                mediaOptions = (IconicsImageView) itemView.findViewById(R.id.media_options);
            }
        }

        @Override
        public int getItemCount() {
            return Application.streamItems.size();
        }

        /**
         * Every row uses the card_item layout, whatever the view type.
         */
        @Override
        public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View cv = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
            return new MediaItemViewHolder(cv);
        }

        /**
         * Fills one row from streamItems at position. A non-empty image url shows a placeholder
         * icon and loads the image into the picture view, showing a progress bar while loading and
         * the error icon plus a toast naming the station on failure; an empty url shows a rounded
         * letter instead. Click, long click, drag handle and options button all act on the stream
         * at this position.
         */
        @Override
        public void onBindViewHolder(final MediaItemViewHolder mediaItemViewHolder, final int position) {
            if (sortModeOn) mediaItemViewHolder.mediaDrag.setVisibility(View.VISIBLE);
            else mediaItemViewHolder.mediaDrag.setVisibility(View.GONE);

            mediaItemViewHolder.mediaName.setText(Application.streamItems.get(position).name);
            if (!Application.streamItems.get(position).getImageUrl().isEmpty()) {
                mediaItemViewHolder.mediaPicture.setImageDrawable(getResources().getDrawable(R.drawable.icon2));
                mediaItemViewHolder.mediaPicture.setVisibility(View.VISIBLE);
                mediaItemViewHolder.mediaRoundLetterView.setVisibility(View.INVISIBLE);
                Application.imageLoader.displayImage(Application.streamItems.get(position).getImageUrl(), mediaItemViewHolder.mediaPicture, null, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        if (mediaItemViewHolder != null) {
                            mediaItemViewHolder.mediaPicture.setVisibility(View.INVISIBLE);
                            mediaItemViewHolder.mediaPictureProgress.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (mediaItemViewHolder != null) {
                            mediaItemViewHolder.mediaPicture.setVisibility(View.VISIBLE);
                            mediaItemViewHolder.mediaPicture.setIcon(Application.drawable_error);
                            mediaItemViewHolder.mediaPictureProgress.setVisibility(View.GONE);

                            if (getActivity() != null) {
                                if (Application.streamItems.get(position) != null) {
                                    if (Application.streamItems.get(position).getName() != null) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_image_station, Application.streamItems.get(position).getName()), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (mediaItemViewHolder != null) {
                            mediaItemViewHolder.mediaPicture.setVisibility(View.VISIBLE);
                            mediaItemViewHolder.mediaPictureProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                    }
                });
            } else {
                mediaItemViewHolder.mediaPicture.setVisibility(View.INVISIBLE);
                mediaItemViewHolder.mediaRoundLetterView.setVisibility(View.VISIBLE);
                // The letter is the upper-cased first character of the name, e.g. radio gives R;
                // an empty name falls back to A.
                mediaItemViewHolder.mediaRoundLetterView.setTitleText(!Application.streamItems.get(position).getName().isEmpty() ? Application.streamItems.get(position).getName().toUpperCase().substring(0, 1) : "A");
            }
            mediaItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the one captured at bind time, which is why removals rebind the
                    // following rows.
                    Play(position);
                }
            });
            // Long click opens the edit sheet for this stream with its id and list index, dimmed
            // less (0.1) than from the options button (0.2). Returning true consumes the event, so
            // no click follows.
            mediaItemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    bottomSheetDialogFragment = new MediaAddFragment();

                    Bundle args = new Bundle();
                    args.putInt("formtype", MediaAddFragment.FORMTYPE_EDIT);
                    args.putInt("id", Application.streamItems.get(position).getId());
                    args.putInt("listid", position);
                    bottomSheetDialogFragment.setArguments(args);

                    bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                    // As in showAddScreen, the transaction runs now so the dialog exists for the
                    // calls below.
                    getChildFragmentManager().executePendingTransactions();

                    bottomSheetDialogFragment.getDialog().getWindow().setDimAmount(0.1f);

                    bottomSheetDialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            bottomSheetDialogFragment.onDismiss(dialog);
                            onResume();
                            MainActivity.updateMediaButtons();
                            updateImages();
                        }
                    });

                    return true;
                }
            });
            mediaItemViewHolder.mediaDrag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Touching the handle starts a drag at once, without a long press; returning
                    // false leaves the event to other handling.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(mediaItemViewHolder);
                    }
                    return false;
                }
            });
            // The options button opens the same edit sheet as a long click.
            mediaItemViewHolder.mediaOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheetDialogFragment = new MediaAddFragment();

                    Bundle args = new Bundle();
                    args.putInt("formtype", MediaAddFragment.FORMTYPE_EDIT);
                    args.putInt("id", Application.streamItems.get(position).getId());
                    args.putInt("listid", position);
                    bottomSheetDialogFragment.setArguments(args);

                    bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                    getChildFragmentManager().executePendingTransactions();

                    bottomSheetDialogFragment.getDialog().getWindow().setDimAmount(0.2f);

                    bottomSheetDialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            bottomSheetDialogFragment.onDismiss(dialog);
                            onResume();
                            MainActivity.updateMediaButtons();
                            updateImages();
                        }
                    });
                }
            });
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Reports the stream's datasource id as the row id.
         */
        @Override
        public long getItemId(int position) {
            return Application.streamItems.get(position).getId();
        }

        /**
         * Each position is its own view type, so a recycled holder is only reused at the position
         * it was created for, and onCreateViewHolder runs for each new position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }
}
