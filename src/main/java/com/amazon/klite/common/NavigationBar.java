/*
 * Bottom bar built from a list of NavBarItems, with selection state kept in a shared
 * NavBarController. setItems must run first: it links the controller to MainActivity and the
 * items, makes the controller each item's listener, and inflates and adds one container per item.
 * select moves the highlight and then notifies the controller.
 */
package com.amazon.klite.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import java.util.List;

import unnamed.NavBarController;
import unnamed.NavBarItem;
import unnamed.NavBarItemClickListener;

/**
 * Bottom navigation bar holding one view per item; selection is handled by a NavBarController.
 */
public class NavigationBar extends LinearLayout {

    public List<NavBarItem> items;
    public NavBarController controller;

    public NavigationBar(Context context) {
        super(context);
    }

    public NavigationBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }


    /**
     * Needs setItems first, since controller is null until then, and also needs an item to have
     * been selected.
     */
    public String getTitle() {
        return this.controller.selectedItem.tabName;
    }

    public final void select(NavBarItem item) {
        NavBarController barController = this.controller;
        // On the first selection there is nothing to deselect. selectedItem is assigned before
        // onItemSelected, so the controller already sees the new item.
        if (barController.selectedItem != null) {
            barController.selectedItem.deselect();
        }
        barController.selectedItem = item;
        item.select();
        barController.onItemSelected(item);
    }

    final public void setItems(final Context context, List<NavBarItem> items, NavBarController barController) {
        /* Set data */
        this.items = items;

        /* Set Controller */
        this.controller = barController;
        this.controller.activity = (MainActivity) context;
        this.controller.items = items;
        for (NavBarItem item : items) {
            item.listener = this.controller;
        }

        /* Set the NavigationBar orientation etc. */
        this.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum is the item count, while each tile's weight is its iconAlpha. Tiles split
        // the bar evenly only when every iconAlpha is 1; for example, three items of weight 1 take
        // a third each.
        this.setWeightSum(items.size());
        // These are RelativeLayout params, so the parent must be a RelativeLayout, which pins the
        // bar to its bottom at navigation_bar_height.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.navigation_bar_height));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.setLayoutParams(lp);

        /* Add Views */
        for (final NavBarItem itm : items) {
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, itm.iconAlpha);

            // skipStyling items keep whatever text and icon the empty layout provides. Other items
            // get their tab name in caps and their unselected icon.
            if(itm.skipStyling) {
                itm.container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.navigation_bar_empty_item, null);
                itm.label = (TextView) itm.container.findViewById(R.id.navigation_bar_item_textview);
                itm.icon = (SVGPathImageView) itm.container.findViewById(R.id.navigation_bar_item_imageview);
            } else {
                itm.container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.navigation_bar_item, null);

                itm.label = (TextView) itm.container.findViewById(R.id.navigation_bar_item_textview);
                itm.icon = (SVGPathImageView) itm.container.findViewById(R.id.navigation_bar_item_imageview);

                itm.label.setText(itm.tabName);
                itm.label.setAllCaps(true);

                itm.icon.setImageResource(itm.unselectedIconRes);
            }

            itm.container.setOnClickListener(new NavBarItemClickListener(itm));
            itm.deselect();
            itm.container.setLayoutParams(lp2);
            this.addView(itm.container);
        }
    }


}
