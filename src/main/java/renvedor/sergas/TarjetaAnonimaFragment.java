/*
 * Builds a form for typing in the data printed on a card, in either the older or the newer card
 * layout, and submits it. onCreateView binds the views, links the fields to one another and
 * handles the back key. onActivityCreated adds upper-case filters, a layout listener that slides
 * the card image away when the window is wide, and the button handlers. Pressing add hides the
 * form behind a spinning image and hands the card to the DAO inside a PasoTask. Success opens
 * OptionCitasFragment with the card as JSON; every failure goes through unLoad, which restores the
 * form on the UI thread. tipoTarjeta, a drawable id, is the shared state that decides which number
 * field and which checks apply.
 */
package renvedor.sergas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.CheckBox;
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

public class TarjetaAnonimaFragment extends Fragment{

	/**
	 * Filled by ButterKnife.bind in onCreateView from the ids in the annotations; they are null
	 * before that call and again after the binding's unbind.
	 */
	@BindView(R.id.fechaNacEditText) EditText fechaNacimientoEditText;
	@BindView(R.id.app1EditText) EditText app1EditText;
	@BindView(R.id.app2EditText) EditText app2EditText;
	@BindView(R.id.sexoEditText) EditText sexoEditText;
	@BindView(R.id.digitoControlET) EditText controlEditText;
	@BindView(R.id.cpEditText) EditText lugarEditText;
	@BindView(R.id.numeroEditText) EditText numeroEditText;
	@BindView(R.id.nombreUsuEditText) EditText nombreEditText;
	@BindView(R.id.editNumero) EditText editNumero;

    @BindView(R.id.data_new_tarjeta_tv) TextView data_new_tarjeta_tv;

	@BindView(R.id.addButton) BootstrapButton addButton;
    @BindView(R.id.todosCampos) RelativeLayout layout;
	@BindView(R.id.loading_img) ImageView loading;
    @BindView(R.id.saveCheck) CheckBox saveCheck;

    @BindView(R.id.tarjetaImg) ImageView tarjetaImg;
    @BindView(R.id.back) ImageView back;
    @BindView(R.id.forward) ImageView forward;

    @BindView(R.id.oldData) RelativeLayout oldData;
    @BindView(R.id.newData) RelativeLayout newData;
    @BindView(R.id.relativeTarjeta) RelativeLayout relativeTarjeta;

	/**
	 * The running submission; the back key cancels it, and run() checks isCancelled before showing
	 * anything or opening the next screen.
	 */
	private PasoTask mainTask;
	private TarjetaDAO dao;

	/**
	 * Last snackbar made by unLoad for a response that is not OK.
	 */
	Snackbar mSnackBar;
	/**
	 * Host activity saved in onAttach; it supplies the window, system services, the fragment
	 * manager and runOnUiThread.
	 */
	private FragmentActivity myContext;

    /**
     * True while the card panel is slid away because the window is wider than tall, so each slide
     * runs once per change and not on every layout pass.
     */
    Boolean isOpened = false;

    /**
     * Back-stack name used when the next screen is added.
     */
    public static final String TAG = "TARJETA_ANONIMA";

	private String fechaNacimiento;
	private String iniApp1;
	private String iniApp2;
	private String sexo;
	private String control;
	private String lugar;
	private String numero;
	private String nombreUsuario;
	private String tipo;


