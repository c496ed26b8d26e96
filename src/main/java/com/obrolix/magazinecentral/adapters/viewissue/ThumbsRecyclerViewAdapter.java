/*
 * Binds page thumbnails for a magazine issue, one page per row in portrait and a two-page spread
 * per row in landscape. Row count and the page index mapping both depend on orientation and on the
 * page count fixed at construction, and they use the same layout as ViewIssueAdapter so a row's
 * position matches the pager position. Each row carries in its tag the zero-based index of its
 * first page; tapping moves the highlight border and passes that index to the ViewPagerInterface
 * listener. The selected page comes from ViewIssueActivity's static selectedPageIndex when a row
 * binds.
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
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

import java.util.ArrayList;

public class ThumbsRecyclerViewAdapter extends RecyclerView.Adapter<ThumbsRecyclerViewAdapter.ThumbsViewHolder> {

    private ViewPagerInterface viewPagerListener;
    private String contentID=null;
    /**
     * Set it only through setOrientation; writing the field directly leaves thumbsPageCount at the
     * old orientation's count.
     */
    public Constants.OrientationType orientation;
    private String imageType =null;
    private ArrayList<String> thumbFileNames;
    private ArrayList<String> pageNames;
    /**
     * Number of rows the list shows, derived from totalSize and orientation.
     */
    private int thumbsPageCount;
    private String filePath=null;
    /**
     * The row view last drawn as selected, reset to a plain border when another row is tapped.
     */
    private View selectedThumb=null;
    /**
     * Page count, fixed from thumbFileNames at construction; pageNames is expected to have at
     * least as many entries.
     */
    private int totalSize=0;
    private ArrayList<String> multimediaPageNames;

    public ThumbsRecyclerViewAdapter(ViewPagerInterface viewPagerListener, String contentID, ArrayList<String> thumbFileNames, ArrayList<String> pageNames, String imageType, Constants.OrientationType orientation, ArrayList<String> multimediaPageNames){
        this.viewPagerListener=viewPagerListener;
        this.contentID=contentID;
        this.thumbFileNames=thumbFileNames;
        this.pageNames=pageNames;
        this.imageType=imageType;
        this.multimediaPageNames=multimediaPageNames;
        filePath= GlobalContent.issueFolderPath+contentID;
        // totalSize must be set before setOrientation, which derives the row count from it.
        totalSize=this.thumbFileNames.size();
        setOrientation(orientation);
    }

    /**
     * Does not notify the adapter, so the caller must trigger a full refresh after switching.
     */
    public void setOrientation(Constants.OrientationType orientation){
        this.orientation=orientation;
        if(orientation==Constants.OrientationType.portrait)
            thumbsPageCount =totalSize;
        else {
            // The cover gets its own row and the rest pair up: 10 pages give 6 rows (cover, 1-2,
            // 3-4, 5-6, 7-8, back page 9); 9 pages give 5 rows (cover, 1-2, 3-4, 5-6, 7-8).
            thumbsPageCount =totalSize/2 + 1;
        }
    }

    @Override
    public ThumbsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves both orientations; single-page rows hide the right half.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.landscape_base_thumb_unit, parent, false);
        return new ThumbsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ThumbsViewHolder holder, int position) {
        try{
            if(orientation==Constants.OrientationType.portrait){
                holder.leftThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get(position)));
                holder.rightThumbLayout.setVisibility(View.GONE);
                holder.pageName.setText(pageNames.get(position));
                // Thumbnail names are reduced to page names by removing "_t." plus imageType, so
                // with imageType "jpg" the file p3_t.jpg is looked up as p3.
                if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(position).replace("_t." +imageType,"")))
                    holder.leftPageVideoIcon.setVisibility(View.VISIBLE);
                else
                    holder.leftPageVideoIcon.setVisibility(View.GONE);
                if(ViewIssueActivity.selectedPageIndex ==position){
                    holder.thumbLayout.setBackgroundResource(R.drawable.border_selected);
                    selectedThumb=holder.view;
                }
                else {
                    holder.thumbLayout.setBackgroundResource(R.drawable.border);
                }
                // In portrait the row position is the page index itself.
                holder.view.setTag(position);
            }
            else if(orientation==Constants.OrientationType.landscape){
                // Recycled holders may have the right half hidden from a single-page row, so it is
                // shown first and the cover branches hide it again.
                holder.rightThumbLayout.setVisibility(View.VISIBLE);
                // With an even count the last page has no partner and gets its own back-cover row
                // at position totalSize/2.
                if((totalSize %2)==0)
                {
                    if(position==0){ //Front Cover
                        holder.leftThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get(position)));
                        holder.rightThumbLayout.setVisibility(View.GONE);
                        holder.pageName.setText(pageNames.get(position));
                        if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(position).replace("_t." +imageType,"")))
                            holder.leftPageVideoIcon.setVisibility(View.VISIBLE);
                        else
                            holder.leftPageVideoIcon.setVisibility(View.GONE);
                        if(ViewIssueActivity.selectedPageIndex ==position){
                            holder.thumbLayout.setBackgroundResource(R.drawable.border_selected);
                            selectedThumb=holder.view;
                        }
                        else {
                            holder.thumbLayout.setBackgroundResource(R.drawable.border);
                        }
                        holder.view.setTag(position);
                    }
                    else if(position==totalSize/2){ //Back Cover
                        // Position totalSize/2 maps to index totalSize-1, the last page; with 10
                        // pages, position 5 shows index 9.
                        holder.leftThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get((position*2)-1)));
                        holder.rightThumbLayout.setVisibility(View.GONE);
                        holder.pageName.setText(pageNames.get((position*2)-1));
                        if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(((position*2)-1)).replace("_t." +imageType,"")))
                            holder.leftPageVideoIcon.setVisibility(View.VISIBLE);
                        else
                            holder.leftPageVideoIcon.setVisibility(View.GONE);
                        if(ViewIssueActivity.selectedPageIndex ==((position*2)-1)){
                            holder.thumbLayout.setBackgroundResource(R.drawable.border_selected);
                            selectedThumb=holder.view;
                        }
                        else {
                            holder.thumbLayout.setBackgroundResource(R.drawable.border);
                        }
                        holder.view.setTag((position*2)-1);
                    }
                    else
                    {
                        // Middle rows show indices 2p-1 and 2p: position 2 shows pages at indices
                        // 3 and 4.
                        holder.rightThumbLayout.setVisibility(View.VISIBLE);
                        holder.leftThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get((position*2)-1)));
                        holder.rightThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get((position*2))));
                        holder.pageName.setText(String.format("%s - %s", pageNames.get((position*2)-1), pageNames.get((position*2))));
                        if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(((position*2)-1)).replace("_t." +imageType,"")))
                            holder.leftPageVideoIcon.setVisibility(View.VISIBLE);
                        else
                            holder.leftPageVideoIcon.setVisibility(View.GONE);
                        if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(((position*2))).replace("_t." +imageType,"")))
                            holder.rightPageVideoIcon.setVisibility(View.VISIBLE);
                        else
                            holder.rightPageVideoIcon.setVisibility(View.GONE);
                        // The spread is highlighted when either of its pages is the selected one.
                        if(ViewIssueActivity.selectedPageIndex ==((position*2)-1) || ViewIssueActivity.selectedPageIndex ==((position*2))){
                            holder.thumbLayout.setBackgroundResource(R.drawable.border_selected);
                            selectedThumb=holder.view;
                        }
                        else {
                            holder.thumbLayout.setBackgroundResource(R.drawable.border);
                        }
                        // The tag is the left page's index, so tapping a spread opens the pager on
                        // its left page.
                        holder.view.setTag((position*2)-1);
                    }
                }
                else
                {
                    // With an odd count every page after the cover has a partner, so there is no
                    // separate back-cover row.
                    if(position==0){ //Front Cover
                        holder.leftThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get(position)));
                        holder.rightThumbLayout.setVisibility(View.GONE);
                        holder.pageName.setText(pageNames.get(position));
                        if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(position).replace("_t." +imageType,"")))
                            holder.leftPageVideoIcon.setVisibility(View.VISIBLE);
                        else
                            holder.leftPageVideoIcon.setVisibility(View.GONE);
                        if(ViewIssueActivity.selectedPageIndex ==position){
                            holder.thumbLayout.setBackgroundResource(R.drawable.border_selected);
                            selectedThumb=holder.view;
                        }
                        else {
                            holder.thumbLayout.setBackgroundResource(R.drawable.border);
                        }
                        holder.view.setTag(position);
                    }
                    else
                    {
                        holder.rightThumbLayout.setVisibility(View.VISIBLE);
                        // The last row, position totalSize/2, reaches index totalSize-1: with 9
                        // pages, position 4 shows indices 7 and 8.
                        holder.leftThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get((position*2)-1)));
                        holder.rightThumbImage.setImageBitmap(BitmapFactory.decodeFile(filePath + "/" + thumbFileNames.get((position*2))));
                        holder.pageName.setText(String.format("%s - %s", pageNames.get((position*2)-1), pageNames.get((position*2))));
                        if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(((position*2)-1)).replace("_t." +imageType,"")))
                            holder.leftPageVideoIcon.setVisibility(View.VISIBLE);
                        else
                            holder.leftPageVideoIcon.setVisibility(View.GONE);
                        if(!multimediaPageNames.isEmpty() && multimediaPageNames.contains(thumbFileNames.get(((position*2))).replace("_t." +imageType,"")))
                            holder.rightPageVideoIcon.setVisibility(View.VISIBLE);
                        else
                            holder.rightPageVideoIcon.setVisibility(View.GONE);
                        if(ViewIssueActivity.selectedPageIndex ==((position*2)-1) || ViewIssueActivity.selectedPageIndex ==((position*2))){
                            holder.thumbLayout.setBackgroundResource(R.drawable.border_selected);
                            selectedThumb=holder.view;
                        }
                        else {
                            holder.thumbLayout.setBackgroundResource(R.drawable.border);
                        }
                        holder.view.setTag((position*2)-1);
                    }
                }
            }
            // The listener is attached after the tag is set in every branch, so a tap always reads
            // this row's index.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Casts assume the row root is a LinearLayout whose first child is the
                    // bordered thumbLayout.
                    if(selectedThumb!=null){
                        ((LinearLayout)selectedThumb).getChildAt(0).setBackgroundResource(R.drawable.border);
                    }
                    ((LinearLayout)view).getChildAt(0).setBackgroundResource(R.drawable.border_selected);
                    selectedThumb=view;
                    if(viewPagerListener!=null){
                        viewPagerListener.thumbTapped(Integer.parseInt(selectedThumb.getTag().toString()));
                    }
                }
            });
        }
        catch (Exception e){
            // An index past pageNames or thumbFileNames ends the bind here, leaving the row partly
            // drawn and only logging the error.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Follows setOrientation; changes only when that method recomputes it.
        return thumbsPageCount;
    }

    public class ThumbsViewHolder extends RecyclerView.ViewHolder{
        View view;
        RelativeLayout thumbLayout,leftThumbLayout,rightThumbLayout;
        ImageView leftThumbImage,leftPageVideoIcon,rightThumbImage,rightPageVideoIcon;
        MCTextView pageName;

        public ThumbsViewHolder(View v){
            super(v);
            view=v;
            thumbLayout=(RelativeLayout)view.findViewById(R.id.thumbLayout);
            leftThumbLayout=(RelativeLayout)view.findViewById(R.id.leftThumbLayout);
            leftThumbImage=(ImageView)view.findViewById(R.id.leftThumbImage);
            leftPageVideoIcon=(ImageView)view.findViewById(R.id.leftPageVideoIcon);
            rightThumbLayout=(RelativeLayout)view.findViewById(R.id.rightThumbLayout);
            rightThumbImage=(ImageView)view.findViewById(R.id.rightThumbImage);
            rightPageVideoIcon=(ImageView)view.findViewById(R.id.rightPageVideoIcon);
            pageName=(MCTextView)view.findViewById(R.id.pageName);
        }
    }

}
