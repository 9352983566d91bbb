/*
 * Backs an expandable site list in which each group is a site and each child is one of its
 * locations. refreshSites copies the application's site data into a SparseArray of LocationBucket
 * groups keyed 0..n-1, and the adapter callbacks read only from that array. startEditing overlays
 * an EditText on a visible row so a site or location can be renamed in place, and deleteSiteAt
 * removes a site. Both the rename path and deleteSiteAt write to the shared site data and then
 * call refreshSites, so the groups always mirror the stored data after a change.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class MultiSiteListAdapter extends BaseExpandableListAdapter {

    private final MultiSiteActivity activity;
    private final LayoutInflater inflater;

    private final Typeface typeface;

    /**
     * Holds the overlay editor while a rename is in progress; it is null when no edit is active,
     * and the touch listener relies on that.
     */
    private EditText nameField = null;
    private List<Site> sites;
    /**
     * A single holder is shared across calls and reassigned on each getChildView, so it is only
     * valid inside that call.
     */
    private ViewHolder holder;

    /**
     * Keys run 0..n-1 in site order, so get(groupPosition) works like a list index and matches
     * positions in the sites list.
     */
    private SparseArray<LocationBucket> groups = null;

    /**
     * 9999 means that no group or child is selected for editing; the rename code compares against
     * this value to choose site or location.
     */
    private int editGroupIndex = 9999;
    private int editChildIndex = 9999;

    /**
     * The list row view that holds nameField, so the field can be removed from that row when
     * editing ends.
     */
    private ViewGroup editParent = null;


    /**
     * ViewHolder for MultiSite activity
     */
    public static class ViewHolder {
        public TextView nameView;
        public ImageView logo;
    }

    /**
     * groups must exist before refreshSites runs, because refreshSites clears and fills it.
     */
    public MultiSiteListAdapter(MultiSiteActivity activity) {
        super();

        this.activity = activity;
        this.groups = new SparseArray<LocationBucket>();
        this.typeface = AppHelper.loadInfoTypeface(activity.getApplicationContext());
        this.inflater = activity.getLayoutInflater();

        refreshSites();
    }

    /**
     * Compares names without regard to case against site names only, including when a location is
     * being renamed. It returns true on the first match and keeps scanning the rest of the list.
     */
    private boolean hasSiteNamed(String name) {
        boolean answer = false;
        for (Site site: sites) {
            if(site.getSiteName().equalsIgnoreCase(name)) {
                answer = true;
            }
        }
        return answer;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).locations.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the location ids. Because hasStableIds returns false, the list does not
        // rely on them across data changes.
        return groups.get(groupPosition).locations.get(childPosition).getLocationId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View view, ViewGroup parent) {
        // The row is inflated only when no recycled view is supplied. Otherwise the holder stored
        // in the tag is reused to avoid repeated findViewById calls.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.multisite_list_location, null);

            holder.nameView = view.findViewById(R.id.siteName);
            holder.nameView.setTypeface(typeface);

            holder.logo = view.findViewById(R.id.buildingLogo);

            view.setTag(holder);
        } else {
            holder = (MultiSiteListAdapter.ViewHolder) view.getTag();
        }
        view.setClickable(false);

        // actually set values on the views

        holder.nameView.setText(groups.get(groupPosition).locations.get(childPosition).getName());

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).locations.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Returns the bucket's index field, which the rename path passes to renameSite as the site
        // identifier.
        return groups.get(groupPosition).index;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view,
                             ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.multisite_list_row, null);
        }

        LocationBucket bucket = (LocationBucket) getGroup(groupPosition);

        TextView textView = view.findViewById(R.id.siteName);
        textView.setTypeface(typeface);
        ImageView logo = view.findViewById(R.id.groupLogo);

        // Childless groups, such as sites with fewer than two locations, hide the arrow with
        // INVISIBLE rather than GONE, so the row layout keeps its space.
        if (getChildrenCount(groupPosition) == 0) {
            // hide arrow
            logo.setVisibility(View.INVISIBLE);
        } else {
            // show arrow matching the expanded state
            logo.setVisibility(View.VISIBLE);

            logo.setImageResource(isExpanded ? R.drawable.small_arrow_up : R.drawable.small_arrow_down);
        }
        textView.setText(bucket.name);
        view.setClickable(false);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * refresh sites after an edit operation
     */
    public void refreshSites() {
        // With no site data loaded, nothing changes and sites keeps its previous value, which is
        // null before the first successful load.
        if(MOPApplication.getSiteData() != null) {
            sites = MOPApplication.getSiteData().getSites();

            groups.clear();
            for (int i = 0; i < sites.size(); i++) {
                Site site = sites.get(i);
                LocationBucket bucket = new LocationBucket(site.getSiteName(), site.getSiteId());

                // site id 9999 gets no locations
                if(site.getSiteId() != 9999) {
                    List<Location> locations = sites.get(i).getLocations();

                    // Locations are listed only for a site that has two or more. For example, a
                    // site with 1 location shows as a bare group, and one with 3 shows 3 children.
                    final boolean moreThanOneLocation = (locations.size() >= 2);
                    if (moreThanOneLocation) {
                        // only add locations if the building has more than one
                        for (int l = 0; l < locations.size(); l++) {
                            bucket.locations.add(locations.get(l));
                        }
                    }
                }

                groups.append(i, bucket);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * childPosition indexes the currently visible rows of the site list through getChildAt, while
     * groupIndex and childIndex are adapter positions. Passing 9999 as childIndex renames the site
     * instead of a location.
     */
    public void startEditing(int childPosition, int groupIndex, int childIndex) {
        editParent = (ViewGroup) activity.getSiteList().getChildAt(childPosition);

        TextView textView = editParent.findViewById(R.id.siteName);

        editChildIndex = childIndex;
        editGroupIndex = groupIndex;

        nameField = new EditText(activity);

        editParent.addView(nameField);
        nameField.setWidth(textView.getWidth());
        nameField.setHeight(textView.getHeight());
        nameField.setGravity(Gravity.BOTTOM);
        nameField.setBackgroundColor(Color.BLACK);

        nameField.setTypeface(typeface);
        nameField.setSingleLine(true);
        nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        nameField.setTextColor(Color.WHITE);

        // The field is shifted onto the row's name text because it is added on top of the row's
        // existing children rather than replacing the TextView.
        nameField.setTranslationY(textView.getTop()-editParent.getPaddingTop()); // FIXME put shift somewhere else
        if(editChildIndex != 9999) { // child editing need padding including parent padding
            // Child and group rows have different paddings, so the horizontal shift is computed
            // differently for each.
            nameField.setTranslationX(textView.getLeft() + editParent.getChildAt(0).getPaddingLeft()); // FIXME put shift somewhere else
        } else { //group editing need padding including parent padding
            nameField.setTranslationX(textView.getLeft() - editParent.getPaddingLeft()); // FIXME put shift somewhere else
        }

        nameField.setEnabled(true);
        nameField.setActivated(true);

        nameField.setFocusableInTouchMode(true);
        nameField.setFocusable(true);

        nameField.bringToFront();
        nameField.requestFocus();
        nameField.setCursorVisible(true);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameField.setText(textView.getText().toString());
        nameField.setCursorVisible(true);

        // move cursor to end
        nameField.setSelection(nameField.getText().length());

        nameField.forceLayout();

        // show the keyboard after a short delay
        nameField.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(nameField, 0);
            }
        }, 200);

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String newName = nameField.getText().toString();
                    // An empty name, or one that matches any existing site name, is ignored.
                    // Editing still ends below without saving.
                    if (newName.length() > 0 && !hasSiteNamed(newName)) {
                        if(editChildIndex != 9999) {

                            // rename location
                            Location location =(Location)getChild(editGroupIndex, editChildIndex);
                            MOPApplication.getSiteData().setLocationNameForSite(location.getSiteId(), location.getLocationId(), newName);
                        } else if(editGroupIndex != 9999) {
                            //rename site
                            int groupId = (int) getGroupId(editGroupIndex);
                            MOPApplication.getSiteData().renameSite(newName, groupId);
                        }
                        // Rebuilds the groups from the updated site data so the renamed entry is
                        // shown.
                        refreshSites();
                    }
                    // remove and hide keyboard
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // This runs for every Done action, whether or not the rename was applied, so
                    // the editor is always removed afterwards.
                    imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                    nameField.setVisibility(View.INVISIBLE);
                    editParent.removeView(nameField);
                    nameField = null;
                    handled = true;
                }
                return handled;
            }
        });

        // setup listener

        activity.getSiteList().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(nameField != null) {
                    Rect rect = new Rect();
                    nameField.getDrawingRect(rect);

                    if (!rect.contains((int) event.getX(), (int) event.getY())) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                        nameField.setVisibility(View.INVISIBLE);
                        editParent.removeView(nameField);
                        nameField = null;
                    }
                }

                // Returning false lets the list still handle the touch, such as scrolling or row
                // clicks.
                return false;
            }
        });
    }


    /**
     * Deletes the specified site and refreshes the view
     * @param group position of the site in the site list
     * @return result of the delete operation
     */
    public int deleteSiteAt(int group) {
        int retVal = -1;
        // group is an index into sites, which lines up with the adapter's group positions because
        // refreshSites appends bucket i for site i.
        Site site = sites.get(group);
        // delete site and its locations
        retVal = MOPApplication.getSiteData().removeSite(site.getSiteId());
        // The list is read again after removal, because the deleted site's index no longer
        // applies.
        sites = MOPApplication.getSiteData().getSites();
        // When the last site is gone, the stored schemas are cleared and the selected site and
        // location are both reset to -1.
        if(sites.size() == 0) {
            MOPApplication.getSiteData().clearCommonSchemas();
            MOPApplication.getSiteData().clearMopSchemas();
            MOPApplication.getSessionManager().setSelectedLocate(-1);
            MOPApplication.getSessionManager().setSelectedSite(-1);
        } else {
            boolean found = false;
            for (Site s : sites) {
                if(s.getSiteId() == MOPApplication.getSessionManager().getSelectedSite()) {
                    found = true;
                }
            }
            // The selection is reset only when the selected site was the one deleted. Otherwise
            // the current selection is kept.
            if(!found) {
                MOPApplication.getSessionManager().setSelectedLocate(-1);
                MOPApplication.getSessionManager().setSelectedSite(-1);
            }
        }

        refreshSites();
        return retVal;
     }
}
