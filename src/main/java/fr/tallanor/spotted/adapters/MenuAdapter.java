/*
 * Backs the sliding menu's ListView by turning MenuItem objects into rows of the menu_item layout,
 * in one of two modes fixed at construction. In normal mode a row can show a section header. Below
 * that it shows a page entry with its picture and like counts, or a plain entry with a drawable
 * icon. When the user has no saved pages, the first row shows an empty-state message instead. In
 * search mode only the first row carries the search-results header, and every row is bound as a
 * page. Rows are recycled through a ViewHolder stored in the view's tag, so each bind resets every
 * visibility it touches.
 */
package fr.tallanor.spotted.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.factories.SpottedFactory;
import fr.tallanor.spotted.models.MenuItem;
import fr.tallanor.spotted.models.MenuItem.MenuItemAction;
import fr.tallanor.spotted.models.MenuItem.MenuType;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<MenuItem> items;
	LayoutInflater mInflater;
	/**
	 * Picks which binding getView uses and never changes afterwards, so moving between the menu
	 * and search results means building a new adapter.
	 */
	MenuType menuType;
	/**
	 * Number of saved pages, read once in the constructor. The normal view compares it to zero to
	 * decide whether row 0 is the empty-state row, so a change to the saved pages is only seen by
	 * a new adapter.
	 */
	int spottedPagesCount;
	
    
    public MenuAdapter(Context context, ArrayList<MenuItem> items, MenuType type) {
        this.items = items;
        this.context = context;
        this.mInflater = LayoutInflater.from(this.context);
        this.menuType = type;
        this.spottedPagesCount = SpottedFactory.getMyPages(context).size();
    }
 
    @Override
    public int getCount() {
        return items.size();
    }
 
    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id only identifies the same item while the backing list
        // is unchanged.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// For a menu type other than these two, convertView is returned exactly as it was passed
    	// in.
    	if (menuType == MenuType.TYPE_NORMAL) {
    		convertView = getNormalView(position, convertView, parent);
    	} else if (menuType == MenuType.TYPE_SEARCH) {
    		convertView = getSearchView(position, convertView, parent);
    	}
    	return convertView;
    }
    
    private View getNormalView(int position, View convertView, ViewGroup parent) {
    	Log.d("MenuAdapter", "At position " + position);
    	ViewHolder holder;
        // A row is inflated only when the list has no recycled view to offer. Otherwise the holder
        // saved with setTag is reused, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_item, null);
            holder = new ViewHolder();
            
            holder.menuItem   = (RelativeLayout) convertView.findViewById(R.id.menuItem);
            holder.section = (RelativeLayout) convertView.findViewById(R.id.section);
            holder.sectionName = (TextView) convertView.findViewById(R.id.sectionName);
            
            holder.title = (TextView) convertView.findViewById(R.id.itemName);
            holder.picture = (ImageView) convertView.findViewById(R.id.itemPicture);
            
            holder.likes = (TextView) convertView.findViewById(R.id.likes);
            holder.talkingAbout = (TextView) convertView.findViewById(R.id.talkingAbout);
            holder.noPagesYet = (TextView) convertView.findViewById(R.id.noPagesYet);

            
            convertView.setTag(holder);
        } else {
        	Log.d("MenuAdapter", "=> reusing convertView");
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Both visibility and text are set on every bind, because a recycled row may still show
        // the header of the position it last held.
        holder.section.setVisibility((items.get(position).hasHeaderSection()) ? View.VISIBLE : View.GONE);

        if (items.get(position).hasHeaderSection()) {
        	holder.sectionName.setText(items.get(position).getSectionName());
        } else {
        	holder.sectionName.setText("");
        }
        
        
        // When there are no saved pages, MenuFactory.getPageItems adds one titleless placeholder
        // item. So with a count of zero, row 0 is that placeholder and is drawn as the no-pages
        // message rather than a menu entry.
        if (spottedPagesCount == 0 && position == 0) {
        	holder.menuItem.setVisibility(View.GONE);
            holder.noPagesYet.setVisibility(View.VISIBLE);
            holder.noPagesYet.setText(Html.fromHtml((String) context.getText(R.string.no_spotted_pages_yet)));
        } else {
            holder.menuItem.setVisibility(View.VISIBLE);
            holder.noPagesYet.setVisibility(View.GONE);
        	holder.title.setText(items.get(position).getTitle());

	        
			// Page rows show the like and talking-about counts. Other rows hide them and show
			// their own drawable, or null, which clears a picture left over from a recycled page
			// row.
			if (items.get(position).getAction() == MenuItemAction.ACTION_OPEN_PAGE) {
				holder.likes.setVisibility(View.VISIBLE);
				holder.talkingAbout.setVisibility(View.VISIBLE);
				
				// Starts a new image task on every bind, handing it this row's ImageView and the
				// Graph picture URL built from the page id.
				ISUAsyncImage asyncPicture = new ISUAsyncImage(context, holder.picture, "http://graph.facebook.com/" + items.get(position).getPageId() + "/picture?type=normal");
				asyncPicture.execute();
				
				Page page = items.get(position).getPage();
				// For a page with 120 likes this reads "120 " followed by the likes string
				// resource.
				holder.likes.setText(page.getLikes() + " " + context.getText(R.string.likes));
				holder.talkingAbout.setText(items.get(position).getPage().getTalkingAbout() + " " + context.getText(R.string.talking_about));
				
	    		
	        } else {
	        	holder.likes.setVisibility(View.GONE);
				holder.talkingAbout.setVisibility(View.GONE);
				
	        	if (items.get(position).getImageDrawable() != null) {
	        		holder.picture.setImageDrawable(items.get(position).getImageDrawable());
	        	} else {
	        		holder.picture.setImageDrawable(null);
	        	}
	        }
        }

        return convertView;
    }
    
    /**
     * Search rows reuse the menu_item layout but never look up noPagesYet, because this path never
     * touches the empty-state text.
     */
    private View getSearchView(int position, View convertView, ViewGroup parent) {
    	Log.d("MenuAdapter", "At position " + position);
    	ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.menu_item, null);
            holder = new ViewHolder();
            
            holder.menuItem   = (RelativeLayout) convertView.findViewById(R.id.menuItem);
            holder.section = (RelativeLayout) convertView.findViewById(R.id.section);
            holder.sectionName = (TextView) convertView.findViewById(R.id.sectionName);
            
            holder.title = (TextView) convertView.findViewById(R.id.itemName);
            holder.picture = (ImageView) convertView.findViewById(R.id.itemPicture);
            
            holder.likes = (TextView) convertView.findViewById(R.id.likes);
            holder.talkingAbout = (TextView) convertView.findViewById(R.id.talkingAbout);

            
            convertView.setTag(holder);
        } else {
        	Log.d("MenuAdapter", "=> reusing convertView");
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Only the first result gets the search-results header. Later rows clear it, since a
        // recycled row may earlier have been the first.
        holder.section.setVisibility((position == 0) ? View.VISIBLE : View.GONE);

        if (position == 0) {
        	holder.sectionName.setText(context.getText(R.string.search_results));
        } else {
        	holder.sectionName.setText("");
        }
        
        // The counts and the entry are shown on every row, but they are filled below only for
        // ACTION_OPEN_PAGE items. Every item built by MenuFactory.getMenuItemsFromSearch has that
        // action.
        holder.likes.setVisibility(View.VISIBLE);
		holder.talkingAbout.setVisibility(View.VISIBLE);
        holder.menuItem.setVisibility(View.VISIBLE);
    	holder.title.setText(items.get(position).getTitle());

        
		if (items.get(position).getAction() == MenuItemAction.ACTION_OPEN_PAGE) {
			ISUAsyncImage asyncPicture = new ISUAsyncImage(context, holder.picture, "http://graph.facebook.com/" + items.get(position).getPageId() + "/picture?type=normal");
			asyncPicture.execute();
			
			Page page = items.get(position).getPage();
			Log.d("MenuAdapter", "page is null? " + page);
			holder.likes.setText(page.getLikes() + " " + context.getText(R.string.likes));
			holder.talkingAbout.setText(items.get(position).getPage().getTalkingAbout() + " " + context.getText(R.string.talking_about));
			
    		
        }

        return convertView;
    }
 
    /**
     * Caches the row's child views and rides on the row through setTag, so findViewById runs once
     * per inflated row. In search rows noPagesYet stays null.
     */
    public class ViewHolder {
        TextView  title, likes, talkingAbout, sectionName, noPagesYet;
        ImageView picture;
        RelativeLayout menuItem;
        RelativeLayout section;
	}
    
}
