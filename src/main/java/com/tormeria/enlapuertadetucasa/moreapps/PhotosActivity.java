/*
 * Pages through a photo collection in a ViewPager fed by PhotosAdapter, with a fading "n / total"
 * counter, left and right arrows, and a title from the collection's HTML content for the current
 * page. Pager events are forwarded to the adapter. refreshPhotoNumber hides the spinner and sets
 * the counter, arrows, title and link once the adapter has data. showNetworkError swaps in an
 * error screen and sets networkError, which makes onResume build a fresh adapter. Tapping the
 * title, or a short tap on the pager, opens the current page's link.
 */
package com.tormeria.enlapuertadetucasa.moreapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tormeria.enlapuertadetucasa.R;
import com.tormeria.enlapuertadetucasa.beans.Collection;

public class PhotosActivity extends Activity implements OnPageChangeListener, OnClickListener, OnTouchListener{
	
	private ViewPager pager;
	private PhotosAdapter pageAdapter;
	private TextView textPhotoNumber;
	/**
	 * White with its alpha byte masked off, so a fading alpha can be OR'd into the top byte.
	 */
	private int textPhotoColor;
	/**
	 * One-based page number last written to the counter, kept so the text is only rewritten when
	 * it changes during a scroll.
	 */
	private int positionTextView;
	private ImageButton arrowRight;
	private ImageButton arrowLeft;
	private TextView title;
	/**
	 * Link for the page under the pager; it stays null until the adapter has a collection.
	 */
	private String url;
	private boolean networkError= false;
	private View spinner;
	private View spinnerBg;
	private float startX=0, finishX=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos);
		
		pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setOnPageChangeListener(this);
		pager.setOnTouchListener(this);
		pageAdapter = new PhotosAdapter(this);
		pager.setAdapter(pageAdapter);
		textPhotoNumber = (TextView)findViewById(R.id.textPhotoNumber);
		textPhotoColor= getResources().getColor(android.R.color.white) & 0xffffff;
		
		spinner= findViewById(R.id.customSpinner);
		spinnerBg= findViewById(R.id.customSpinnerBg);
		spinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.spinner_animation));
		spinner.setVisibility(View.VISIBLE);
		spinnerBg.setVisibility(View.VISIBLE);
		
		arrowRight = (ImageButton) findViewById(R.id.arrowRight);
		arrowLeft = (ImageButton) findViewById(R.id.arrowLeft);
		arrowRight.setOnClickListener(this);
		arrowLeft.setOnClickListener(this);
		// Before data arrives, a count of 0 or 1 leaves both arrows hidden, since position 0 is
		// not below count minus 1.
		int position = pager.getCurrentItem();
		arrowLeft.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
		arrowRight.setVisibility(position < pageAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
		
		title= (TextView) findViewById(R.id.title);
		title.setOnClickListener(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(networkError){
			networkError= false;
			findViewById(R.id.logoError).setVisibility(View.INVISIBLE);
			findViewById(R.id.textError).setVisibility(View.INVISIBLE);
			spinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.spinner_animation));
	    	spinner.setVisibility(View.VISIBLE);
	    	spinnerBg.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			textPhotoNumber.setVisibility(View.VISIBLE);
			// A new adapter restarts loading after the error screen, using the pager shown again
			// above.
			pageAdapter = new PhotosAdapter(this);
			pager.setAdapter(pageAdapter);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops the adapter's pending work so it does not outlive the activity.
		pageAdapter.cancel();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		pageAdapter.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		pageAdapter.onPageScrolled(position, positionOffset, positionOffsetPixels);
		// Alpha falls from 255 at offset 0 to 0 at the halfway point and rises back to 255; e.g.
		// offset 0.25 gives 0.25*2*255 = 127.
		int alpha = (int) (Math.abs(positionOffset - 0.5f) * 2 * 255);
		int numPhotos = pageAdapter.getCount();
		if(numPhotos > 1) {
			// Below halfway the counter shows the current page (position + 1), above it the next
			// page; e.g. position 2 at offset 0.7 shows "4 / n".
			if(positionOffset < 0.5 && positionTextView != position + 1) {
				positionTextView = position + 1;
				textPhotoNumber.setText(positionTextView + " / " + numPhotos); 
			}
			else if(positionOffset > 0.5 && positionTextView != position + 2) {
				positionTextView = position + 2;
				textPhotoNumber.setText(positionTextView + " / " + numPhotos); 
			}
		// Example: alpha 127 puts 0x7F in the top byte over the white RGB, giving half-transparent
		// white.
		textPhotoNumber.setTextColor((alpha << 24) | textPhotoColor);				
		textPhotoNumber.setShadowLayer(0.2f, 1, 1, (alpha << 24) | 0xff000000);
		}
		
		// The left arrow hides only while the view is mostly on the first page.
		if(position == 0 && positionOffset < 0.5) arrowLeft.setVisibility(View.INVISIBLE);
		else arrowLeft.setVisibility(View.VISIBLE);
		
		// With 5 photos the right arrow hides when position 3 is past halfway or position is 4.
		if((position == numPhotos - 2 && positionOffset > 0.5) || position == numPhotos - 1) 
			arrowRight.setVisibility(View.INVISIBLE);
		else arrowRight.setVisibility(View.VISIBLE);
		
		Collection collection= pageAdapter.getCollection();
		if(collection!=null){
			// The title and link follow position, the left page of the scroll, so they change when
			// a page fully leaves, not at halfway.
			title.setText(Html.fromHtml(collection.getContent()[position]));
			url= collection.getImagesTitle()[position];
		}
		
	}

	@Override
	public void onPageSelected(int position) {
		pageAdapter.onPageSelected(position);
	}
	
	/**
	 * The counter text starts at "1 / n" and is shown only when there is more than one photo;
	 * arrows and title follow the pager's current item.
	 */
	public void refreshPhotoNumber() {
		int numPhotos = pageAdapter.getCount();
		
		spinner.clearAnimation();
		spinner.setVisibility(View.INVISIBLE);
		spinnerBg.setVisibility(View.INVISIBLE);
		
		if(numPhotos > 1) {
			textPhotoNumber.setText("1 / " + numPhotos);
		}
		
		arrowLeft.setVisibility(pager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);
		arrowRight.setVisibility(pager.getCurrentItem() < pageAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
		
		Collection collection= pageAdapter.getCollection();
		if(collection!=null){
			title.setText(Html.fromHtml(collection.getContent()[pager.getCurrentItem()]));
			url= collection.getImagesTitle()[pager.getCurrentItem()];
		}
	}

	public void showNetworkError() {
		
		// Posted to the UI thread so it can be called from a background thread.
		this.runOnUiThread(new Runnable(){
			public void run() {
				networkError= true;
				spinner.clearAnimation();
				spinner.setVisibility(View.INVISIBLE);
				spinnerBg.setVisibility(View.INVISIBLE);
				pager.setVisibility(View.INVISIBLE);
				// Returns to the first page so a later reload starts there.
				pager.setCurrentItem(0);
				textPhotoNumber.setVisibility(View.INVISIBLE);
				findViewById(R.id.logoError).setVisibility(View.VISIBLE);
				findViewById(R.id.textError).setVisibility(View.VISIBLE);
			}
			
		});
		
	}

	@Override
	public void onClick(View v) {
		int position = pager.getCurrentItem();
		
		switch(v.getId()){
		case R.id.arrowRight:
			pager.setCurrentItem(position + 1);
			break;
		case R.id.arrowLeft:
			pager.setCurrentItem(position - 1);
			break;
		case R.id.title:
			// No link is known while the posts are still loading.
			if(url == null) break;
			startActivity(new Intent(Intent.ACTION_VIEW,
			Uri.parse(url)));
			break;
		}
	}

	/**
	 * Returns Activity.onTouchEvent's result, or false, so the pager still handles the event
	 * itself. On lift, a horizontal drag dx above -9 and up to 0, or above 1 and below 9, opens
	 * url. For example, -5 or 4 opens it, while -20, 20 or 0.5 do not.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		boolean term= false;
		
		switch(event.getAction()){
		case(MotionEvent.ACTION_DOWN):
			startX= event.getX();
			term= super.onTouchEvent(event);
			break;
		case(MotionEvent.ACTION_MOVE):
			term= super.onTouchEvent(event);
			break;
		case(MotionEvent.ACTION_UP):
			// No link yet, so a lift is ignored and the pager keeps the event.
			if(url == null) break;
			finishX= event.getX();
			float areaCovered= finishX-startX;
			if(areaCovered<0 || areaCovered==0){
				if(areaCovered>9 || areaCovered>-9)
					startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(url)));
				else
					term= super.onTouchEvent(event);
			}
			else if(areaCovered>1 || areaCovered==0){
				if(areaCovered<-9 || areaCovered<9)
					startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(url)));
				else
					term= super.onTouchEvent(event);
			}
				
			
			break;
		}
		
		return term;
	}

}
