/*
 * Binds table-of-contents entries to rows that each show a thumbnail decoded from the issue's
 * folder, the entry text, a video icon for pages listed as multimedia, and a border marking the
 * page selected in ViewIssueActivity. Tapping a row moves the highlight to it and passes the
 * entry's zero-based page index to the ViewPagerInterface listener. The selected index is read
 * from the activity's static field only at bind time, so refreshTOCs must run after it changes for
 * the borders to follow.
 */
package com.obrolix.magazinecentral.adapters.viewissue;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.IndexItem;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

import java.util.ArrayList;
import java.util.List;

public class TOCRecyclerViewAdapter extends RecyclerView.Adapter<TOCRecyclerViewAdapter.TOCViewHolder> {

    private ViewPagerInterface viewPagerListener;
    private String contentID=null;
    /**
     * Starts empty so getItemCount is zero until a list is supplied.
     */
    private List<IndexItem> tocContents=new ArrayList<>();
    private String filePath=null;
    /**
     * The one row view currently drawn with the selected border, so a tap can reset it without
     * rebinding every row.
     */
    private View selectedTOC=null;
    private ArrayList<String> multimediaPageNames;

    public TOCRecyclerViewAdapter(ViewPagerInterface viewPagerListener, String contentID, ArrayList<IndexItem> tocContents, ArrayList<String> multimediaPageNames){
        this.viewPagerListener=viewPagerListener;
        this.contentID=contentID;
        this.tocContents=tocContents;
        this.multimediaPageNames=multimediaPageNames;
        // Folder holding this issue's images; entries resolve to filePath/imageName_toc.jpeg.
        filePath= GlobalContent.issueFolderPath+contentID;
    }

    /**
     * Only swaps the list; rows do not change until refreshTOCs or another notify call runs.
     */
    public void setTocContents(List<IndexItem> tocContents){
        this.tocContents=tocContents;
    }

    public void setMultimediaPageNames(ArrayList<String> multimediaPageNames){
        this.multimediaPageNames=multimediaPageNames;
    }

    /**
     * tocContents stays an empty list, so no rows show until setTocContents is called.
     * multimediaPageNames stays null, and binding dereferences it, so it must be set before rows
     * bind.
     */
    public TOCRecyclerViewAdapter(ViewPagerInterface viewPagerListener, String contentID){
        this.viewPagerListener=viewPagerListener;
        this.contentID=contentID;
        filePath=GlobalContent.issueFolderPath+contentID;
    }

    @Override
    public TOCViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_unit, parent, false);
        return new TOCViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TOCViewHolder holder, int position) {
        try {
            IndexItem tocContentBean=tocContents.get(position);
            // BitmapFactory.decodeFile returns null when the file is missing or unreadable, which
            // leaves the thumbnail blank rather than failing the bind.
            holder.thumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + tocContentBean.imageName+"_toc.jpeg"));
            holder.pageName.setText(tocContentBean.text);
            // Entries are matched to multimedia pages by imageName, so both lists must use the
            // same page names.
            if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(tocContentBean.imageName))
                holder.pageVideoIcon.setVisibility(View.VISIBLE);
            else
                holder.pageVideoIcon.setVisibility(View.GONE);
            //setting toc selction to the thumb as per the selected page index from the viewpager.
            if(GlobalContent.orientation== Constants.OrientationType.portrait){
                // pageNumber is one-based and selectedPageIndex zero-based, so index 4 highlights
                // the entry for pageNumber 5.
                if((ViewIssueActivity.selectedPageIndex+1)==tocContentBean.pageNumber){
                    holder.thumbImageRelativeLayout.setBackgroundResource(R.drawable.border_selected);
                    selectedTOC=holder.view;
                }
                else {
                    holder.thumbImageRelativeLayout.setBackgroundResource(R.drawable.border);
                }
            } else {
                // A landscape spread shows the cover alone, then pageNumbers 2-3, 4-5 and so on, so
                // the entry is highlighted if its spread is the one holding selectedPageIndex.
                if(tocContentBean.pageNumber/2==(ViewIssueActivity.selectedPageIndex+1)/2){
                    // Example: selectedPageIndex 3 gives (3+1)/2 = 2, which matches pageNumbers 4
                    // and 5; the cover, pageNumber 1, gives 0 and matches only index 0.
                    holder.thumbImageRelativeLayout.setBackgroundResource(R.drawable.border_selected);
                    selectedTOC=holder.view;
                }else {
                    holder.thumbImageRelativeLayout.setBackgroundResource(R.drawable.border);
                }
            }

            // The tag holds the zero-based page index that the click handler parses and passes to
            // thumbTapped.
            holder.view.setTag(tocContentBean.pageNumber-1);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relies on the row's root being a LinearLayout whose first child is the
                    // bordered layout, the same view bound as thumbImageRelativeLayout.
                    if(selectedTOC!=null){
                        ((LinearLayout)selectedTOC).getChildAt(0).setBackgroundResource(R.drawable.border);
                    }
                    ((LinearLayout)view).getChildAt(0).setBackgroundResource(R.drawable.border_selected);
                    selectedTOC=view;
                    if(viewPagerListener!=null){
                        viewPagerListener.thumbTapped(Integer.parseInt(selectedTOC.getTag().toString()));
                    }
                }
            });
        }
        catch (Exception e){
            // Any failure here, such as a position past the list, leaves the row partly bound and
            // is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return tocContents.size();
    }   // number of pages

    public class TOCViewHolder extends RecyclerView.ViewHolder{
        View view;
        RelativeLayout thumbImageRelativeLayout;
        ImageView thumbImage,pageVideoIcon;
        MCTextView pageName;

        public TOCViewHolder(View v){
            super(v);
            view=v;
            thumbImageRelativeLayout =(RelativeLayout)view.findViewById(R.id.tocInnerRelativeLayout);
            thumbImage=(ImageView)view.findViewById(R.id.tocImage);
            pageVideoIcon=(ImageView)view.findViewById(R.id.pageVideoIcon);
            pageName=(MCTextView)view.findViewById(R.id.tocText);
        }
    }

    public void refreshTOCs(){
        // Rebinds every row so images, icons and the highlight are redrawn from the current list
        // and selected page.
        notifyItemRangeChanged(0,tocContents.size());
    }
}
