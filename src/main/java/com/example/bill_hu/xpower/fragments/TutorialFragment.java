/*
 * Runs a six-page swipeable tutorial with a row of page dots, a title, and back and next arrows.
 * onCreateView builds one dot and one full-size image view for each entry in tutorialImages, then
 * hands the image views to TutorialPagerAdapter. The fragment registers itself as the page change
 * listener, so onPageSelected highlights the current dot, sets the title and shows or hides the
 * arrows. The arrows only move the pager by one page. The first page's state is set by hand in
 * onCreateView.
 */
package com.example.bill_hu.xpower.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.powertech.xpower.R;

public class TutorialFragment extends android.support.v4.app.Fragment implements ViewPager.OnPageChangeListener
{
    /**
     * The order here is the page order. The length sets the number of pages and dots. The cases in
     * onPageSelected() cover positions 0 to 5 only, so adding an image needs a new case there.
     */
    private static final int[] tutorialImages = new int[]
            {R.drawable.tutorial0, R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial4, R.drawable.tutorial5};
    private ImageView nextArrow, backArrow;
    private TextView titleText;
    private ViewPager pager;
    /**
     * Both arrays have one entry per tutorialImages entry, indexed by page position.
     */
    private ImageView[] pageViews, dotViews;
    private Toolbar toolbar;

    public TutorialFragment()
    {
    }

    public static TutorialFragment newInstance()
    {
        return new TutorialFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        // The toolbar belongs to the host activity, so only its title is changed here.
        toolbar = getActivity().findViewById(R.id.toolbar);

        LinearLayout tipGroup = view.findViewById(R.id.tip_group);
        pager = view.findViewById(R.id.viewPager);

        titleText = view.findViewById(R.id.tutorial_title_tx);
        nextArrow = view.findViewById(R.id.tutorial_arrow_im);
        backArrow = view.findViewById(R.id.tutorial_back_im);

        toolbar.setTitle(R.string.tutorials);

        // Create dot buttons
        dotViews = new ImageView[tutorialImages.length];
        for( int i = 0; i < dotViews.length; i++){
            ImageView imageView = new ImageView(getContext());
            // These 10x10 params are replaced by lp when the dot is added to tipGroup below, so
            // the dot's final size comes from wrap-content and its background drawable.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10,10));

            dotViews[i] = imageView;

            // The first dot starts as current to match the pager's initial page 0.
            if( i == 0 ){
                dotViews[i].setBackgroundResource(R.drawable.page_now);
            }
            else{
                dotViews[i].setBackgroundResource(R.drawable.page);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // These margins are raw pixels, not density-scaled units.
            lp.leftMargin = 5;
            lp.rightMargin = 5;
            tipGroup.addView(imageView, lp);
        }

        // Create a list of images for swiping
        pageViews = new ImageView[tutorialImages.length];
        for( int i = 0; i < pageViews.length; i++){
            ImageView imageView = new ImageView(getContext());
            pageViews[i] = imageView;
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The tutorial image is set as the view's background, so it is drawn across the view's
            // whole bounds.
            imageView.setBackgroundResource(tutorialImages[i]);
        }

        // Set first page text and button
        titleText.setText(R.string.Tutorials_WiFi_P0);
        backArrow.setVisibility(View.INVISIBLE);

        pager.setAdapter(new TutorialPagerAdapter());
        pager.addOnPageChangeListener(this);

        // Set button click listeners to change the device page
        nextArrow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view){
                int position = pager.getCurrentItem();
                // ViewPager clamps an out-of-range index, so pressing next on the last page, or
                // back on the first, leaves the page unchanged.
                pager.setCurrentItem(position + 1);
            } });
        backArrow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view){
                int position = pager.getCurrentItem();
                pager.setCurrentItem(position - 1);
            } });


        return view;
    }

    public class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page views are built once and reused. They are added here and removed in destroyItem(). The
            // view itself is returned, so isViewFromObject can compare by identity.
            container.addView(pageViews[position]);
            return pageViews[position];
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the view so it can be added again when its page returns.
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public int getCount() {
            // The page count equals the number of images, which is also the number of dots.
            return pageViews.length;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d("AboutFragment", position + "onPageSelected");
        // Exactly one dot, the one at the selected position, is marked current.
        for (int i = 0; i < dotViews.length; i++) {
            if (i == position)
                dotViews[i].setBackgroundResource(R.drawable.page_now); else
                dotViews[i].setBackgroundResource(R.drawable.page);
        }
        // Arrow visibility changes only on pages 0, 1, 4 and 5. Moving one page at a time, pages 2
        // and 3 are reached through 1 or 4, both of which leave both arrows visible. For example,
        // going 0 to 1 shows back, and 5 to 4 shows next.
        switch(position){
            case 0:
                titleText.setText(R.string.Tutorials_WiFi_P0);
                nextArrow.setVisibility(View.VISIBLE); backArrow.setVisibility(View.INVISIBLE);
                break;
            case 1:
                titleText.setText(R.string.Tutorials_WiFi_P1);
                backArrow.setVisibility(View.VISIBLE);
                break;
            case 2:
                titleText.setText(R.string.Tutorials_WiFi_P2);
                break;
            case 3:
                titleText.setText(R.string.Tutorials_WiFi_P3);
                break;
            case 4:
                titleText.setText(R.string.Tutorials_WiFi_P4);
                nextArrow.setVisibility(View.VISIBLE);
                break;
            case 5:
                titleText.setText(R.string.Tutorials_WiFi_P5);
                nextArrow.setVisibility(View.INVISIBLE); backArrow.setVisibility(View.VISIBLE);
                break;
        }

    }
}
