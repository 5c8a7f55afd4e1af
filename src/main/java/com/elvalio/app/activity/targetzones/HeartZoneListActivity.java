/*
 * Lists the user's heart-rate zone sets, hiding any marked "PD", and lets the user open one in
 * HeartZoneEditorActivity, add a new one from the action bar, choose the Profile's default set, or
 * delete one by long press. Each onResume rebuilds heartZoneSets from the shared
 * TargetHeartZoneSetList, so changes made in the editor or sync screens show up when the user
 * returns. The adapter reads heartZoneSets directly and compares each row with the Profile's
 * default zone set id. Deleting either removes a "PUpload" set outright or marks it "PD" and
 * saves, then rebuilds the list. A sync panel whose button opens MyDataSync is shown only while
 * some set is "PD" or "PUpload".
 */
package com.elvalio.app.activity.targetzones;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;

import java.util.ArrayList;

public class HeartZoneListActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {

    private static final String TAG = "TargetZoneListActivity";

    /**
     * Recreated by every setUpList call, so that it always reads the current heartZoneSets.
     */
    private CustomZonesCustomAdapter adapter;
    private ListView listView;
    private LinearLayout syncZonesView;
    /**
     * The filtered rows in display order. ListView positions index into this list, not into
     * zoneSetList, so the click handlers and the adapter must look sets up here.
     */
    private ArrayList<TargetHeartZoneSet> heartZoneSets;
    /**
     * The shared singleton holding every zone set, including those marked "PD" that are not
     * displayed.
     */
    private TargetHeartZoneSetList zoneSetList;

