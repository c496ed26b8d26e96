/*
 * Supplies the issue's page fragments to a ViewPager, one page per position in portrait and
 * spreads in landscape. Landscape uses the same index mapping as ThumbsRecyclerViewAdapter: the
 * front cover alone on the right, then pairs at indices 2p-1 and 2p, and for an even page count a
 * final back cover alone on the left. Callers switch layouts by changing the public orientation
 * field and then notifying the adapter; getItemPosition forces every fragment to be rebuilt so
 * positions take their new meaning.
 */
package com.obrolix.magazinecentral.adapters.viewissue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.fragments.viewissue.LandscapeViewIssueFragment;
import com.obrolix.magazinecentral.fragments.viewissue.ViewIssueFragment;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

import java.util.ArrayList;
import java.util.List;

public class ViewIssueAdapter extends FragmentStatePagerAdapter {

    Content content = null;
    ViewPagerInterface viewPagerInterface = null;
    List<Page> pages;
    Context context;
    public Constants.OrientationType orientation;

    public ViewIssueAdapter(FragmentManager fm, Context context, List<Page> pages, Content content) {
        super(fm);

        // Starts in portrait; landscape takes effect only after the field is changed and the
        // adapter is notified.
        orientation=Constants.OrientationType.portrait;
        // Copied into a new list, so later changes to the caller's list do not alter the page
        // count.
        this.pages = new ArrayList<Page>(pages);
        this.context = context;
        this.content = content;
        // The context must implement ViewPagerInterface or construction fails with a
        // ClassCastException.
        viewPagerInterface = (ViewPagerInterface)context;
    }

    @Override
    public Fragment getItem(int position) {
        if(orientation == Constants.OrientationType.portrait) {
            // Each fragment receives a new Page built from the stored one instead of the stored
            // instance.
            Page page=new Page(pages.get(position));
            return ViewIssueFragment.newInstance(context, content, page, viewPagerInterface);
        }
        else //landscape mode
        {
            // The parity of the page count decides whether a lone back-cover spread exists.
            if((pages.size()%2) ==0) //Even numbers
            {
                if(position ==0) {
                    //This is the front cover and displays in right.
                    Page page = new Page(pages.get(position));
                    // A null left page makes the fragment show the front cover on the right half
                    // only.
                    return LandscapeViewIssueFragment.newInstance(context, content, null, page, viewPagerInterface);
                }
                else if(position==(pages.size()/2))
                    //This is the back cover and displays in left.
                {
                    // Position pages.size()/2 maps to index pages.size()-1: with 10 pages,
                    // position 5 shows index 9 on the left.
                    Page page = new Page(pages.get((position*2)-1));
                    return LandscapeViewIssueFragment.newInstance(context, content, page, null, viewPagerInterface);
                }
                else
                //This is the middle pages and displays in left right.
                {
                    // Middle spreads pair indices 2p-1 and 2p, so position 1 shows pages 1 and 2.
                    Page leftPage=new Page(pages.get((position*2)-1));
                    Page rightPage=new Page(pages.get((position*2)));
                    return LandscapeViewIssueFragment.newInstance(context, content, leftPage, rightPage, viewPagerInterface);
                }
            }
            else //Odd Numbers
            {
                if(position ==0) {
                    //This is the front cover and displays in right.
                    Page page = new Page(pages.get(position));
                    return LandscapeViewIssueFragment.newInstance(context, content, null, page, viewPagerInterface);
                }
                else//This is the middle pages and displays in left right
                {
                    // With an odd count the last position, pages.size()/2, still has two pages:
                    // with 9 pages, position 4 shows indices 7 and 8.
                    Page leftPage=new Page(pages.get((position*2)-1));
                    Page rightPage=new Page(pages.get((position*2)));
                    return LandscapeViewIssueFragment.newInstance(context, content, leftPage, rightPage, viewPagerInterface);
                }
            }
        }
    }

    @Override
    public int getCount() {
        if(orientation == Constants.OrientationType.portrait)
            return pages.size();
        else {
            // Cover plus pairs: 10 pages give 6 spreads and 9 pages give 5.
            return (pages.size()/2) +1;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
       // Reporting every fragment as gone makes notifyDataSetChanged rebuild all pages, which an
       // orientation switch needs because each position then stands for different pages.
       return POSITION_NONE;
    }
}
