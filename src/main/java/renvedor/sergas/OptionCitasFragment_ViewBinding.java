/*
 * Binds the title text and the two BootstrapButton views of OptionCitasFragment to its fields,
 * which its click listeners depend on, and nulls them in unbind.
 */
package renvedor.sergas;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beardedhen.androidbootstrap.BootstrapButton;

public class OptionCitasFragment_ViewBinding<T extends OptionCitasFragment> implements Unbinder {
	protected T target;

	@UiThread
	public OptionCitasFragment_ViewBinding(T target, View source) {
		this.target = target;

		// Each lookup throws IllegalStateException if the id is missing under source or holds a
		// different view class.
		target.tarjetaText = Utils.findRequiredViewAsType(source, R.id.tarjetaText, "field 'tarjetaText'", TextView.class);
		target.consultar = Utils.findRequiredViewAsType(source, R.id.consultarCita, "field 'consultar'", BootstrapButton.class);
		target.pedir = Utils.findRequiredViewAsType(source, R.id.pedirCita, "field 'pedir'", BootstrapButton.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// Throws on any call after the first unbind.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.tarjetaText = null;
		target.consultar = null;
		target.pedir = null;

		this.target = null;
	}
}
