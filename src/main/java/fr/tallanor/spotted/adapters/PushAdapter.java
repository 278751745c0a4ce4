/*
 * Lists the user's saved pages with a toggle on each row that subscribes the device to, or
 * unsubscribes it from, push events for that page. Each bind sets the title, sets the toggle from
 * the set of subscribed event names, and starts the page picture load. Flipping a toggle calls
 * PushDaemon with the key "page" plus the page id and records a matching analytics event. The page
 * list is read once in the constructor, so changes to the saved pages only show up in a new
 * adapter.
 */
package fr.tallanor.spotted.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.framework.push.PushDaemon;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.SpottedApplication;
import fr.tallanor.spotted.factories.SpottedFactory;
import fr.tallanor.spotted.models.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PushAdapter extends BaseAdapter {

    Context context;
    ArrayList<Page> pages;
    LayoutInflater mInflater;
    MenuItem.MenuType menuType;

    public PushAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(this.context);
        this.pages = SpottedFactory.getMyPages(context);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Page getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, matching the order of the page list read at construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getNormalView(position, convertView, parent);
    }

    private View getNormalView(int position, View convertView, ViewGroup parent) {
        Log.d("MenuAdapter", "At position " + position);
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered, and its holder is kept in the
        // view's tag for reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.push_item, null);
            holder = new ViewHolder();

            holder.menuItem = (RelativeLayout) convertView.findViewById(R.id.menuItem);
            holder.section = (RelativeLayout) convertView.findViewById(R.id.section);
            holder.sectionName = (TextView) convertView.findViewById(R.id.sectionName);

            holder.title = (TextView) convertView.findViewById(R.id.itemName);
            holder.picture = (ImageView) convertView.findViewById(R.id.itemPicture);
            holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggleButton);
            // The labels and the enabled state are set once per inflated row, since no bind
            // changes them afterwards.
            holder.toggleButton.setTextOn("ON");
            holder.toggleButton.setTextOff("OFF");
            holder.toggleButton.setEnabled(true);


            convertView.setTag(holder);
        } else {
            Log.d("MenuAdapter", "=> reusing convertView");
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(pages.get(position).getName());
        // The old listener is removed before setChecked. Without this, setting the state of a
        // recycled row would fire the previous listener and subscribe or unsubscribe a page the
        // user never touched.
        holder.toggleButton.setOnCheckedChangeListener(null);
        // A page with id 12345 is shown as checked when the subscribed events contain "page12345".
        // That is the same key the listener sends to PushDaemon.
        holder.toggleButton.setChecked(SpottedApplication.getSubscribedEvents().contains("page" + pages.get(position).getId()));
        // The position is stored on the button and read back when the toggle changes. This way the
        // listener looks up the page the row shows at that moment, not the one it showed when the
        // listener was made.
        holder.toggleButton.setTag(position);

        holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Both branches build the same key and segmentation. Only the daemon call and the
                // event name differ: push_subscribe versus push_unsubscribe.
                if (isChecked) {
                    Page page = pages.get((Integer)buttonView.getTag());

                    // Update SDK
                    PushDaemon.getInstance().subscribeEvent("page" + page.getId(), null);

                    // Update ISUAnalytics
                    HashMap<String, String> segmentation = new HashMap<String, String>();
                    segmentation.put("Name", page.getName());
                    segmentation.put("Facebook ID", page.getId());
                    // Records one analytics event per toggle, segmented by the page's name and id.
                    ISUCountlyUtility.getInstance().recordEvent("push_subscribe", segmentation, 1);
                } else {
                    Page page = pages.get((Integer)buttonView.getTag());

                    // Update SDK
                    PushDaemon.getInstance().unsubscribeEvent("page" + page.getId(), null);

                    // Update ISUAnalytics
                    HashMap<String, String> segmentation = new HashMap<String, String>();
                    segmentation.put("Name", page.getName());
                    segmentation.put("Facebook ID", page.getId());
                    ISUCountlyUtility.getInstance().recordEvent("push_unsubscribe", segmentation, 1);
                }
            }
        });

        // A new image task starts on every bind, including each rebind of a recycled row.
        ISUAsyncImage asyncPicture = new ISUAsyncImage(context, holder.picture, "http://graph.facebook.com/" + pages.get(position).getId() + "/picture?type=normal");
        asyncPicture.execute();

        return convertView;
    }

    /**
     * Holds the row's child views. The section, sectionName and menuItem views are looked up, but
     * this adapter never changes them.
     */
    public class ViewHolder {
        TextView title, sectionName;
        ImageView picture;
        RelativeLayout menuItem;
        RelativeLayout section;
        ToggleButton toggleButton;
    }

}
