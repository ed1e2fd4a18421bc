/*
 * Turns a JSON document with a "posts" array into one Collection whose three arrays hold each
 * post's thumbnail URL, plain title and content, index for index. Any read or JSON failure is
 * swallowed and parse returns null, so callers must check for null rather than rely on the
 * declared exception.
 */
package com.tormeria.enlapuertadetucasa.moreapps;

import com.tormeria.enlapuertadetucasa.beans.Collection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class PhotosParser extends DefaultHandler {

	/**
	 * These lists are instance fields, so a second parse on the same parser would append to the
	 * first one's entries; the adapter creates a new parser for each parse.
	 */
	private final ArrayList<String> imagesUrl = new ArrayList<String>();
	private final ArrayList<String> imagesTitle = new ArrayList<String>();
	private final ArrayList<String> content = new ArrayList<String>();

	private Collection collection;

	public Collection[] parse(InputStream is) throws Exception {

		JSONArray posts;
		Collection[] collection = null;
		try {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			this.collection = new Collection();
			JSONObject json = new JSONObject(builder.toString());

			// Each post needs all three keys; a missing key throws and aborts the whole parse.
			posts = json.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				imagesUrl.add(posts.getJSONObject(i).getString("thumbnail"));
				imagesTitle.add(posts.getJSONObject(i).getString("title_plain"));
				content.add(posts.getJSONObject(i).getString("content"));
			}
			this.collection.setImagesTitle(imagesTitle.toArray(new String[] {}));
			this.collection.setImagesUrl(imagesUrl.toArray(new String[] {}));
			this.collection.setContent(content.toArray(new String[] {}));
			collection = new Collection[1];
			collection[0] = this.collection;
		} catch (Exception e) {

		}
		return collection;
	}
}
