/*
 * Supplies ViewPager pages, each showing one image resource with the description at the same
 * index. Pages are inflated on demand in instantiateItem and removed in destroyItem. The inflated
 * page view is also the key object that isViewFromObject compares against.
 */
package com.velradex.dont.touch.my.phone;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private ArrayList<Integer> imageResIds;
    private LayoutInflater inflater;
    private String[] descriptions;

    /**
     * descriptions needs at least as many entries as imageResIds, because getCount uses the list
     * size and instantiateItem indexes both arrays by position.
     */
    public ImagePagerAdapter(LayoutInflater inflater, ArrayList<Integer> imageResIds, String[] descriptions) {
        this.imageResIds = imageResIds;
        this.inflater = inflater;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        return imageResIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the key, so an equality check is
        // enough to match a page to its key.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, container, false);
        final ImageView imageView = imageLayout.findViewById(R.id.image);

        TextView descriptionTextView = imageLayout.findViewById(R.id.desc_text);

        imageView.setImageResource(imageResIds.get(position));

        descriptionTextView.setText(descriptions[position]); // Set description text

        container.addView(imageLayout, 0);

        return imageLayout;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Nothing is saved, and restoreState ignores its input. After recreation, pages come only from
     * the lists the adapter is rebuilt with.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
