/*
 * Binds MainFragment's three view fields from a source view and clears them again. The constructor
 * looks each field up by id with Butter Knife's required-view helper and keeps the target; unbind
 * nulls the fields and then the stored target.
 */
package renvedor.sergas;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainFragment_ViewBinding<T extends MainFragment> implements Unbinder {
  protected T target;

  @UiThread
  public MainFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.citas = Utils.findRequiredViewAsType(source, R.id.citas, "field 'citas'", ImageView.class);
    target.tarjetas = Utils.findRequiredViewAsType(source, R.id.tarjetas, "field 'tarjetas'", ImageView.class);
    target.tarjetasTv = Utils.findRequiredViewAsType(source, R.id.txtTarjetas, "field 'tarjetasTv'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call fails here instead of nulling the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.citas = null;
    target.tarjetas = null;
    target.tarjetasTv = null;

    this.target = null;
  }
}
