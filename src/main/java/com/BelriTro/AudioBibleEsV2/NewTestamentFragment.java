/*
 * Shows 27 placeholder entries in a RecyclerView bound to BookListAdapter2, with the
 * MaterialViewPager header decoration. A stored layout preference of 1 gives a two-column grid;
 * any other value gives a single column. recyclerView and useGrid are static, so each newly
 * created view overwrites the values held for every instance.
 */
package com.BelriTro.AudioBibleEsV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;

import java.util.ArrayList;
import java.util.List;

public class NewTestamentFragment extends Fragment {
    /**
     * Points to the RecyclerView of the instance whose view was created most recently.
     */
    public static RecyclerView recyclerView;

    static boolean useGrid;
    private List<Object> items = new ArrayList<>();
    private RecyclerView.Adapter adapter;

    public static NewTestamentFragment newInstance() {
        return new NewTestamentFragment();
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // getLayout returns −1 when nothing is stored, which selects the linear list.
        int layout = App.getReadingState().getLayout();

        if (layout == 1)
            useGrid = true;
        else
            useGrid = false;

        RecyclerView.LayoutManager layoutManager = useGrid ? new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        // Reserves space above the first item for the MaterialViewPager header.
        recyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());

        // The adapter is given this same list object, so filling it below and calling
        // notifyDataSetChanged updates what is shown.
        adapter = new BookListAdapter2(items);
        recyclerView.setAdapter(adapter);

        // one entry per New Testament book; a view created again keeps the same count
        items.clear();
        for (int i = 0; i < 27; i++) {
            items.add(new Object());
        }
        adapter.notifyDataSetChanged();
    }
}
