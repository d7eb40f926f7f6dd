/*
 * Form for entering a health card, either new or loaded from JSON arguments for editing. It
 * switches between two card layouts, old and new. tipoTarjeta holds the drawable id shown for the
 * card and also acts as the type, mapped to "0" or "1" by getTipoTarjeta. The add button hides the
 * form behind a loading animation, builds a Tarjeta from the fields, checks it in validarTarjeta
 * and runs the DAO add or edit inside a PasoTask. unLoad brings the form back and shows any error.
 * The back key cancels a running task and pops the stack. A layout listener slides the card image
 * away when the content is wider than tall.
 */
package renvedor.sergas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;

import renvedor.sergas.dao.TarjetaDAO;
import renvedor.sergas.model.Tarjeta;
import renvedor.sergas.model.TipoTarjeta;
import renvedor.sergas.utils.Helper;
import renvedor.sergas.utils.MyException;
import renvedor.sergas.utils.MyTextWatcher;
import renvedor.sergas.utils.MyThread;
import renvedor.sergas.utils.PasoTask;
import renvedor.sergas.utils.Response;

import org.apache.commons.lang.StringUtils;

public class NeedToCreateAccFragment extends Fragment {




    Tarjeta tarjeta;
    /**
     * True only when the arguments carry a "fromEdit" entry; it selects editarTarjeta over
     * anadirTarjeta and keeps the original id.
     */
    Boolean fromEdit = false;

    /*
    * layout
    */
    @BindView(R.id.todosCampos)
            RelativeLayout layout;
    @BindView(R.id.loading_img)
    ImageView loading;
    @BindView(R.id.todo)
    RelativeLayout todo;
    @BindView(R.id.addButton)
    BootstrapButton addButton;


    /*
    *   Tarjeta tarjetaDNI view
    */
    @BindView(R.id.cpEditText)
    EditText lugarEditText;
    @BindView(R.id.editNumero)
    EditText editNumero;
    @BindView(R.id.numeroEditText)
    EditText numeroEditText;
    @BindView(R.id.nombreUsuEditText)
    EditText nombreEditText;


    /*
    *   Models
    */
    Snackbar mSnackBar;
    private TarjetaDAO dao;
    /**
     * Held so the back-key handler can cancel a running save, and so the task's run() can check
     * isCancelled.
     */
    private PasoTask mainTask;
    private FragmentActivity myContext;
    @BindView(R.id.tarjetaImg)
    ImageView tarjetaImg;
    /**
     * Drawable resource id, either tarjetaold or tarjetanew, compared with equals because it is a
     * boxed Integer.
     */
    Integer tipoTarjeta;

    /**
     * Id of the card being edited, put back on the rebuilt Tarjeta so the edit targets the same
     * record.
     */
    Integer id;



    @BindView(R.id.relativeTarjeta)
    RelativeLayout relativeTarjeta;
    @BindView(R.id.newData)
    RelativeLayout newData;
    @BindView(R.id.oldData)
    RelativeLayout oldData;


    @BindView(R.id.app1EditText)
    EditText app1EditText;
    @BindView(R.id.app2EditText)
    EditText app2EditText;
    @BindView(R.id.fechaNacEditText)
    EditText fechaNacimientoEditText;
    @BindView(R.id.sexoEditText)
    EditText sexoEditText;
    @BindView(R.id.digitoControlET)
    EditText controlEditText;

    @BindView(R.id.forward)
    ImageView forward;
    @BindView(R.id.back)
    ImageView back;

