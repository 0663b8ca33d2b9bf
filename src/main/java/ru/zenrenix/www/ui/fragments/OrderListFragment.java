package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * The orders of one list the server keeps: a parking's, or the free (-1) or prior (-2) orders.
 */
public class OrderListFragment extends CommonFragment {
    private static final String ARG_PARK_ID = "parkId";

    /**
     * Call before the fragment is added: arguments cannot be set once its state is saved.
     */
    public void setParkId(int parkId) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PARK_ID, parkId);
        setArguments(bundle);
    }

    protected int getParkId() {
        // 0 when no id was set.
        return getArguments() == null ? 0 : getArguments().getInt(ARG_PARK_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First fill as soon as the view exists.
        update();
    }

    @Override
    public void update() {
        // Without a view it does nothing, so it can be called before creation or after
        // destruction.
        if (getView() == null) return;
        ListView list = getView().findViewById(R.id.listOrders);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, Core.getOrders(getParkId())));
        // textNoOrders shows in place of an empty list.
        list.setEmptyView(getView().findViewById(R.id.textNoOrders));
    }
}
