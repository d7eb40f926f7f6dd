/*
 * Wires twenty views of the account-creation fragment's layout into that fragment's fields when
 * constructed, and clears them again in unbind. The constructor looks each view up by id under the
 * given root and casts it to the field's type. unbind nulls every one of those fields and then
 * drops the fragment reference, so each binding can be unbound only once.
 */
package renvedor.sergas;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beardedhen.androidbootstrap.BootstrapButton;

public class NeedToCreateAccFragment_ViewBinding<T extends NeedToCreateAccFragment> implements Unbinder {
	/**
	 * Kept only so unbind can reach the same fragment that the constructor filled in; it is null
	 * after unbind.
	 */
	protected T target;

	@UiThread
	public NeedToCreateAccFragment_ViewBinding(T target, View source) {
		this.target = target;

		// Utils.findRequiredViewAsType throws IllegalStateException if the id is not found under
		// source or the view is not of the given class, so a layout missing any of these views
		// fails here rather than later with a null field.
		target.data_new_tarjeta_tv = Utils.findRequiredViewAsType(source, R.id.data_new_tarjeta_tv, "field 'data_new_tarjeta_tv'", TextView.class);
		// Several field names differ from their ids: fechaNacimientoEditText reads
		// fechaNacEditText, controlEditText reads digitoControlET, lugarEditText reads cpEditText
		// and nombreEditText reads nombreUsuEditText, so renaming an id in the layout means
		// changing it here too.
		target.fechaNacimientoEditText = Utils.findRequiredViewAsType(source, R.id.fechaNacEditText, "field 'fechaNacimientoEditText'", EditText.class);
		target.app1EditText = Utils.findRequiredViewAsType(source, R.id.app1EditText, "field 'app1EditText'", EditText.class);
		target.app2EditText = Utils.findRequiredViewAsType(source, R.id.app2EditText, "field 'app2EditText'", EditText.class);
		target.sexoEditText = Utils.findRequiredViewAsType(source, R.id.sexoEditText, "field 'sexoEditText'", EditText.class);
		target.controlEditText = Utils.findRequiredViewAsType(source, R.id.digitoControlET, "field 'controlEditText'", EditText.class);
		target.lugarEditText = Utils.findRequiredViewAsType(source, R.id.cpEditText, "field 'lugarEditText'", EditText.class);
		target.numeroEditText = Utils.findRequiredViewAsType(source, R.id.numeroEditText, "field 'numeroEditText'", EditText.class);
		target.nombreEditText = Utils.findRequiredViewAsType(source, R.id.nombreUsuEditText, "field 'nombreEditText'", EditText.class);
		target.addButton = Utils.findRequiredViewAsType(source, R.id.addButton, "field 'addButton'", BootstrapButton.class);
		target.todo = Utils.findRequiredViewAsType(source, R.id.todo, "field 'todo'", RelativeLayout.class);
		target.layout = Utils.findRequiredViewAsType(source, R.id.todosCampos, "field 'layout'", RelativeLayout.class);
		target.loading = Utils.findRequiredViewAsType(source, R.id.loading_img, "field 'loading'", ImageView.class);
		target.editNumero = Utils.findRequiredViewAsType(source, R.id.editNumero, "field 'editNumero'", EditText.class);
		target.relativeTarjeta = Utils.findRequiredViewAsType(source, R.id.relativeTarjeta, "field 'relativeTarjeta'", RelativeLayout.class);
		target.tarjetaImg = Utils.findRequiredViewAsType(source, R.id.tarjetaImg, "field 'tarjetaImg'", ImageView.class);
		target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
		target.forward = Utils.findRequiredViewAsType(source, R.id.forward, "field 'forward'", ImageView.class);
		target.oldData = Utils.findRequiredViewAsType(source, R.id.oldData, "field 'oldData'", RelativeLayout.class);
		target.newData = Utils.findRequiredViewAsType(source, R.id.newData, "field 'newData'", RelativeLayout.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A second unbind call finds target already null and throws instead of silently doing
		// nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.data_new_tarjeta_tv = null;
		target.fechaNacimientoEditText = null;
		target.app1EditText = null;
		target.app2EditText = null;
		target.sexoEditText = null;
		target.controlEditText = null;
		target.lugarEditText = null;
		target.numeroEditText = null;
		target.nombreEditText = null;
		target.addButton = null;
		target.todo = null;
		target.layout = null;
		target.loading = null;
		target.editNumero = null;
		target.relativeTarjeta = null;
		target.tarjetaImg = null;
		target.back = null;
		target.forward = null;
		target.oldData = null;
		target.newData = null;

		// Clearing the reference last is what makes the guard above trip on a repeated call.
		this.target = null;
	}
}
