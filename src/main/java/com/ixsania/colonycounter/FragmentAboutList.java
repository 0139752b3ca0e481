package com.ixsania.colonycounter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentAboutList extends Fragment 
{
	/**
	 * Filled in onActivityCreated. The adapter reads it by position for row labels.
	 */
	ArrayList<String> aboutListArray;
	private final static int COPYRIGHT_INDEX = 7;

	public FragmentAboutList() 
	{
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		return inflater.inflate(R.layout.fragment_about_list, container, false);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Arrays.asList gives a fixed-size view, so its items are copied into a regular ArrayList.
		aboutListArray = new ArrayList<String>(
			Arrays.asList(getResources().getStringArray(R.array.about_list_view_items)));

		// getView returns the layout here because onCreateView has already inflated it.
		ListView lv = (ListView)getView().findViewById(R.id.about_listview);
		// create adapter with this array and to the list view
		AboutListAdapter aboutListAdapter = new AboutListAdapter(getActivity().getApplicationContext());

		// custom adapter for all these awesome rows
		lv.setAdapter(aboutListAdapter);
		
		// add onclick listener here
		lv.setOnItemClickListener(new AboutClickListener());
	}

	/**
	 * The android_res raw prefix lets the web view load a raw resource by its file name. The
	 * address and title travel as the url and page_title extras.
	 */
	private void openFileInWebView(String filename, String title)
	{
		// open the bundled file in a webview
		Intent usageTipsIntent = new Intent(getActivity(), ActivityWebView.class);
		usageTipsIntent.putExtra("url", "file:///android_res/raw/" + filename);
		usageTipsIntent.putExtra("page_title", title);
		
		startActivity(usageTipsIntent);
	}

	/**
	 * resolveActivity returns null when no installed app can handle the URI. The method then does
	 * nothing, so startActivity cannot throw.
	 */
	public void openWebPage(String url)
	{
		Uri webpage = Uri.parse(url);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		if (intent.resolveActivity(getActivity().getPackageManager()) != null)
			startActivity(intent);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is not installed, so the
	 * call serves as an install check. If the app is missing, the profile's web page opens; if
	 * present, the app's own URI scheme is used.
	 */
	public void openFacebookProfile()
	{
		try
		{
			this.getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// if facebook app is not installed, open web page in browser
			openWebPage("https://www.facebook.com/ExampleCompany");
			return;
		}
		// open in facebook app
		openWebPage("fb://profile/100000000000000");
	}
	
	/**
	 * Uses the same install check as openFacebookProfile, with its own package name and URIs.
	 */
	public void openTwitterProfile()
	{
		try
		{
			this.getActivity().getPackageManager().getApplicationInfo("com.twitter.android", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// if twitter app is not installed, open web page in browser
			openWebPage("http://twitter.com/examplecompany");
			return;
		}
		// open in twitter app
		openWebPage("twitter://user?screen_name=examplecompany");
	}
	
	/**
	 * Recipients come from EXTRA_EMAIL, since the mailto URI carries none. If no email app is
	 * installed, nothing happens.
	 */
	public void composeEmail(String[] addresses, String subject) 
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (intent.resolveActivity(getActivity().getPackageManager()) != null)
			startActivity(intent);
    }
	
	// --------------------------- custom adapter for the about list -----------------------------
	private class AboutListAdapter extends BaseAdapter
	{
		/**
		 * Context passed in by the fragment, used to inflate rows.
		 */
		private final Context appContext;

		public AboutListAdapter(Context context)
		{
			appContext = context;
		}

		@Override
		public int getCount() 
		{
			return aboutListArray.size() + 1;
		}

		@Override
		public Object getItem(int position) 
		{
			return aboutListArray.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// only copyright text for this item
			if (position == COPYRIGHT_INDEX)
				return LayoutInflater.from(appContext).inflate(R.layout.list_item_copyright, parent, false);

			View newView = LayoutInflater.from(appContext).inflate(R.layout.list_item_about, parent, false);
			
			ImageView aboutThumb = (ImageView)newView.findViewById(R.id.about_list_item_image);
			TextView aboutLabel = (TextView)newView.findViewById(R.id.about_list_item_label);
			aboutLabel.setText(aboutListArray.get(position));
			
			Bitmap itemBmp;
			// Stays 0 for any position outside 0 to 6.
			int imageRes = 0;
			switch (position)
			{
				case 0: // usage tips
					imageRes = R.drawable.ic_bulb_256;
					break;
				case 1: // send feedback
					imageRes = R.drawable.ic_message_256;
					break;
				case 2: // facebook
					imageRes = R.drawable.ic_facebook_256;
					break;
				case 3: // twitter
					imageRes = R.drawable.ic_twitter_256;
					break;
				case 4: // open cv license
					imageRes = R.drawable.ic_txt_256;
					break;
				case 5: // metadata-extractor
					imageRes = R.drawable.ic_txt_256;
					break;
				case 6: // icon source
					imageRes = R.drawable.ic_picture_256;
					break;
			}
			// Decodes the chosen drawable into a new bitmap on every call.
			itemBmp = BitmapFactory.decodeResource(getActivity().getApplicationContext().getResources(),
				imageRes);
			aboutThumb.setImageBitmap(itemBmp);

			return newView;
		}
	
	}
	// -------------------------------------------------------------------------------------------
	
	// --------------------------- listener for clicking items in the list -----------------------------
	private class AboutClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, 
			int position, long id)
		{
			switch (position)
			{
				case 0: // usage tips
					openFileInWebView("usage_tips.html", FragmentAboutList.this.getResources().getString(R.string.about_usage_tips));
					break;
				case 1: // send feedback
					composeEmail(new String[] { "support@app.example" }, FragmentAboutList.this.getResources().getString(R.string.about_feedback));
					break;
				case 2: // facebook
					openFacebookProfile();
					break;
				case 3: // twitter
					openTwitterProfile();
					break;
				case 4: // open cv license
					openFileInWebView("opencvlicense.html", FragmentAboutList.this.getResources().getString(R.string.about_opencv));
					break;
				case 5: // metadata-extractor
					openFileInWebView("metadataextractor_license.html", "Metadata Extractor License");
					break;
				case 6: // icon source
					openWebPage("https://icons8.com/");
					break;
			}
		}
	}
	// ---------------------------------------------------------------------------------------------------
}
