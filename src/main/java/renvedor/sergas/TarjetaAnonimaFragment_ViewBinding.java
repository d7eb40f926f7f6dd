/*
 * Connects the fragment's annotated fields to views in an inflated layout and later disconnects
 * them. The constructor looks up each id in the source view, checks the view has the declared type
 * and stores it in the target fragment. unbind nulls those same fields and drops the target, so
 * the views can be released and a second unbind fails.
 */
package renvedor.sergas;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beardedhen.androidbootstrap.BootstrapButton;

/**
 * The type bound lets the same binder serve the fragment or a subclass of it.
 */
public class TarjetaAnonimaFragment_ViewBinding<T extends TarjetaAnonimaFragment> implements Unbinder {
  /**
   * The fragment being bound; it is null after unbind, which is how a repeated unbind is detected.
   */
  protected T target;

  @UiThread
  public TarjetaAnonimaFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required: a missing view, or one of another type, throws with the quoted
    // field description in its message.
    target.data_new_tarjeta_tv = Utils.findRequiredViewAsType(source, R.id.data_new_tarjeta_tv, "field 'data_new_tarjeta_tv'", TextView.class);
    target.fechaNacimientoEditText = Utils.findRequiredViewAsType(source, R.id.fechaNacEditText, "field 'fechaNacimientoEditText'", EditText.class);
    target.app1EditText = Utils.findRequiredViewAsType(source, R.id.app1EditText, "field 'app1EditText'", EditText.class);
    target.app2EditText = Utils.findRequiredViewAsType(source, R.id.app2EditText, "field 'app2EditText'", EditText.class);
    target.sexoEditText = Utils.findRequiredViewAsType(source, R.id.sexoEditText, "field 'sexoEditText'", EditText.class);
    target.controlEditText = Utils.findRequiredViewAsType(source, R.id.digitoControlET, "field 'controlEditText'", EditText.class);
    target.lugarEditText = Utils.findRequiredViewAsType(source, R.id.cpEditText, "field 'lugarEditText'", EditText.class);
    target.numeroEditText = Utils.findRequiredViewAsType(source, R.id.numeroEditText, "field 'numeroEditText'", EditText.class);
    target.nombreEditText = Utils.findRequiredViewAsType(source, R.id.nombreUsuEditText, "field 'nombreEditText'", EditText.class);
    target.addButton = Utils.findRequiredViewAsType(source, R.id.addButton, "field 'addButton'", BootstrapButton.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.todosCampos, "field 'layout'", RelativeLayout.class);
    target.loading = Utils.findRequiredViewAsType(source, R.id.loading_img, "field 'loading'", ImageView.class);
    target.editNumero = Utils.findRequiredViewAsType(source, R.id.editNumero, "field 'editNumero'", EditText.class);
    target.saveCheck = Utils.findRequiredViewAsType(source, R.id.saveCheck, "field 'saveCheck'", CheckBox.class);
    target.tarjetaImg = Utils.findRequiredViewAsType(source, R.id.tarjetaImg, "field 'tarjetaImg'", ImageView.class);
    target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
    target.forward = Utils.findRequiredViewAsType(source, R.id.forward, "field 'forward'", ImageView.class);
    target.oldData = Utils.findRequiredViewAsType(source, R.id.oldData, "field 'oldData'", RelativeLayout.class);
    target.newData = Utils.findRequiredViewAsType(source, R.id.newData, "field 'newData'", RelativeLayout.class);
    target.relativeTarjeta = Utils.findRequiredViewAsType(source, R.id.relativeTarjeta, "field 'relativeTarjeta'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clears all twenty fields the constructor set.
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
    target.layout = null;
    target.loading = null;
    target.editNumero = null;
    target.saveCheck = null;
    target.tarjetaImg = null;
    target.back = null;
    target.forward = null;
    target.oldData = null;
    target.newData = null;
    target.relativeTarjeta = null;

    // Dropping the target both releases the fragment and marks the bindings as cleared.
    this.target = null;
  }
}
