/*
 * Hosts the gallery screen. setup inflates the gallery layout into the given container and places
 * a GalleryView in that layout's child container. If ItemCSV reports the collection complete,
 * setup switches straight to the completion scene. changeToView keeps at most one front view,
 * drawn into the parent's front container, and destroys the old one before creating the next.
 * selectedItemId must be set before asking for SCENE_DETAIL, because it is copied into the detail
 * view when that view is created.
 */
package com.norreto.game.view.gallery;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.view.HomeViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;
import com.norreto.lib.view.ViewGroupBase;

public class GalleryViewGroup extends ViewGroupBase
{
    static public final int SCENE_LIST = 10;
    static public final int SCENE_DETAIL = 20;
    static public final int SCENE_COMPLETE = 30;

    /**
     * Read only in changeToView for SCENE_DETAIL, where it is copied into the new
     * GalleryDetailView; changing it later does not affect a detail view that is already shown.
     */
    public int selectedItemId = 0;


    // ------------------------------------------------------------------------
    // 初期化
    // ------------------------------------------------------------------------
    public void setup( Activity act, IViewGroup parent, ViewGroup container )
    {
        mActivity = act;
        mParent = parent;
        mContainer = container;

        // The inflate must run before the GalleryView is set up, because getChildContainer finds
        // container_gallery through the activity and returns null until it exists.
        View.inflate( act, R.layout.gallery_group, mContainer );

        mCurrentView = new GalleryView();
        mCurrentView.setup( act, this, getChildContainer() );

        if ( ItemCSV.getInstance(act).isComplete(act) )
            changeToView( GalleryViewGroup.SCENE_COMPLETE, null );
    }

    public void setNewIcon()
    {
        ((HomeViewGroup)mParent).setNewIcon();
    }

    // ------------------------------------------------------------------------
    // 遷移
    // ------------------------------------------------------------------------
    public void changeToView( int scene, ViewBase fromView )
    {
        // The old front view is destroyed for every scene. For SCENE_LIST or any unknown value, no
        // new view is made and mCurrentScene keeps its old value, so the call only clears the
        // front layer.
        if ( mFrontView != null )
        {
            mFrontView.destroy();   //前のviewを破棄する
            mFrontView = null;
        }

        // シーンごとの処理
        switch ( scene )
        {
        case SCENE_DETAIL:
            mFrontView = new GalleryDetailView();
            ((GalleryDetailView)mFrontView).selectedItemId = selectedItemId;
            break;

        case SCENE_COMPLETE:
            mFrontView = new CompleteView();
            break;
        }

        if ( mFrontView != null )
        {
            mFrontView.setup( mActivity, this, getFrontContainer() );
            mCurrentScene = scene;
        }
    }

    // ------------------------------------------------------------------------
    // コンテナ
    // ------------------------------------------------------------------------
    public ViewGroup getChildContainer()
    {
        // Returns null before setup has stored the activity.
        if ( mActivity == null ) return null;
        return (ViewGroup)mActivity.findViewById( R.id.container_gallery );
    }

    public ViewGroup getFrontContainer()
    {
        // Front views are drawn in the parent's layer rather than in this group's own layout.
        return ( mParent == null ) ? null : mParent.getFrontContainer();
    }

}
