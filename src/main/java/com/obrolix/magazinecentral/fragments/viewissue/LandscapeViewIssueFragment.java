package com.obrolix.magazinecentral.fragments.viewissue;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.customviews.viewissue.LandscapePageView;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

/**
 * One landscape spread of the reader. A null left or right page is a blank half (the covers).
 * Its view is a LandscapePageView, which loads both images in the background.
 */
public class LandscapeViewIssueFragment extends Fragment {

    Content content;
    Page leftPage, rightPage;
    ViewPagerInterface viewPagerInterface;

    public static LandscapeViewIssueFragment newInstance(Context context, Content content, Page leftPage, Page rightPage, ViewPagerInterface viewPagerInterface) {
        LandscapeViewIssueFragment fragment = new LandscapeViewIssueFragment();
        fragment.content = content;
        fragment.leftPage = leftPage;
        fragment.rightPage = rightPage;
        fragment.viewPagerInterface = viewPagerInterface;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LandscapePageView landscapePageView = new LandscapePageView(getActivity(), leftPage, rightPage, content, viewPagerInterface);
        landscapePageView.displayImage();
        return landscapePageView;
    }
}
