/*
 * Binds eleven views of the appointment-creation screen onto fields of a NewCrearCitaFragment and
 * clears them in unbind. The views are five MaterialSpinner pickers, a loading image, a scroll
 * container, two image buttons and two text views. The constructor must run after the layout has
 * been inflated under source, and unbind may be called only once.
 */
package renvedor.sergas;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fr.ganfra.materialspinner.MaterialSpinner;

public class NewCrearCitaFragment_ViewBinding<T extends NewCrearCitaFragment> implements Unbinder {
	protected T target;

	@UiThread
	public NewCrearCitaFragment_ViewBinding(T target, View source) {
		this.target = target;

		// Each lookup throws IllegalStateException when an id is absent under source or its view
		// has a different class, so no bound field is left null after construction.
		target.loading = Utils.findRequiredViewAsType(source, R.id.loading_img, "field 'loading'", ImageView.class);
		target.spinnerTipoCita = Utils.findRequiredViewAsType(source, R.id.spinnerTipoCita, "field 'spinnerTipoCita'", MaterialSpinner.class);
		target.spinnerTipoConsulta = Utils.findRequiredViewAsType(source, R.id.spinnerTipoConsulta, "field 'spinnerTipoConsulta'", MaterialSpinner.class);
		target.spinnerCentro = Utils.findRequiredViewAsType(source, R.id.spinnerCentro, "field 'spinnerCentro'", MaterialSpinner.class);
		target.spinnerFecha = Utils.findRequiredViewAsType(source, R.id.spinnerFecha, "field 'spinnerFecha'", MaterialSpinner.class);
		target.spinnerHoraAjustada = Utils.findRequiredViewAsType(source, R.id.spinnerHoraAjustada, "field 'spinnerHoraAjustada'", MaterialSpinner.class);
		target.layout = Utils.findRequiredViewAsType(source, R.id.todos, "field 'layout'", ScrollView.class);
		target.backButton = Utils.findRequiredViewAsType(source, R.id.backButton, "field 'backButton'", ImageView.class);
		target.nextButton = Utils.findRequiredViewAsType(source, R.id.nextButton, "field 'nextButton'", ImageView.class);
		target.textoDescriptivo = Utils.findRequiredViewAsType(source, R.id.textoDescriptivo, "field 'textoDescriptivo'", TextView.class);
		target.textoAlerta = Utils.findRequiredViewAsType(source, R.id.textoAlerta, "field 'textoAlerta'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A repeated unbind throws here because the last step below sets target to null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.loading = null;
		target.spinnerTipoCita = null;
		target.spinnerTipoConsulta = null;
		target.spinnerCentro = null;
		target.spinnerFecha = null;
		target.spinnerHoraAjustada = null;
		target.layout = null;
		target.backButton = null;
		target.nextButton = null;
		target.textoDescriptivo = null;
		target.textoAlerta = null;

		this.target = null;
	}
}
