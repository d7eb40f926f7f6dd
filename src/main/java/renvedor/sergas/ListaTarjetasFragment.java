/*
 * Lists the saved cards from TarjetaDAO in a RecyclerView and reloads them on a swipe-to-refresh
 * gesture. A floating button opens NeedToCreateAccFragment on the back stack. The DAO is built in
 * onAttach and the views are found in onCreateView; both run before onActivityCreated wires
 * everything together.
 */
package renvedor.sergas;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnykov.fab.FloatingActionButton;

import renvedor.sergas.adapters.ListTarjetsAdapter;
import renvedor.sergas.dao.TarjetaDAO;

public class ListaTarjetasFragment extends Fragment {

    private FragmentActivity myContext;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private FloatingActionButton addButton;
    private TarjetaDAO dao;
    private SwipeRefreshLayout swipeLayout;

    public ListaTarjetasFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_lista_tarjetas, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.addButton);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        // Created here from the activity so it exists before onActivityCreated reads the cards.
        dao = new TarjetaDAO(activity);
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(myContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The cards are read once here; changes made elsewhere show only after a refresh or a new
        // instance of this screen.
        mAdapter = new ListTarjetsAdapter(dao.obtenerTodasTarjetas(), myContext);
        mRecyclerView.setAdapter(mAdapter);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the NeedToCreateAcc fragment
                FragmentTransaction transaction2 = myContext.getSupportFragmentManager().beginTransaction();
                Fragment howToCreateAcc = new NeedToCreateAccFragment();
                // Pushed with a null back-stack name, so back returns to this list.
                transaction2.replace(R.id.container, howToCreateAcc).addToBackStack(null);
                transaction2.commit();
            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The listener response when refreshing
                mAdapter = new ListTarjetsAdapter(dao.obtenerTodasTarjetas(), myContext);
                mRecyclerView.setAdapter(mAdapter);
                swipeLayout.setRefreshing(false);
            }
        });
        swipeLayout.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }
}
