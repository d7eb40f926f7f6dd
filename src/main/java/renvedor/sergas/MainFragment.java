/*
 * Main menu with two image buttons, each replacing the container content with either the cards
 * list or the appointments menu, on the back stack. A first-run tutorial highlights those two
 * buttons one after another. ButterKnife binds the views in onCreateView, and onStart then builds
 * the target array and starts the tutorial. Progress lives in shared preferences: SHOWCASE_SHOW
 * holds the index of the next step, and IS_SHOWING blocks a second overlay while one is up.
 */
package renvedor.sergas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class MainFragment extends Fragment {
    public static final String TAG = "tag";
    private FragmentActivity myContext;
    @BindView(R.id.tarjetas)
    ImageView tarjetas;
    @BindView(R.id.citas)
    ImageView citas;
    @BindView(R.id.txtTarjetas)
    TextView tarjetasTv;

    /**
     * Tutorial targets, indexed in step with titles and descriptions; built in onStart so the
     * bound views already exist.
     */
    View[] tutos;
    Integer[] titles = {
            R.string.tarjetas_showcase_title,
            R.string.citas_showcase_title
    };
    Integer[] descriptions = {
            R.string.tarjetas_showcase_desc,
            R.string.citas_showcase_desc
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        ButterKnife.bind(this, view);

        // Only the exact language value "es", also the default, selects the unsuffixed string;
        // anything else keeps the _gl one.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String lang = sharedPref.getString("language", "es");
        String textTarjetaGl = getResources().getString(R.string.txtTarjeta_gl);
        if ("es".equals(lang))
            textTarjetaGl = getResources().getString(R.string.txtTarjeta);
        tarjetasTv.setText(textTarjetaGl);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        // Rebuilt on every start, so each time the screen returns the tutorial resumes at the
        // stored step.
        tutos = new View[]{tarjetas, citas};
        createShowView();
        super.onStart();
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the MenuCitasFragment fragment
        citas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons push their screen with the back-stack name "tag".
                FragmentTransaction transaction = myContext.getSupportFragmentManager().beginTransaction();
                Fragment myFragment = new MenuCitasFragment();
                transaction.replace(R.id.container, myFragment).addToBackStack("tag");
                transaction.commit();
            }
        });

        // Starts the ListaTarjetasFragment fragment
        tarjetas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = myContext.getSupportFragmentManager().beginTransaction();
                Fragment myFragment = new ListaTarjetasFragment();
                transaction.replace(R.id.container, myFragment).addToBackStack("tag");
                transaction.commit();
            }
        });
    }

    private void createShowView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            final Integer paso = sharedPreferences.getInt(
                    "SHOWCASE_SHOW", 0);

            final Boolean isShowing = sharedPreferences.getBoolean("IS_SHOWING", false);

            // Steps run from 0 to tutos.length - 1, so with two targets a stored 2 ends the
            // tutorial for good.
            if (paso != null && paso < tutos.length && !isShowing) {
                if (tutos[paso] != null) {
                    ViewTarget target = new ViewTarget(tutos[paso]);

                    // singleShot uses the step index as its shot id, so the library also keeps
                    // each step from appearing more than once.
                    new ShowcaseView.Builder(getActivity())
                            .setTarget(target).setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                            // Marked while visible, so a restart of this screen during the overlay
                            // does not stack a second one.
                            sharedPreferences
                                    .edit()
                                    .putBoolean("IS_SHOWING", true)
                                    .commit();
                        }

                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {

                        }

                        // Hiding advances the step and clears the showing flag before this method
                        // is called again, which chains the steps. Step 0 highlights tarjetas;
                        // hiding it stores 1 and shows citas; hiding that stores 2, and the next
                        // call finds nothing to show.
                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            sharedPreferences
                                    .edit()
                                    .putInt("SHOWCASE_SHOW", paso + 1)
                                    .commit();
                            sharedPreferences
                                    .edit()
                                    .putBoolean("IS_SHOWING", false)
                                    .commit();

                            // Restart
                            createShowView();
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    })
                            .setContentTitle(getResources().getString(titles[paso]))
                            .setContentText(getResources().getString(descriptions[paso]))
                            .hideOnTouchOutside()
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .singleShot(paso)
                            .build();
                } else {
                    // A missing target view skips its step without showing anything or calling
                    // again, so the following step waits for the next onStart.
                    sharedPreferences
                            .edit()
                            .putInt("SHOWCASE_SHOW", paso + 1)
                            .commit();
                }
            }
        }
    }
}
