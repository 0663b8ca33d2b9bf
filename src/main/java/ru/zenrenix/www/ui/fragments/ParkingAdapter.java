package ru.zenrenix.www.ui.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.ParkingItem;

/**
 * Pages of parking buttons, rows x columns each, made from Core's parking list; each button carries
 * its ParkingItem as the tag.
 */
public class ParkingAdapter extends PagerAdapter {
    private final Context context;
    private final int rows;
    private final int cols;
    private final View.OnClickListener listener;
    private final List<Button> parkButtonsList = new ArrayList<>();

    public ParkingAdapter(Context context, int rows, int cols, View.OnClickListener listener) {
        this.context = context;
        // At least one row and column, so a page always holds a cell and getCount never divides by
        // zero.
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
        this.listener = listener;
        // One button per parking at construction; a longer list later adds no buttons.
        for (int i = 0; i < Core.getParkingList().size(); i++) {
            Button button = new Button(context);
            button.setOnClickListener(listener);
            parkButtonsList.add(button);
        }
        updateParkButtons();
    }

    public List<Button> getParkButtonsList() {
        return parkButtonsList;
    }

    /**
     * Refreshes the buttons from the parking list, which must hold as many parkings as there are buttons.
     */
    public void updateParkButtons() {
        List<ParkingItem> parkings = Core.getParkingList();
        // Both bounds guard the index: extra parkings get no button and extra buttons keep their
        // old text and tag.
        for (int i = 0; i < parkButtonsList.size() && i < parkings.size(); i++) {
            ParkingItem item = parkings.get(i);
            parkButtonsList.get(i).setText(item.name + " (" + item.ordersCount + ")");
            parkButtonsList.get(i).setTag(item);
        }
    }

    @Override
    public int getCount() {
        int perPage = rows * cols;
        // Rounds up: e.g. 7 buttons at 2x3 per page give 2 pages; no buttons give 0.
        return (parkButtonsList.size() + perPage - 1) / perPage;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        // First button of this page: e.g. page 1 at 2x3 starts at index 6.
        int index = position * rows * cols;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < cols; c++, index++) {
                // Past the last parking, a blank view keeps the row's columns even.
                View cell = index < parkButtonsList.size() ? parkButtonsList.get(index) : new View(context);
                // A view can have only one parent, so a button is taken off an earlier page first.
                if (cell.getParent() != null) ((ViewGroup) cell.getParent()).removeView(cell);
                // Width 0 with weight 1 splits the row evenly among its cells.
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            page.addView(row);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page layout itself is the key object.
        return view == object;
    }
}
