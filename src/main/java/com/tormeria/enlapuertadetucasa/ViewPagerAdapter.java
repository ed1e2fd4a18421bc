/*
 * Supplies the ViewPager's pages, one per season title, each a ListView with a header image over
 * that season's chapter list. The page position indexes six parallel resource arrays: chapter
 * names, durations, URLs and header drawables. Only three ListViews, adapters and header bitmaps
 * exist. Page position p uses slot p % 3, and a reused slot gets the new season's data and header.
 * A chapter click reads the URL array of the pager's current page and opens VideoPlayerActivity.
 */
package com.tormeria.enlapuertadetucasa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormeria.enlapuertadetucasa.videos.VideoPlayerActivity;

public class ViewPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {
	
	/**
	 * Number of slots in each of the three cache arrays; pages whose positions differ by a
	 * multiple of it share one slot.
	 */
	private final static int CACHE_SIZE = 3;

    private final Context context;
    
    private final String[] seasonTitles;
    
    private final ListView[] listViewCache = new ListView[CACHE_SIZE];
    
    private final SeasonAdapter[] seasonAdapterCache = new SeasonAdapter[CACHE_SIZE];
    
    private final Bitmap[] headerViewCache = new Bitmap[CACHE_SIZE];
    
    /**
     * These four arrays are parallel and indexed by page position, so seasonTitles must have no
     * more entries than they have (six).
     */
    private final int[] seasonChaptersIds = new int[]{R.array.seasonOneChapters,
    												  R.array.seasonTwoChapters,
    												  R.array.seasonThreeChapters,
    												  R.array.seasonFourChapters,
    												  R.array.seasonFiveChapters,
    												  R.array.seasonSixChapters};
    private final int[] seasonChaptersDuration = new int[]{R.array.durationSeasonOneChapters,
    													   R.array.durationSeasonTwoChapters,
    													   R.array.durationSeasonThreeChapters,
    													   R.array.durationSeasonFourChapters,
    													   R.array.durationSeasonFiveChapters,
    													   R.array.durationSeasonSixChapters};
    
    private final int[] seasonChaptersUrls = new int[]{R.array.urlsSeasonOneChapters,
    												   R.array.urlsSeasonTwoChapters,
    												   R.array.urlsSeasonThreeChapters,
    												   R.array.urlsSeasonFourChapters,
    												   R.array.urlsSeasonFiveChapters,
    												   R.array.urlsSeasonSixChapters};
    
    private final int[] seasonChaptersHeader = new int[]{R.drawable.seasononechapters,
    													 R.drawable.seasontwochapters,
    													 R.drawable.seasonthreechapters,
    													 R.drawable.seasonfourchapters,
    													 R.drawable.seasonfivechapters,
    													 R.drawable.makingof};
    
    /**
     * Kept from the first page built and used on clicks to learn which season is showing.
     */
    private ViewPager viewPager;
    
    public ViewPagerAdapter(Context context) {
        this.context = context;
        this.seasonTitles = context.getResources().getStringArray(R.array.seasonTitles);
    }
    
	@Override
	public int getCount() {
		return this.seasonTitles.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		 return view == object;
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		ListView listView;
		ViewHolder viewHolder;
		// Example: position 4 gives slot 1, so it takes over the ListView built for position 1.
		int index = position % CACHE_SIZE;
		if (listViewCache[index] == null) {
			   viewPager = (ViewPager) container;
			   	
			   // Instancia todo into the cache
			   listView = new ListView(context);
			   listViewCache[index] = listView;
			   seasonAdapterCache[index] = new SeasonAdapter(context, 
					   									 context.getResources().getStringArray(seasonChaptersIds[position]),
					   									 context.getResources().getStringArray(seasonChaptersDuration[position]),
					   									 context.getResources().getStringArray(seasonChaptersUrls[position]));
			   	
			   viewHolder = new ViewHolder();
			   
			   viewHolder.imageView = new ImageView(context);
			   viewHolder.imageView.setWillNotCacheDrawing(true);
			   
			   // Converts dp to pixels: at density 2.0 the padding is 30 px and the maximum height
			   // 400 px.
			   int padding = Math.round(15*context.getResources().getDisplayMetrics().density);
			   viewHolder.imageView.setPadding(padding, padding, padding, padding);
			   viewHolder.imageView.setMaxHeight(Math.round(200*context.getResources().getDisplayMetrics().density));
			   viewHolder.imageView.setAdjustViewBounds(true);
			   
			   // The header is not selectable and sits at list position 0, which is why
			   // onItemClick subtracts one.
			   listView.addHeaderView(viewHolder.imageView, null, false);
			   listView.setAdapter(seasonAdapterCache[index]);
			   listView.setOnItemClickListener(this);
			   listView.setTag(viewHolder);
		} else {
			   // On reuse the old header bitmap is recycled and the view detached before the
			   // adapter gets the new season's arrays, so the slot can be added again below.
			   listView = listViewCache[index];
			   
			   // Recycle bitmap
			   Bitmap headerImage = headerViewCache[index];
			   if (headerImage != null) {
				   headerImage.recycle();
			   }
			   
			   // Cleanning
			   ((ViewPager) container).removeView(listView);
			   
			   // Get new data
			   seasonAdapterCache[index].setChapterData(context.getResources().getStringArray(seasonChaptersIds[position]),
					   									context.getResources().getStringArray(seasonChaptersDuration[position]),
					   									context.getResources().getStringArray(seasonChaptersUrls[position]));
			   
			   viewHolder = (ViewHolder) listView.getTag();
		}
		// The header is decoded again on both paths, so each slot holds the bitmap of the season
		// it shows now.
		headerViewCache[index] = BitmapFactory.decodeResource(context.getResources(), seasonChaptersHeader[position]);
		viewHolder.imageView.setImageBitmap(headerViewCache[index]);
		((ViewPager) container).addView(listView, 0);
		return listView;
	}

	/**
	 * Pages are not removed here; a ListView leaves the pager only when its slot is reused in
	 * instantiateItem.
	 */
	@Override
	public void destroyItem(View container, int position, Object view) {
	}
	
	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so the pages are rebuilt from resources.
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
	
	@Override
	public String getPageTitle(int position) {
		// Positions outside the titles array get an empty title.
		if (position >= 0 && position < this.seasonTitles.length) {
			return this.seasonTitles[position].toUpperCase();
		}
		return "";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header image
		if (position > 0) {
			context.startActivity(new Intent(null, 
					 	   			 		 Uri.parse("ytv://" + context.getResources().getStringArray(seasonChaptersUrls[viewPager.getCurrentItem()])[position - 1]), 
					 	           			 context, 
					 	           			 VideoPlayerActivity.class));
		}
	}
	
	/**
	 * Stored as the ListView's tag so a reused page can reach its header ImageView.
	 */
	private class ViewHolder {
		
		private ImageView imageView;
		
	}

}