    /**
     * Only wires views and listeners. The rows are filled by setUpList from onResume, which also
     * runs after onCreate, so the list is populated on first display too.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zone_list_activity);

        // Paired with finishTrackingActivity in onDestroy, using the same simple class name as the
        // key.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        // The action bar can be null depending on the theme. When it is present, the up arrow is
        // handled in onOptionsItemSelected by finishing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.my_heart_rate_zones);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // display any sync messages or prompts
        syncZonesView = (LinearLayout) findViewById(R.id.zone_list_activity_sync_zones_view);

        // The button is always wired, but whether its container is visible is decided by
        // setUpList.
        View syncButton = findViewById(R.id.zone_list_activity_sync_button);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncNow();
            }
        });

        // setup the list...
        listView = (ListView) findViewById(R.id.zone_list_activity_list);
        listView.setHapticFeedbackEnabled(true);
        // Long presses go to this activity's onItemLongClick. The plain item-click listener is set
        // in setUpList instead.
        listView.setOnItemLongClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/targetHeartRateZonesListing");
        // Rebuilding on every resume keeps rows, default marks and the sync panel in step with
        // changes made on other screens.
        setUpList();
    }

    /**
     * Gets list of Zone Sets and filters out the "PD" (pending delete) status zone
     * sets so they are not displayed.
     */
    private void setUpList () {
        // A fresh list is built on each call. For example, three stored sets with one marked "PD"
        // yield a two-row list.
        heartZoneSets = new ArrayList<TargetHeartZoneSet>();
        zoneSetList = TargetHeartZoneSetList.getInstance(getApplicationContext());
        ArrayList<TargetHeartZoneSet> zoneSets = zoneSetList.getZoneSets();
        for (int i=0; i < zoneSets.size(); i++) {
            DebugLog.i(TAG, zoneSets.get(i).getId());
            // Calling equals on the literal means a null status counts as not "PD", so such a set
            // is shown.
            if (! "PD".equals(zoneSets.get(i).getStatus()))
                heartZoneSets.add(zoneSets.get(i));
        }

        adapter = new CustomZonesCustomAdapter();
        listView.setAdapter(adapter);

        // Registered again on every call; each call replaces the previous listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DebugLog.i(TAG, "List position " + position + " clicked");

                // based on the id of the zoneset, start up the editor
                TargetHeartZoneSet zoneSet = heartZoneSets.get(position);
                // Both branches pass the same extra key to the editor. A set whose data source is
                // 4 sends the fixed value "digifit_default_zones" instead of its own id.
                if ( zoneSet.getDataSource() == 4) {
                    DebugLog.i(TAG,"onListItemClick(): DigifitZones");
                    Bundle bundle = new Bundle();
                    bundle.putString("heart_zone_editor_activity_bundle_id","digifit_default_zones");
                    Intent intent = new Intent(HeartZoneListActivity.this,HeartZoneEditorActivity.class);
                    intent.putExtras(bundle);
                    HeartZoneListActivity.this.startActivity(intent);

                } else {
                    String zoneSetId = zoneSet.getId();
                    Bundle bundle = new Bundle();
                    bundle.putString("heart_zone_editor_activity_bundle_id",zoneSetId);
                    Intent intent = new Intent(HeartZoneListActivity.this,HeartZoneEditorActivity.class);
                    intent.putExtras(bundle);
                    HeartZoneListActivity.this.startActivity(intent);
                }

            }
        });

        // check if there are any PendingUpload / "PUpload" or "PD" zone sets
        boolean shouldShowSyncZonesView = false;
        // Scans the unfiltered zoneSets, because "PD" sets were left out of heartZoneSets. The
        // loop stops at the first "PD" or "PUpload" match.
        for (int i=0; i < zoneSets.size(); i++) {
            DebugLog.i(TAG, zoneSets.get(i).getId());
            if ( "PD".equals(zoneSets.get(i).getStatus()) ||
                    "PUpload".equals(zoneSets.get(i).getStatus()) ) {
                shouldShowSyncZonesView = true;
                break;
            }
        }

        // GONE, rather than INVISIBLE, also frees the panel's layout space.
        if (shouldShowSyncZonesView)
            syncZonesView.setVisibility(View.VISIBLE);
        else
            syncZonesView.setVisibility(View.GONE);


    }

    /**
     * Starts the editor with no bundle extra, unlike item clicks, so no zone set id is passed.
     */
    private void onAddNewZoneSet () {

        DebugLog.i(TAG, "Add New Zone Set");
        Intent launchEditor = new Intent(this, HeartZoneEditorActivity.class);
        startActivity(launchEditor);
    }

    private void syncNow () {
        DebugLog.i(TAG, "on Sync Now");
        Intent intent = new Intent(this, MyDataSync.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // Item id 0 is what onOptionsItemSelected checks for. The icon is rescaled to 1000 by 1000
        // pixels before it is shown.
        menu.add(0, 0, 0, getString(R.string.add_zone_set)).setIcon(resizeImage(R.drawable.manual_entry_button, 1000, 1000)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept. For example, a 100x50 bitmap
     * drawn to 1000x1000 gets scales of 10 and 20. The true filter argument smooths the scaled
     * pixels.
     */
    private Drawable resizeImage(int id, int displayW, int displayH){
        Bitmap BitmapOrg = BitmapFactory.decodeResource(this.getResources(), id);

        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();

        float scaleWidth = ((float) displayW / width);
        float scaleHeight = ((float) displayH / height);


        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(resizedBitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        // The up arrow closes this screen and returns false before the superclass sees the item.
        if (item.getItemId() == android.R.id.home){
            finish();

            return false;
        }

        // Handle item selection
        if ( item.getItemId() == 0) {
            // Reached for the add item created with id 0 in onCreateOptionsMenu.
            onAddNewZoneSet();
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Returns true in every case, which consumes the long press so the item-click listener does
     * not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
        DebugLog.i(TAG, "onItemLongClick() " + position);

        // get the Zone Set
        TargetHeartZoneSet zoneSet =  heartZoneSets.get(position);

        // Sets reporting isDigifitZones or isSpinning only get an information alert. No delete
        // dialog is built for them.
        if (zoneSet.isDigifitZones() || zoneSet.isSpinning()) {

            // disallow the delete of default zones
            AlertUtil.show(
                    this,
                    this.getString(R.string.default_zones),
                    this.getString(R.string.cannot_delete_default_zones),null);

        } else {

            // delete the selected Zone Set
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.delete_this_zone_set)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Looks the set up by the long-pressed position again at the moment OK
                            // is pressed, reading heartZoneSets as it is then.
                            TargetHeartZoneSet selectedZoneSet =
                                    heartZoneSets.get(position);
                            // if it is "PUpload" we delete it, otherwise just mark it for PD - pending deletion
                            if ("PUpload".equals(
                                    selectedZoneSet.getStatus())) {
                                DebugLog.i(TAG, "Zone set with name : " +
                                        selectedZoneSet.getName() +
                                        " has not been uploaded. Deleting...");
                                TargetHeartZoneSetList.getInstance(
                                        HeartZoneListActivity.this.getApplicationContext()).
                                        deleteZoneSet(selectedZoneSet);

                            } else {
                                DebugLog.i(TAG, "Zone set with name : " +
                                        selectedZoneSet.getName() + " has been synced. " +
                                        "Marking for delete...");
                                selectedZoneSet.setStatus("PD");
                                // The status was changed on the shared object in place, so the
                                // whole list is saved to persist it.
                                TargetHeartZoneSetList.save(
                                        HeartZoneListActivity.this.getApplicationContext());
                            }
                            // if this zone set was the default, clear the default
                            String defaultHeartRateZoneSetId = Profile.getInstance(HeartZoneListActivity.this.getApplicationContext()).getDefaultHeartRateZoneSetId();
                            // Clears the Profile default when it pointed at the set just deleted
                            // or marked.
                            if (defaultHeartRateZoneSetId.equals(selectedZoneSet.getId())) {
                                Profile.getInstance().setDefaultHeartRateZoneSetId(null);
                            }
                            // Rebuilds rows and the sync panel so the removed set disappears at
                            // once.
                            setUpList();
                        }
                    }).setNegativeButton(getString(R.string.cancel_negative_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }

        return true;
    }

    /**
     * Holds one row's child views. Each view is found on the first getter call and then reused
     * whenever the row is recycled.
     */
    private static class ViewHolder {

        private View row;
        private ImageView isDefaultImage = null;
        private Button setDefaultButton = null;
        private TextView name = null;
        private ImageView pendingUploadImage = null;

        ViewHolder(View row) {
            this.row = row;
        }

        ImageView getIsDefaultImage () {
            if (isDefaultImage == null)
            {
                isDefaultImage = (ImageView) row.findViewById(R.id.zone_list_item_default_image);
            }
            return isDefaultImage ;
        }

        Button getSetDefaultButton () {
            if (setDefaultButton == null)
            {
                setDefaultButton  = (Button) row.findViewById(R.id.zone_list_item_set_default_button);
            }
            return setDefaultButton ;
        }

        TextView getName () {
            if (name == null)
            {
                name = (TextView) row.findViewById(R.id.zone_list_item_name);
            }
            return name ;
        }

        ImageView getPendingUploadImage () {
            if (pendingUploadImage == null)
            {
                pendingUploadImage = (ImageView) row.findViewById(R.id.zone_list_item_pending_upload_image);
            }
            return pendingUploadImage ;
        }

    }

    /**
     * Backed directly by heartZoneSets. getItemId returns the position itself, matching the
     * positions the click handlers use.
     */
    private class CustomZonesCustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return heartZoneSets.size();

        }

        @Override
        public Object getItem(int i) {

            return heartZoneSets.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            TargetHeartZoneSet zoneSet = (TargetHeartZoneSet) getItem(i);
            ViewHolder holder;

            // Inflates only when there is no recycled row. The holder is stored as the row's tag
            // so later binds can skip the view lookups.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.zone_list_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // set the default button
            Button setDefaultButton = holder.getSetDefaultButton();
            // The position travels in the button's tag because the listener reads it at click
            // time. The listener is reset on every bind, so a recycled button targets its current
            // row.
            setDefaultButton.setTag(i);
            setDefaultButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View _view) {

                    int position = (Integer) _view.getTag();
                    String zoneSetIdToMakeDefault = ((TargetHeartZoneSet) getItem(position)).getId();

                    // we only care if it's not already the default
                    Profile profile = Profile.getInstance();
                    String currentDefault = profile.getDefaultHeartRateZoneSetId();

                    // Writes the Profile only when the choice differs from the current default.
                    // notifyDataSetChanged then rebinds every row so the checkmark moves.
                    if (!currentDefault.equals(zoneSetIdToMakeDefault)) {
                        profile.setDefaultHeartRateZoneSetId(zoneSetIdToMakeDefault);
                    }

                    // Reload Data Source...
                    adapter.notifyDataSetChanged();

                }
            });

            // check if default and set image or not
            TextView name = holder.getName();
            ImageView isDefaultImage = holder.getIsDefaultImage();
            Profile profile2 = Profile.getInstance(getApplicationContext());
            String currentDef = profile2.getDefaultHeartRateZoneSetId();
            // The default row shows the blue checkmark, hides its set-default button and gets no
            // left padding. Other rows get a left padding from DensityTool.adjustToDensity with
            // 60.
            if (currentDef.equals(zoneSet.getId())) {
                DebugLog.i(TAG, "Row with name: " + zoneSet.getName() + " is the default zone set.");
                isDefaultImage.setImageResource(R.drawable.checkmark_blue);
                isDefaultImage.setVisibility(View.VISIBLE);
                setDefaultButton.setVisibility(View.GONE);
                name.setPadding(0,0,0,0);
            } else {
                // Resource 0 clears a checkmark left over from a recycled row.
                isDefaultImage.setImageResource(0);
                isDefaultImage.setVisibility(View.GONE);
                setDefaultButton.setVisibility(View.VISIBLE);
                name.setPadding(DensityTool.adjustToDensity(HeartZoneListActivity.this,60.0F),0,0,0);
            }

            name.setText(zoneSet.getName());

            // check if the zone is pending upload and indicate in view
            ImageView pendingUpload = holder.getPendingUploadImage();

            // Only the image changes, never the visibility. Setting resource 0 on other rows
            // removes a sync icon left over from recycling.
            if (zoneSet.isPendingUpload()) {
                DebugLog.i(TAG, "Row with name: " + zoneSet.getName() + " is pending upload.");
                pendingUpload.setImageResource(R.drawable.yellow_heart_sync);
            } else {
                pendingUpload.setImageResource(0);
            }

            DebugLog.i(TAG, "Loaded zone set with id: " + zoneSet.getId());

            return view;
        }
    }



}
