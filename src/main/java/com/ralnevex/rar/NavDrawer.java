/*
 * Builds and drives a slide-out navigation panel. getContentView wraps an activity's layout in the
 * drawer layout, and init wires up the toolbar, the expandable list and the open/close toggle;
 * init looks views up through the activity, so it must run after that view is set as the content
 * view. The list holds a commands group, a favorites group and, when the archive history
 * preference is on, a history group; fillList rebuilds it from preferences each time the drawer
 * opens. Clicks close the drawer and are forwarded to the hosting activity, which must implement
 * Callback. Group expansion is saved when the drawer closes and restored after every rebuild.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gpt.winrar.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NavDrawer
{
  Activity activity;
  ExpandableListView expListView;
  /**
   * Holds GROUP_* constants in display order. Each position equals its constant, because groups
   * are added in numeric order and only the last one can be left out.
   */
  List groupList;
  /**
   * Maps each group constant to the List<String> of child labels for that group.
   */
  Map childList;
  ActionBarDrawerToggle mDrawerToggle;  
  boolean lightTheme;

  public static final int GROUP_COMMANDS=0;
  public static final int GROUP_FAVORITES=1;
  public static final int GROUP_HISTORY=2;
  /**
   * Never added to groupList; it is only passed to Callback for toolbar menu presses, with the
   * menu item id as id.
   */
  public static final int GROUP_TOOLBAR=3;

  /**
   * Child indexes within GROUP_COMMANDS, matching the order in which fillList adds the command
   * labels.
   */
  public static final int COMMAND_FAV_ADD=0;
  public static final int COMMAND_FAV_ORGANIZE=1;

  /**
   * The activity is cast to this interface without a check, so a host that does not implement it
   * fails with ClassCastException on its first click.
   */
  interface Callback
  {
    // group is either one of GROUP_*, GROUP_TOOLBAR indicating direct Toolbar item press.
    void navigationEvent(int group,int id,String text);
  }

  NavDrawer(Activity act)
  {
    lightTheme=SystemF.isLightTheme();
    activity=act;
  }

  // Fill navigation drawer and return outer layout for content view.
  public View getContentView(int contentId)
  {
    LayoutInflater inflater=LayoutInflater.from(activity);
    View view=inflater.inflate(R.layout.navigation_drawer, null);
    FrameLayout contentFrame=(FrameLayout)view.findViewById(R.id.drawer_content_frame);
    // Clears whatever the frame held in the layout before the caller's content is inserted as its
    // only child.
    contentFrame.removeAllViews();
    contentFrame.addView(inflater.inflate(contentId,null,false));
    contentFrame.invalidate();
    return view;
  }
  
  public void init()
  {
    expListView = (ExpandableListView)activity.findViewById(R.id.left_drawer);

    Toolbar toolbar=(Toolbar)activity.findViewById(R.id.drawer_toolbar);
    toolbar.inflateMenu(R.menu.navpanel);
    final DrawerLayout layout=(DrawerLayout)activity.findViewById(R.id.drawer_layout);

    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() 
    {
      @Override
      public boolean onMenuItemClick(MenuItem item) 
      {
        // Help opens without closing the drawer. Any other item closes it and is reported with
        // group GROUP_TOOLBAR, the menu item id, and null text.
        if (item.getItemId()==R.id.navpanel_help)
        {
          Intent intent=new Intent(activity, Help.class);
          intent.putExtra("helptopic","navigation_panel.html");
          activity.startActivity(intent);
        }
        else
        {
          layout.closeDrawer(Gravity.START);
          ((Callback)activity).navigationEvent(GROUP_TOOLBAR, item.getItemId(),null);
        }
        return true;
      }
    });

    fillList();

    // Listview on child click listener
    expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
    {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
         int groupPosition, int childPosition, long id) 
      {
        // Reads from the adapter currently set, since fillList installs a new one on every drawer
        // open.
        ExpandableListAdapter adapter=(ExpandableListAdapter)expListView.getExpandableListAdapter();
        String currentchild = (String)adapter.getChild(groupPosition, childPosition);
   
        layout.closeDrawer(Gravity.START);
        ((Callback)activity).navigationEvent(groupPosition, childPosition, currentchild);
        return true;
      }
    });

    // Opening the drawer rebuilds the list, so favorites and history changed elsewhere appear.
    // Closing it saves which groups are expanded.
    mDrawerToggle = new ActionBarDrawerToggle(activity,  layout,R.string.navpanel_open, R.string.navpanel_close) 
    {
      public void onDrawerClosed(View view) 
      {
        super.onDrawerClosed(view);
        activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        saveExpandedState();
      }

      public void onDrawerOpened(View view) 
      {
        super.onDrawerOpened(view);
        activity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        fillList();
      }
    };

    layout.setDrawerListener(mDrawerToggle);
  }
  
  boolean isOpen()
  {
    DrawerLayout drawerLayout=(DrawerLayout)activity.findViewById(R.id.drawer_layout);
    return drawerLayout.isDrawerOpen(Gravity.START);
  }

  void close()
  {
    if (isOpen())
    {
      DrawerLayout drawerLayout=(DrawerLayout)activity.findViewById(R.id.drawer_layout);
      drawerLayout.closeDrawer(Gravity.START);
    }
  }

  /**
   * Builds fresh collections and a new adapter instead of updating them in place. The new adapter
   * starts with all groups collapsed, so setExpandedState reapplies the saved state.
   */
  final void fillList()
  {
    SharedPreferences prefs=SystemF.getSharedPref();
    // History is shown when this preference has never been set.
    boolean history=prefs.getBoolean("prefs_archistory", true);

    groupList=new ArrayList<>();
    groupList.add(GROUP_COMMANDS); // Commands: add to favorites, organize favorites.
    groupList.add(GROUP_FAVORITES); // Favorites list.
    if (history)
      groupList.add(GROUP_HISTORY);  // Archives history list.

    childList=new LinkedHashMap<>();
    
    List<String> commands=new ArrayList<>();
    commands.add(StrF.st(R.string.navmenu_fav_add));
    commands.add(StrF.st(R.string.navmenu_fav_organize));
    childList.put(GROUP_COMMANDS, commands);

    ArrayList<String> favnames=FavoritesAdd.getFavNames();
    childList.put(GROUP_FAVORITES, favnames);

    if (history)
    {
      // Each stored path is passed through PathF.pointToName, and only that result is shown as the
      // child label.
      ArrayList<String> paths=SystemF.prefStringsRead(prefs,"ArcHistory");
      ArrayList<String> names=new ArrayList<>(paths.size());
      for (String path : paths) 
        names.add(PathF.pointToName(path));
      childList.put(GROUP_HISTORY, names);
    }
    
    ExpandableListAdapter expListAdapter=new ExpandableListAdapter(activity, groupList, childList, lightTheme);
    expListView.setAdapter(expListAdapter);
    setExpandedState();
  }


  final void saveExpandedState()
  {
    SharedPreferences.Editor editor=SystemF.getSharedPref().edit();
    editor.putBoolean("NavPanelExpCmd", expListView.isGroupExpanded(GROUP_COMMANDS)); // Default to false.
    editor.putBoolean("NavPanelExpFav", expListView.isGroupExpanded(GROUP_FAVORITES)); // Default to true.
    // With history disabled the list has only two groups, so the history flag is left as
    // previously saved rather than overwritten.
    if (groupList.size()>2) // groupList can have less items if GROUP_HISTORY is disabled.
      editor.putBoolean("NavPanelExpHst", expListView.isGroupExpanded(GROUP_HISTORY)); // Default to false.
    editor.apply();
  }

  private void setExpandedState()
  {
    SharedPreferences prefs=SystemF.getSharedPref();
    if (prefs.getBoolean("NavPanelExpCmd", false))
      expListView.expandGroup(GROUP_COMMANDS);

    if (prefs.getBoolean("NavPanelExpFav", true))
      expListView.expandGroup(GROUP_FAVORITES);

    // The history group exists only when the list has three groups; otherwise index 2 is not a
    // valid group position.
    if (groupList.size()>2) // groupList can have less items if GROUP_HISTORY is disabled.
      if (prefs.getBoolean("NavPanelExpHst", false))
        expListView.expandGroup(GROUP_HISTORY);
  }

  /**
   * Adapter over the group and child collections that fillList built. Group ids and child ids are
   * simply positions, which stay valid because fillList makes new collections instead of changing
   * these.
   */
  public static class ExpandableListAdapter extends BaseExpandableListAdapter 
  {
    private Activity context;
    private List groupList;
    private Map childList;
    boolean lightTheme;

    public ExpandableListAdapter(Activity context, List groupList, Map childList, boolean lightTheme) 
    {
      this.context = context;
      this.childList = childList;
      this.groupList = groupList;
      this.lightTheme = lightTheme;
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosition) 
    {
      // Resolves the group constant stored at the position, then the child by index in that
      // group's list.
      return ((List<String>)childList.get(groupList.get(groupPosition))).get(childPosition);
    }
  
    @Override
    public long getChildId(int groupPosition, int childPosition) 
    {
      return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition,  boolean isLastChild, View convertView, ViewGroup parent) 
    {
      String childName = (String)getChild(groupPosition, childPosition);
      LayoutInflater inflater = context.getLayoutInflater();
  
      if (convertView == null)
        convertView = inflater.inflate(R.layout.navlist_child, null);
    
      // Stays 0 for a group that none of the branches below matches.
      int icon=0;
      if (groupPosition==NavDrawer.GROUP_COMMANDS) // Pseudo items.
        icon= childPosition==NavDrawer.COMMAND_FAV_ADD ? R.drawable.ic_small_additem : R.drawable.ic_small_edit;
      else
        if (groupPosition==NavDrawer.GROUP_FAVORITES) // Favorite items.
          icon=R.drawable.ic_small_folder_open;
        else
        if (groupPosition==NavDrawer.GROUP_HISTORY) // Archive history items.
          icon=R.drawable.ic_small_rar;

      ImageView image=(ImageView)convertView.findViewById(R.id.navlist_icon);
      image.setImageResource(icon);

      TextView textChild = (TextView)convertView.findViewById(R.id.navlist_childname);
      // The text is rendered as HTML, so markup characters in a favorite or file name are
      // escaped to be shown literally.
      textChild.setText(Html.fromHtml(TextUtils.htmlEncode(childName)));

      return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) 
    {
      List<String> childList_=(List<String>)childList.get(groupList.get(groupPosition));
      // A group with no entry in childList reports zero children instead of throwing.
      return childList_==null ? 0 : childList_.size();
    }
 
    @Override
    public Object getGroup(int groupPosition) 
    {
      return groupList.get(groupPosition);
    }
 
    @Override
    public int getGroupCount() 
    {
      return groupList.size();
    }
 
    @Override
    public long getGroupId(int groupPosition) 
    {
      return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,  View convertView, ViewGroup parent) 
    {
      if (convertView == null)
        convertView = context.getLayoutInflater().inflate(R.layout.navlist_group, null);
    
      TextView groupName = (TextView)convertView.findViewById(R.id.navlist_groupname);
      // Unboxes the Integer constant stored at this position. A value matching no case leaves the
      // text from the inflated or recycled view.
      switch((int)(Integer)getGroup(groupPosition))
      {
        case NavDrawer.GROUP_COMMANDS:
          groupName.setText(StrF.st(R.string.navmenu_commands));
          break;
        case NavDrawer.GROUP_FAVORITES:
          groupName.setText(StrF.st(R.string.navmenu_favorites));
          break;
        case NavDrawer.GROUP_HISTORY:
          groupName.setText(StrF.st(R.string.navmenu_history));
          break;
      }

      return convertView;
    }
 
    @Override
    public boolean hasStableIds() 
    {
      return true;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) 
    {
      return true;
    }
  }
}