    @BindView(R.id.data_new_tarjeta_tv)
    TextView data_new_tarjeta_tv;



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_crear_tarjeta, container, false);
        ButterKnife.bind(this, rootView);
        Bundle args = getArguments();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String idiomaDefecto = sharedPref.getString("language", "es");
        String newTarjeta = getResources().getString(R.string.data_new_tarjeta_gl);
        if ("es".equals(idiomaDefecto)) {
            newTarjeta = getResources().getString(R.string.data_new_tarjeta);
        }
        data_new_tarjeta_tv.setText(newTarjeta);

        // Si es una tarjeta antigua
        tipoTarjeta = R.drawable.tarjetaold;
        if(args != null && args.get("fromEdit") != null){
            String t = args.getString("tarjeta");
            fromEdit = args.get("fromEdit") != null;
            tarjeta = new Gson().fromJson(t, Tarjeta.class);
            id = tarjeta != null ? tarjeta.getId() : null;
            // A non-null type other than TARJETA_ANTIGUA selects the new layout; a null type falls
            // to the old one. In each case the control field's watcher gets the number field of
            // that layout.
            if(tarjeta != null && tarjeta.getTipo() != null && !tarjeta.getTipo().equals(TipoTarjeta.TARJETA_ANTIGUA)){
                controlEditText.addTextChangedListener(new MyTextWatcher(editNumero, 3));
                oldData.setVisibility(View.GONE);
                tipoTarjeta = R.drawable.tarjetanew;
            }else{
                tipoTarjeta = R.drawable.tarjetaold;
                newData.setVisibility(View.GONE);
                controlEditText.addTextChangedListener(new MyTextWatcher(lugarEditText, 3));
            }
            // Hiding the arrows while editing keeps the card's type fixed.
            back.setVisibility(View.INVISIBLE);
            forward.setVisibility(View.INVISIBLE);
        }else{
            controlEditText.addTextChangedListener(new MyTextWatcher(lugarEditText, 3));
            tipoTarjeta = R.drawable.tarjetaold;
            newData.setVisibility(View.GONE);
        }

        tarjetaImg.setImageResource(tipoTarjeta);

        /*
        *   Text watchers
        */
        fechaNacimientoEditText.addTextChangedListener(new MyTextWatcher(app1EditText, 6));
        app1EditText.addTextChangedListener(new MyTextWatcher(app2EditText, 2));
        app2EditText.addTextChangedListener(new MyTextWatcher(sexoEditText, 2));
        sexoEditText.addTextChangedListener(new MyTextWatcher(controlEditText, 1));
        lugarEditText.addTextChangedListener(new MyTextWatcher(numeroEditText, 2));
        numeroEditText.addTextChangedListener(new MyTextWatcher(nombreEditText, 10));
        editNumero.addTextChangedListener(new MyTextWatcher(nombreEditText, 4));



        // backPress controller
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Helper's double-back flag is set for the duration of the handling and
                    // cleared at the end, and the handling is skipped while it is set.
                    if (!Helper.isDoubleBack()) {
                        Helper.doubleBack(true);
                        // if asyncTask is running, cancel it
                        if (mainTask != null && mainTask.isRunning()) {
                            mainTask.cancel(true);
                            // An OK response restores the form and the button without showing a
                            // snackbar.
                            unLoad(new Response(Response.OK_CODE,""));
                        }
                        // pop the back stack if not empty
                        if (getActivity().getSupportFragmentManager()
                                .getBackStackEntryCount() >= 1) {
                            getActivity().getSupportFragmentManager()
                                    .popBackStack();
                        }
                        Helper.doubleBack(false);
                    }
                    // Back is consumed even when nothing was popped, so the default back handling
                    // never runs from this view.
                    return true;
                } else {
                    return false;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        myContext=(FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        /*
        * Slide
        */
        final View activityRootView = myContext.getWindow().getDecorView().findViewById(android.R.id.content);
        // Kept so that onDestroyView takes it off again.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(slideListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = activityRootView.getHeight();
                // Width over height above 1.0 means wider than tall. A 1920×1080 content gives
                // about 1.78 and slides the card away once; 1080×1920 gives 0.56 and slides it
                // back only if it was away.
                if ((1.0*activityRootView.getWidth()/height) > 1.0) {
                    // Content wider than tall: hide the card if it is still shown
                    if(!isOpened ) slideToLeft(relativeTarjeta);
                    isOpened = true;
                } else {
                    if( isOpened ) {
                        isOpened = false;
                        slideFromLeft(relativeTarjeta);
                    }
                }
            }
        });
        if(fromEdit && tarjeta != null){
            // The fields are filled after the watchers are attached in onCreateView, so the
            // watchers also see these setText calls.
            controlEditText.setText(tarjeta.getControl());
            fechaNacimientoEditText.setText(tarjeta.getFechaNacimiento());
            nombreEditText.setText(tarjeta.getNombre());
            app1EditText.setText(tarjeta.getIniciales1());
            app2EditText.setText(tarjeta.getIniciales2());
            sexoEditText.setText(tarjeta.getSexo());

            // "0" is the old type, which keeps the number in numeroEditText beside the place
            // digits; the new type uses editNumero alone.
            if(getTipoTarjeta().equals("0")){
                lugarEditText.setText(tarjeta.getDigitosLugar());
                numeroEditText.setText(tarjeta.getNumero());
            }else{
                editNumero.setText(tarjeta.getNumero());
            }

        }



        // Each call replaces the field's filter list with a single AllCaps filter. añadir also
        // upper-cases these values, apart from nombre.
        app1EditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        app2EditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        nombreEditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The button's own window token, since no view may hold the focus.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                loadLayout();
                // The button stays unclickable until unLoad sets it back, which blocks a second
                // save while one is running.
                v.setClickable(false);
                añadir(myContext);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarTarjeta();
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarTarjeta();
            }
        });
        fechaNacimientoEditText.requestFocus();

        // Created last, but only used by añadir, which runs after a click.
        dao = new TarjetaDAO(getActivity());

    }

    /**
     * Switches between the two layouts and image. It also adds a watcher on the control field that
     * points at the number field of the layout now shown.
     */
    private void cambiarTarjeta(){
        if(tipoTarjeta.equals(R.drawable.tarjetaold)){
            tipoTarjeta = R.drawable.tarjetanew;
            newData.setVisibility(View.VISIBLE); oldData.setVisibility(View.INVISIBLE);
            controlEditText.addTextChangedListener(new MyTextWatcher(editNumero, 3));
        }else{
            tipoTarjeta = R.drawable.tarjetaold;
            newData.setVisibility(View.INVISIBLE);
            controlEditText.addTextChangedListener(new MyTextWatcher(lugarEditText, 3));
            oldData.setVisibility(View.VISIBLE);
        }
        tarjetaImg.setImageResource(tipoTarjeta);
    }

    public void añadir(final Context context) {

        // The number comes from the field of the current layout; lugarEditText is read either way
        // and only checked for old cards.
        String numero = tipoTarjeta.equals(R.drawable.tarjetaold) ? numeroEditText.getText().toString() : editNumero.getText().toString();

        final Tarjeta tarjetaNueva = new Tarjeta(
                fechaNacimientoEditText.getText().toString(),
                app1EditText.getText().toString().toUpperCase(),
                app2EditText.getText().toString().toUpperCase(),
                sexoEditText.getText().toString(),
                controlEditText.getText().toString().toUpperCase(),
                numero, lugarEditText.getText().toString(),
                nombreEditText.getText().toString(),
                getTipoTarjeta());
        // Without the stored id an edit would carry no id and could not name the record to change.
        if(fromEdit){
            tarjetaNueva.setId(id);
        }

        // On a failed check no task starts; unLoad brings back the form hidden by loadLayout and
        // shows the missing-field message.
        if(validarTarjeta(tarjetaNueva)){
            mainTask = new PasoTask(new MyThread() {
                @Override
                public void run() {
                    Boolean resultado = false;
                    try{
                        if(fromEdit){
                            resultado = dao.editarTarjeta(tarjetaNueva,context);
                        }else{
                            resultado = dao.anadirTarjeta(tarjetaNueva,context);
                        }
                        // After back the form is already restored and left, so nothing more is
                        // shown or popped.
                        if(mainTask.isCancelled()){
                            return;
                        }
                        // On success the form is restored first. The stack is then popped back to
                        // the previous screen, or MainFragment replaces the container when the
                        // stack is empty.
                        if(resultado){
                            unLoad(new Response(Response.OK_CODE, null));
                            FragmentManager manager = myContext.getSupportFragmentManager();
                            if (manager.getBackStackEntryCount() > 0) {
                                manager.popBackStack();
                            }else{

                                FragmentTransaction ft = manager.beginTransaction();
                                ft.replace(R.id.container, new MainFragment());
                                ft.commit();
                            }

                        }else{
                            // A false result from the DAO is shown as a field error, while
                            // exceptions below carry their own message.
                            unLoad(new Response(Response.ERROR_OPERATION_CODE, "Algún campo no es correcto"));
                        }

                    }catch(MyException me){
                        if(!mainTask.isCancelled()){
                            unLoad(new Response(Response.ERROR_DATA_CODE, me.getMensaje()));
                        }

                    }catch(Exception e){
                        if(!mainTask.isCancelled()){
                            unLoad(new Response(Response.ERROR_DATA_CODE, "Error, inténtelo de nuevo más adelante"));
                        }

                    }
                }
            });
            // execute is called on the task before añadir returns; the UI changes in run() go
            // through unLoad, which posts them with runOnUiThread.
            mainTask.execute();
        }else{
            unLoad(new Response(Response.ERROR_DATA_CODE, "Algún campo no está cubierto"));
        }


    }

    /**
     * Every value must be non-blank. The place digits are needed only when tipoTarjeta is not
     * tarjetanew, so a new-type card passes with that field empty.
     */
    private boolean validarTarjeta(Tarjeta tarjeta){
        return (StringUtils.isNotBlank(tarjeta.getFechaNacimiento()) &&
                StringUtils.isNotBlank(tarjeta.getIniciales1()) &&
                StringUtils.isNotBlank(tarjeta.getIniciales2()) &&
                StringUtils.isNotBlank(String.valueOf(tarjeta.getSexo()))&&
                StringUtils.isNotBlank(tarjeta.getControl()) &&
                StringUtils.isNotBlank(tarjeta.getNombre()) &&
                (tipoTarjeta.equals(R.drawable.tarjetanew) || StringUtils.isNotBlank(tarjeta.getDigitosLugar())) &&
                StringUtils.isNotBlank(tarjeta.getNumero()));
    }

    /**
     * Hides the form and spins the loading image with load_anim repeated without end, until unLoad
     * clears it.
     */
    public void loadLayout(){
        layout.setVisibility(View.GONE);
        layout.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.load_anim);
        animation.setRepeatCount(Animation.INFINITE);
        animation.reset();
        loading.startAnimation(animation);
    }

    /**
     * Maps the drawable id to the stored type: tarjetaold or null gives "0", and tarjetanew gives
     * "1".
     */
    public String getTipoTarjeta(){

        if(tipoTarjeta != null && !tipoTarjeta.equals(R.drawable.tarjetaold))
            return "1";
        return "0";
    }

    /**
     * Posts to the UI thread, so it can be called from the task's run() and from the back handler.
     * It always restores the form and the add button. A snackbar is shown only when the code is
     * not OK_CODE.
     */
    public void unLoad(final Response response){
        myContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout.setVisibility(View.VISIBLE);
                loading.clearAnimation();
                loading.setVisibility(View.GONE);
                addButton.setClickable(true);
                if(!response.getCode().equals(Response.OK_CODE)){
                    int color = (response.getCode() == Response.OK_CODE) ? R.color.dark : R.color.red;
                    mSnackBar = Snackbar.make(layout , response.getMessage(), Snackbar.LENGTH_LONG);
                    mSnackBar.getView().setBackgroundColor(getResources().getColor(color));
                    TextView textView = (TextView) mSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.white));
                    mSnackBar.show();
                }
            }
        });
    }

    /**
     * True while the card image has been slid away for a wide layout; it starts false with the
     * card shown.
     */
    boolean isOpened = false;
    private ViewTreeObserver.OnGlobalLayoutListener slideListener;

    @Override
    public void onDestroyView() {
        // Removes the same listener object saved in onActivityCreated. Otherwise it would keep
        // firing on the activity's content and animate relativeTarjeta after this fragment's views
        // are gone.
        myContext.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(slideListener);
        super.onDestroyView();
    }

    public void slideToLeft(View view){
        // Moves the view left by its own width. fillAfter keeps the end position, and GONE then
        // takes it out of the layout.
        TranslateAnimation animate = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    public void slideFromLeft(View view){
        // Made visible before animating so it is drawn while it moves in from one width to the
        // left.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation tAnimation = new TranslateAnimation(-view.getWidth(), 0, 0, 0);
        tAnimation.setFillAfter(true);
        view.startAnimation(tAnimation);
    }



}
