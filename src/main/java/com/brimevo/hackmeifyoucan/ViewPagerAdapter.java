/*
 * Supplies the four pages and their titles for a tabbed view pager on the start screen. The titles
 * come from string resources in the constructor. getItem builds a new fragment for each position,
 * and the tabs do not follow the numbers in the fragment class names.
 */
package com.brimevo.hackmeifyoucan;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter{

    private String tabTitles[];
    private Context context;

    public ViewPagerAdapter(FragmentManager fm,Context context) {

        super(fm);
        this.context=context;
        // Title order is search, you hacked, hackers, best hackers, and index i labels the page
        // getItem returns for position i.
        tabTitles=new String[]{context.getResources().getString(R.string.csearch),
                context.getResources().getString(R.string.cyouhacked),
                context.getResources().getString(R.string.chackers),
                context.getResources().getString(R.string.cbesthackers)};
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 gets page three and position 2 gets page two, so "you hacked" shows the Three
        // fragment and "hackers" the Two fragment.
        if (position==0){
            return new StartActivityTabPageOneFragment();
        }else if (position==1){
            return new StartActivityTabPageThreeFragment();
        }else if (position==2){
            return new StartActivityTabPageTwoFragment();
        }else if (position==3){
            return new StartActivityTabPageFourFragment();
        }else{
            // Any position outside 0 to 3 falls back to the first page.
            return new StartActivityTabPageOneFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the length of tabTitles, since getPageTitle indexes it directly and throws
        // for a position past its end.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return tabTitles[position];
    }
}
