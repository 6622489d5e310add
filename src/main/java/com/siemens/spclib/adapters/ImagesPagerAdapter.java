/*
 * Builds one swipeable page per image byte array of a PropertyListAdapterItem, decoding the bytes
 * into a bitmap and showing the label at the same index. Each page's root view is added to the
 * container and also returned as its key, which isViewFromObject and destroyItem depend on.
 */
package com.siemens.spclib.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.siemens.spclib.R;

import java.util.List;

/**
 * One page per entry of getDatas(). Each entry's bytes are decoded as an image, and its
 * label comes from getLabels() at the same index.
 */
public class ImagesPagerAdapter extends PagerAdapter {
	
	public Context context;
	public LayoutInflater inflater;
	public PropertyListAdapterItem propertyItem;

	public ImagesPagerAdapter(Context context, PropertyListAdapterItem propertyItem) {
		this.context = context;
		this.propertyItem = propertyItem;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A null list gives zero pages instead of failing.
		return propertyItem.getDatas() != null ? propertyItem.getDatas().size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching so it can be added explicitly once it is filled.
		View itemView = inflater.inflate(R.layout.framed_image, container, false);
		List<?> images = propertyItem.getDatas();
		// Guards against the list having shrunk since getCount; an out-of-range position leaves
		// the page blank.
		if (images != null && images.size() > position) {
			List<String> labels = propertyItem.getLabels();
			RelativeLayout frame = (RelativeLayout) itemView.findViewById(R.id.framedImage);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
			if (imageView != null) {
				byte[] imgBinaryData = propertyItem.getDatas().get(position);
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(imgBinaryData, 0, imgBinaryData.length));
				imageView.setImageDrawable(drawable);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The tag holds the page index as a string.
				imageView.setTag(String.valueOf(position));
			}
			
			TextView labelView = (TextView) frame.findViewById(R.id.imageLabel);
			// A label is set only when the labels list reaches this index, so fewer labels than
			// images leaves the later pages unlabelled.
			if (labelView != null && labels.size() > position)
				labelView.setText(labels.get(position));
			frame.setId(0);
		}
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes exactly the view that instantiateItem returned as the key.
		container.removeView((View) object);
	}

}
