/*
 * Shows saved cards in a recycler list, and each row has remove and edit actions. Removing asks
 * for confirmation in a dialog, then deletes the card through TarjetaDAO by id and drops it from
 * the displayed list at the same index. Editing serializes the card to JSON with Gson and opens
 * NeedToCreateAccFragment in the container with a fromEdit flag, adding the change to the back
 * stack.
 */
package renvedor.sergas.adapters;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import renvedor.sergas.NeedToCreateAccFragment;
import renvedor.sergas.R;
import renvedor.sergas.dao.TarjetaDAO;
import renvedor.sergas.model.Tarjeta;
import renvedor.sergas.model.TipoTarjeta;

import java.util.List;

public class ListTarjetsAdapter
extends RecyclerView.Adapter<ListTarjetsAdapter.ViewHolder> {

private FragmentActivity ctx;

private List<Tarjeta> mDataset;

/**
 * Created in the constructor from the activity, and used only by the remove action.
 */
private TarjetaDAO dao;

/**
 * Provide a reference to the views for each data item
 * Complex data items may need more than one view per item, and
 * you provide access to all the views for a data item in a view holder
 */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;

        public TextView fechaIniciales;

        public TextView cpCodigo;

        public TextView removeButton;

        public TextView editButton;

        public ViewHolder(View v) {
            super(v);

            name = (TextView) v.findViewById(R.id.name_text);

            fechaIniciales = (TextView) v.findViewById(R.id.fechIni);

            cpCodigo = (TextView) v.findViewById(R.id.cpCod);

            removeButton = (TextView) v.findViewById(R.id.removeButton);

            editButton = (TextView) v.findViewById(R.id.editButton);
        }
    }

    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     */
    public ListTarjetsAdapter(List<Tarjeta> data, FragmentActivity ctx) {
        this.ctx = ctx;

        // Kept by reference, so removals here also change the caller's list.
        this.mDataset = data;

        dao = new TarjetaDAO(this.ctx);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tarjeta, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.name.setText(mDataset.get(position).getNombre().toUpperCase());

        // Birth date, both initials fields, sex and control value are joined with two spaces, and
        // a null field prints as the text null.
        holder.fechaIniciales.setText(mDataset.get(position).getFechaNacimiento()
                + "  " + mDataset.get(position).getIniciales1() + "  "
                + mDataset.get(position).getIniciales2() + "  "
                + mDataset.get(position).getSexo() + "  "
                + mDataset.get(position).getControl());

        // A null type is treated like TARJETA_ANTIGUA, and those show the place digits and the
        // number separated by a slash. Any other type shows only the number.
        if (mDataset.get(position).getTipo() == null ||
                mDataset.get(position).getTipo()
                        .equals(TipoTarjeta.TARJETA_ANTIGUA)) {

            holder.cpCodigo.setText(mDataset.get(position).getDigitosLugar() + " / "
                    + mDataset.get(position).getNumero());
        } else {
            holder.cpCodigo.setText(mDataset.get(position).getNumero());

        }

        holder.removeButton.setTag(holder);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The index is read when the button is tapped and captured for the dialog
                // callback, so it is the position at tap time.
                final int indice = ((ViewHolder) v.getTag()).getPosition();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

                String l = sharedPref.getString("language", "es");

                String gl = ctx.getResources().getString(R.string.borrarDesc_gl);

                // The _gl string is the default, and only the stored value es switches to the
                // Spanish text. es is also what is used when nothing is stored.
                if ("es".equals(l)) {
                    gl = ctx.getResources().getString(R.string.borrarDesc);
                }

                new MaterialDialog.Builder(ctx).title(R.string.borrarTitle)
                        .content(gl)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // The card is deleted from storage by its id before it leaves the
                                // list, using the index read at tap time.
                                dao.eliminarTarjeta(mDataset.get(indice).getId());

                                mDataset.remove(indice);
                                // Notifying only the removed index lets the rows below shift up
                                // without a full rebind.
                                notifyItemRemoved(indice);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                v.setClickable(true);
                            }

                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                v.setClickable(true);
                            }
                        })
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // The button stays unclickable while the dialog shows, and the
                                // negative, neutral, dismiss and cancel paths each make it
                                // clickable again.
                                v.setClickable(false);
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(
                                    DialogInterface dialogInterface) {
                                v.setClickable(true);
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                v.setClickable(true);
                            }
                        }).positiveText("OK").negativeText("CANCELAR").show();
            }
        });

        holder.editButton.setTag(holder);
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tagged holder when the button is tapped.
                final int indice = ((ViewHolder) v.getTag()).getPosition();

                FragmentTransaction ft = ctx.getSupportFragmentManager()
                        .beginTransaction();

                Fragment frag = new NeedToCreateAccFragment();

                Bundle bundle = new Bundle();
                bundle.putBoolean("fromEdit", true);

                Tarjeta tarjeta = mDataset.get(indice);

                Gson parser = new Gson();

                // The card travels as a Gson JSON string, so the receiving fragment has to parse
                // it back into a Tarjeta with matching fields.
                bundle.putString("tarjeta", parser.toJson(tarjeta));

                frag.setArguments(bundle);

                // replace swaps out whatever fragment fills the container, and addToBackStack lets
                // Back return to the list.
                ft.replace(R.id.container, frag).addToBackStack("tag");
                ft.commit();
            }
        });


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