	Integer id;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {

	    View rootView = inflater.inflate(R.layout.fragment_crear_tarjeta, container, false);

		ButterKnife.bind(this, rootView);

        // The stored language defaults to "es"; "es" picks data_new_tarjeta and any other value
        // picks the _gl text.
        String lang = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("language", "es"),
                dataTextGl = getResources().getString(R.string.data_new_tarjeta_gl),
                dataText = "es".equals(lang) ? getResources().getString(R.string.data_new_tarjeta) : dataTextGl;

        this.data_new_tarjeta_tv.setText(dataText);

        // Each watcher links a field to the next one with a count; for the old card the chain runs
        // date, first initials, second initials, sex, control, place, number, name.
        this.controlEditText.addTextChangedListener(new MyTextWatcher(this.lugarEditText,3));
        // Starts on the old card: its drawable, the old data group, and the control field linked
        // to the place field.
        this.tipoTarjeta = R.drawable.tarjetaold;
        this.newData.setVisibility(View.GONE);
        this.tarjetaImg.setImageResource(this.tipoTarjeta);

		this.fechaNacimientoEditText.addTextChangedListener(new MyTextWatcher(this.app1EditText, 6));

		this.app1EditText.addTextChangedListener(new MyTextWatcher(this.app2EditText,2));
		this.app2EditText.addTextChangedListener(new MyTextWatcher(this.sexoEditText,2));

		this.sexoEditText.addTextChangedListener(new MyTextWatcher(this.controlEditText,1));


		this.lugarEditText.addTextChangedListener(new MyTextWatcher(this.numeroEditText,2));
		this.numeroEditText.addTextChangedListener(new MyTextWatcher(this.nombreEditText,10));
		// The new card's number field also leads to the name field, with a count of 4 instead of
		// 10.
		this.editNumero.addTextChangedListener(new MyTextWatcher(this.nombreEditText,4));

        // The root has to hold the focus for its key listener to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    // The flag keeps a second back press from re-entering while this one is
                    // handled; it is cleared at the end.
                    if(!Helper.isDoubleBack()){
                        Helper.doubleBack(true);

                        // A pending submission is cancelled first, and the form is restored with
                        // an OK response, which shows no snackbar, before the screen is left.
                        if(mainTask != null && mainTask.isRunning()){
                            mainTask.cancel(true);
                            unLoad(new Response(Response.OK_CODE,""));
                        }

                        if( getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        Helper.doubleBack(false);
                    }
                    // Back is always consumed here, so the activity's own back handling does not
                    // run, even when nothing is popped.
                    return true;
                }
                return false;
            }
        });

        this.saveCheck.setVisibility(View.VISIBLE);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws a ClassCastException if the host is not a FragmentActivity.
		this.myContext = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These fields turn to upper case as they are typed; añadir also upper-cases the initials
		// and the control code when it builds the card.
		this.app1EditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		this.app2EditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		this.nombreEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        final View activityRootView = myContext.getWindow().getDecorView().findViewById(android.R.id.content);
        // Kept so that onDestroyView takes it off again.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(slideListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Wider than tall: hide the card image, otherwise show it again
                int height = activityRootView.getHeight();
                // Example: a 1920 by 1080 window gives 1.78, so the card slides away once; at 1080
                // by 1920 the ratio is 0.56 and the card slides back. A zero height with a
                // positive width gives Infinity, which counts as wide.
                Double ratio = activityRootView.getWidth() * 1.0d / height;

                if (ratio > 1.0d) {
                    if(!isOpened){
                        slideToLeft(relativeTarjeta);
                    }
                    isOpened = true;
                } else if (isOpened) {
                    isOpened = false;
                    slideFromLeft(relativeTarjeta);
                }
            }
        });

        this.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Esconder teclado
				InputMethodManager inputManager = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The button's own window token, since no view may hold the focus.
				inputManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				
				// The form is hidden and the button disabled before the submit, so a second tap
				// cannot start another task; unLoad makes the button clickable again.
				loadLayout();
				v.setClickable(false);
				// Añadimos la tarjeta
				añadir(myContext);
			}
		});

        // Both arrows call the same toggle, so either one switches between the old and new card.
        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarTarjeta();
            }
        });

        this.forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarTarjeta();
            }
        });
		
		this.fechaNacimientoEditText.requestFocus();

		this.dao = new TarjetaDAO(getActivity());
	}

    /**
     * Flips tipoTarjeta between the two drawables, swaps which data group is visible, and links
     * the control field to the place field for the old card or to the new number field for the new
     * card.
     */
    private void cambiarTarjeta(){
        if(this.tipoTarjeta.equals(R.drawable.tarjetaold)) {
            this.tipoTarjeta = R.drawable.tarjetanew;
            this.newData.setVisibility(View.VISIBLE);
            this.oldData.setVisibility(View.INVISIBLE);
            this.controlEditText.addTextChangedListener(new MyTextWatcher(this.editNumero,3));


        }else{
            this.tipoTarjeta = R.drawable.tarjetaold;
            this.newData.setVisibility(View.INVISIBLE);
            this.controlEditText.addTextChangedListener(new MyTextWatcher(this.lugarEditText,3));
            this.oldData.setVisibility(View.VISIBLE);
        }
        this.tarjetaImg.setImageResource(this.tipoTarjeta);
    }

    /**
     * Builds a Tarjeta from the current fields and submits it. The number comes from the field of
     * the card type on screen, and the type from getTipoTarjeta. A card that fails validation
     * never starts a task and goes straight to unLoad with an error.
     */
    public void añadir(final Context context){
        String numero;
        if(this.tipoTarjeta.equals(R.drawable.tarjetaold)) {
            numero = numeroEditText.getText().toString();
        }else{
            numero = editNumero.getText().toString();
        }

		final Tarjeta tarjeta = new Tarjeta(
				fechaNacimientoEditText.getText().toString(),
				app1EditText.getText().toString().toUpperCase(),
				app2EditText.getText().toString().toUpperCase(),
				sexoEditText.getText().toString(),
				controlEditText.getText().toString().toUpperCase(),
				numero,
				lugarEditText.getText().toString(),
				nombreEditText.getText().toString(),
                getTipoTarjeta().getTipo()
				);

		if(validarTarjeta(tarjeta)){
			// The save box picks the DAO call: checked goes to anadirTarjeta, unchecked to
			// validarTarjeta; both return whether the card was accepted.
			mainTask = new PasoTask(new MyThread() {
				@Override
				public void run() {
					try{

                        boolean resultado = saveCheck.isChecked() ? dao.anadirTarjeta(tarjeta,context):
                                dao.validarTarjeta(tarjeta,context);
                        // After back the form is already restored and left, so nothing more is
                        // shown or opened.
                        if(mainTask.isCancelled()){
                            return;
                        }
						
						if(resultado){
							FragmentTransaction mFragmentTransaction = myContext.getSupportFragmentManager().beginTransaction();
							Fragment frag =  new OptionCitasFragment();
							Bundle args = new Bundle();
							// The next screen gets the whole card as Gson JSON under the "tarjeta"
							// key; addToBackStack(TAG) lets back return to this form.
							args.putString("tarjeta", new Gson().toJson(tarjeta));
							frag.setArguments(args);
							mFragmentTransaction.replace(R.id.container, frag).addToBackStack(TAG);
							mFragmentTransaction.commit();
						}else{
							// A false result is reported as a wrong field rather than as a
							// failure.
							unLoad(new Response(Response.ERROR_OPERATION_CODE,"Algún campo del formulario no es correcto"));
						}

						
					}catch(MyException e){
						if(!mainTask.isCancelled()){
							unLoad(new Response(Response.ERROR_DATA_CODE,e.getMensaje()));
						}
					}
					catch(Exception e){
						if(!mainTask.isCancelled()){
							unLoad(new Response(Response.ERROR_DATA_CODE,"Error en servidor, inténtelo de nuevo más tarde"));
						}
					}
				}
			});
			mainTask.execute();
		}else{
			unLoad(new Response(Response.ERROR_DATA_CODE,"Algún campo está vacío"));
		}
	}

	/**
	 * Every field listed must be non-blank. The place digits are required only for the old card.
	 */
	private boolean validarTarjeta(Tarjeta tarjeta) {
		// Example: an old card with every field filled except the place fails; the same data with
		// the new card selected passes.
		if(StringUtils.isNotBlank(tarjeta.getFechaNacimiento())&&
                StringUtils.isNotBlank(tarjeta.getIniciales1())&&
				StringUtils.isNotBlank(tarjeta.getIniciales2())&&
				StringUtils.isNotBlank(String.valueOf(tarjeta.getSexo()))&&
				StringUtils.isNotBlank(tarjeta.getControl())&&
				StringUtils.isNotBlank(tarjeta.getNombre())&&
                ((this.tipoTarjeta.equals(R.drawable.tarjetanew))||StringUtils.isNotBlank(tarjeta.getDigitosLugar()))&&
                StringUtils.isNotBlank(tarjeta.getNumero())
				){
				return true;
		}
		return false;
	}

    /**
     * Hides the form and spins the loading image with load_anim; the repeat is infinite, so it
     * runs until unLoad clears it.
     */
    public void loadLayout(){
        //Esconder formulario
        layout.setVisibility(View.GONE);
        layout.setVisibility(View.INVISIBLE);
        // Preparar animación
        loading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.load_anim);
        animation.setRepeatCount(Animation.INFINITE);
        animation.reset();
        loading.startAnimation(animation);
    }

	/**
	 * Drawable id of the card on screen, tarjetaold or tarjetanew; it also sets the card type, the
	 * number field and the place check.
	 */
	Integer tipoTarjeta;
	/**
	 * The layout listener from onActivityCreated, held so that it can be removed.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener slideListener;

	@Override
	public void onDestroyView() {
		// Without this removal the activity's content view would keep calling the listener after
		// this fragment's views are gone.
		myContext.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(slideListener);
		super.onDestroyView();
	}

    /**
     * A null id counts as the old card, and any id other than tarjetaold counts as the new one.
     */
    public TipoTarjeta getTipoTarjeta(){
        if(this.tipoTarjeta != null){
            if(this.tipoTarjeta.equals(R.drawable.tarjetaold)){
                return TipoTarjeta.TARJETA_ANTIGUA;
            }else{
                return TipoTarjeta.TARJETA_NUEVA;
            }
        }
        return TipoTarjeta.TARJETA_ANTIGUA;
    }
	/**
	 * Restores the form on the UI thread, so the task's run() can call it. An OK response only
	 * restores the form; any other code also shows its message in a long snackbar on the form.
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
			    		int color = (response.getCode() == Response.OK_CODE)? R.color.dark : R.color.red;

			    		mSnackBar = Snackbar.make(layout, response.getMessage(), Snackbar.LENGTH_LONG);
			    		mSnackBar.getView().setBackgroundColor(getResources().getColor(color));
			    		((TextView) mSnackBar.getView().findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.white));
			    	    mSnackBar.show();
			    	}
			    }
			});
	}
	/**
     * method to slide the view from right to left and hide it.
     * @param view
     */
    public void slideToLeft(View view){
        // Moves the view left by its own width, for example a 400 px panel from 0 to -400;
        // fill-after holds it at the end position.
        TranslateAnimation animate = new TranslateAnimation(0,-view.getWidth(),0,0);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * method to show the view sliding it in from the left.
     * @param view
     */
    public void slideFromLeft(View view){
        // Made visible first so that the slide from -width back to 0 can be seen.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(-view.getWidth(),0,0,0);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }
}
