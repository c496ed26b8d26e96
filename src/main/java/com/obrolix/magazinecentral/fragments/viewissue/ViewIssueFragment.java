package com.obrolix.magazinecentral.fragments.viewissue;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.customviews.viewissue.PageView;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

/**
 * One portrait page of the reader. Its view is a PageView, which draws the page, its hotspots and
 * its interactivities as it is made. The page view's context is the activity, which ZoomView
 * needs as its ViewPagerInterface.
 */
public class ViewIssueFragment extends Fragment {

    Content content;
    Page page;
    ViewPagerInterface viewPagerInterface;

    public static ViewIssueFragment newInstance(Context context, Content content, Page page, ViewPagerInterface viewPagerInterface) {
        ViewIssueFragment fragment = new ViewIssueFragment();
        fragment.content = content;
        fragment.page = page;
        fragment.viewPagerInterface = viewPagerInterface;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new PageView(getActivity(), page, content, viewPagerInterface);
    }
}
