/*
 * Binds a list of appointments to recycler rows, and each row offers share, add-to-calendar and
 * cancel actions. Sharing sends the row's displayed text through a chooser, and the calendar
 * action prefills an event screen from the appointment. Cancelling asks for confirmation in a
 * dialog. anularCita then hands a chain of HTTP requests to a PasoTask, replaying the remote
 * site's JavaServer Faces partial requests and merging each response's cookies into the map from
 * Helper.getCookie(). Only when the final request returns 200 does unLoad remove the row, by its
 * code and on the UI thread, from the same list the adapter displays.
 */
package renvedor.sergas.adapters;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import renvedor.sergas.R;
import renvedor.sergas.model.Cita;
import renvedor.sergas.utils.Helper;
import renvedor.sergas.utils.MyThread;
import renvedor.sergas.utils.PasoTask;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection.Method;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Rows are built from the item_cita layout, and each bind sets the row's text and all of its click
 * handlers again.
 */
public class ListCitasAdapter
        extends RecyclerView.Adapter<ListCitasAdapter.ViewHolder> {

    /**
     * Activity used for resources, preferences, starting intents, building dialogs and posting
     * unLoad's work to the UI thread.
     */
    private FragmentActivity ctx;

    private Map<String, String> cookies;

    /**
     * The displayed appointments; getItemCount reads its size directly, and unLoad removes from it
     * by code.
     */
    private List<Cita> mDataset;

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView descripcion;

        public TextView header;

        public TextView removeButton;

        public TextView editButton;

        /**
         * Reached from the share listener through the holder stored as the button's tag.
         */
        private ImageView share;

        public ViewHolder(View v) {
            super(v);

            descripcion = (TextView) v.findViewById(R.id.description);

            header = (TextView) v.findViewById(R.id.head);

            removeButton = (TextView) v.findViewById(R.id.removeButton);

            editButton = (TextView) v.findViewById(R.id.editButton);
            share = (ImageView)v.findViewById(R.id.share);
        }
    }

    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     */
    public ListCitasAdapter(List<Cita> data, FragmentActivity ctx, Map<String, String> cookies) {
        this.ctx = ctx;

        // Stored by reference, so removals made by unLoad also show in the list the caller passed
        // in.
        this.mDataset = data;

        this.cookies = cookies;

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cita, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.header.setText(mDataset.get(position).getFecha().toUpperCase());

        // toStringReduce gives the shorter text shown in the row, while the calendar action uses
        // the full toString.
        holder.descripcion.setText(mDataset.get(position).toStringReduce());

        // With the holder as the tag, the listener reads the holder's views at click time.
        holder.share.setTag(holder);
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListCitasAdapter.ViewHolder h = (ListCitasAdapter.ViewHolder)v.getTag();

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.subject));
                // The shared text is what the row shows: the description first, then the
                // upper-cased date header.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, h.descripcion.getText() + "\n" + h.header.getText());
                ctx.startActivity(Intent.createChooser(sharingIntent, ctx.getResources().getString(R.string.share_text)));
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // This MIME type for a single calendar event directs the intent to a calendar
                // app's event screen.
                intent.setType("vnd.android.cursor.item/event");

                // The appointment details are prefilled into the calendar app's insert screen. The
                // user still confirms the event there. The row's position is read now, since rows
                // removed above it move it without binding it again.
                Cita cita = mDataset.get(holder.getAdapterPosition());

                intent.putExtra(CalendarContract.Events.TITLE, ctx.getResources().getString(R.string.subject));
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, cita.getCentro());
                intent.putExtra(CalendarContract.Events.DESCRIPTION, cita.toString());

                Date fecha;

                // When the appointment has no parsed date, the event falls back to the current
                // moment.
                if (cita.getFechaD() != null) {
                    fecha = cita.getFechaD();
                } else {
                    fecha = new Date();
                }

                // Begin and end are both set to the same instant, and the event is marked all day.
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);

                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        fecha.getTime());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                        fecha.getTime());

                ctx.startActivity(intent);
            }
        });

        holder.removeButton.setTag(holder);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position comes from the tagged holder when the button is tapped, not from
                // the position captured at bind time.
                final int indice = ((ViewHolder) v.getTag()).getPosition();

                // Only the code is kept for the dialog callback, and unLoad finds the row again by
                // that code once the request succeeds.
                final String codigo = mDataset.get(indice).getCodigo();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

                // The text defaults to the _gl string. Only the stored value es switches it to the
                // Spanish string, and es is also what getString returns when nothing is stored.
                String l = sharedPref.getString("language", "es");

                String gl = ctx.getResources().getString(
                        R.string.borrarDesc_gl);

                if ("es".equals(l)) {
                    gl = ctx.getResources().getString(R.string.borrarDesc);
                }

                // The button is made unclickable while the dialog shows, and clickable again on
                // negative, dismiss or cancel. This stops a second tap on the same button from
                // opening another dialog while this one is up.
                new MaterialDialog.Builder(ctx).title(R.string.borrarTitle)
                        .content(gl)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Confirming only starts the request chain, and the row stays
                                // until unLoad runs.
                                anularCita(codigo);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                v.setClickable(true);
                            }
                        })
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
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

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Cancels the appointment with the given code through four requests. It gets the pending list,
     * posts a partial request from the element whose id equals the code, gets the edit page, then
     * posts its confirm button with the render target taken from its onclick. If the list page is
     * not 200 or has no element with that id, nothing further happens and no message is shown.
     */
    public void anularCita(final String codigo) {

        // The request chain is handed to PasoTask and started by task.execute() below.
        PasoTask task = new PasoTask(new MyThread() {

            @Override
            public void run() {

                try {
                    // Helper.getWindowQueryP() supplies the suffix that is appended to the list,
                    // referrer and edit URLs alike.
                    String url = "https://cita.sergas.es/citainternet/mobile/citas/gestion/listadoCitasPendientes.jsf" + Helper.getWindowQueryP();
                    String referrer = "https://cita.sergas.es/citainternet/mobile/citas/gestion/edicionCita.jsf"+ Helper.getWindowQueryP();

                    Response page = Jsoup.connect(url)
                            .method(Method.GET)
                            .referrer(referrer).cookies(Helper.getCookie()).execute();

                    // Cookies from each response are merged into the shared map so the next
                    // request carries the updated session.
                    Helper.getCookie().putAll(page.cookies());

                    Document doc = page.parse();

                    // One map is reused for both POSTs and cleared before each fill.
                    Map<String, String> parameters = new HashMap<String, String>(1);

                    // The code is matched as an element id on the list page, and without a match
                    // the whole chain stops here.
                    if (HttpURLConnection.HTTP_OK == page.statusCode() && !doc.select("[id=" + codigo+ "]").isEmpty()) {
                        Element aviso = doc.select("[id=" + codigo+ "]").first();

                        parameters.clear();

                        parameters.put("javax.faces.partial.ajax", "true");

                        // Putting the element's id as javax.faces.source and as its own parameter
                        // marks the POST as activating that component.
                        parameters.put("javax.faces.source", aviso.id());

                        parameters.put("javax.faces.partial.execute", "@all");

                        parameters.put(aviso.id(), aviso.id());

                        //se agregan campos hidden


                        for (Element e : doc.select("input[type=hidden]")) {
                            // Every hidden input is echoed back. A later hidden input with the
                            // same name overwrites an earlier one in the map.
                            parameters.put(e.attr("name"), e.val());

                        }

                        // followRedirects(false) keeps the partial response itself. Only its
                        // cookies are used before page is reassigned.
                        page = Jsoup
                                .connect(url)
                                .data(parameters)
                                .method(Method.POST)
                                .cookies(Helper.getCookie())
                                .header("Faces-Request", "partial/ajax")
                                .followRedirects(false)
                                .referrer(url)
                                .execute();
                        Helper.getCookie().putAll(page.cookies());

                        String editUrl = "https://cita.sergas.es/citainternet/mobile/citas/gestion/edicionCita.jsf"
                                + Helper.getWindowQueryP();

                        // The edit page loads with the same session, and its parsed document
                        // replaces the list page.
                        page = Jsoup.connect(editUrl).referrer(url)
                                .cookies(Helper.getCookie())
                                .method(Method.GET).execute();

                        Helper.getCookie().putAll(page.cookies());

                        doc = page.parse();

                        parameters.clear();

                        parameters.put("javax.faces.partial.ajax", "true");

                        // The confirm button is the submit button with class ui-button-right
                        // inside div.ui-content. If none exists, aviso is null, aviso.id() throws,
                        // and control goes to the catch block.
                        aviso = doc.select(
                                "div.ui-content button.ui-button-right[type=submit]")
                                .first();

                        parameters.put("javax.faces.source", aviso.id());
                        parameters.put(aviso.id(), aviso.id());

                        for (Element e : doc.select("input[type=hidden]")) {
                            parameters.put(e.attr("name"), e.val());
                        }

                        String onClick = aviso.attr("onclick");

                        // Helper.extractJsonOnclick pulls the argument text out of the onclick
                        // handler, and it is split on commas. The -1 limit keeps trailing empty
                        // tokens.
                        onClick = Helper.extractJsonOnclick(onClick);

                        String[] tokens = onClick.split(",", -1);
                        String render = null;

                        // The loop stops at the first token containing "u:". Three leading
                        // characters and one trailing character are cut off, so a token like
                        // u:"ab" gives ab. If no token matches, render stays null.
                        for (int i = 0; i < tokens.length && render == null; i++) {
                            String t = tokens[i];

                            if (t.contains("u:")) {

                                render = t.substring(3, t.length() - 1);

                            }
                        }

                        // The extracted target names what the server re-renders in the partial
                        // response, and it is still null if no token matched.
                        parameters.put("javax.faces.partial.render", render);

                        parameters.put("javax.faces.partial.execute", "@all");

                        Response resp = Jsoup
                                .connect(editUrl)
                                .data(parameters)
                                .method(Method.POST)
                                .cookies(Helper.getCookie())
                                .header("Faces-Request", "partial/ajax")
                                .followRedirects(false)
                                .referrer(editUrl)
                                .execute();

                        // Only a 200 on the final POST removes the row, and any other status shows
                        // the error toast and keeps it.
                        if (HttpURLConnection.HTTP_OK == resp.statusCode()) {

                            unLoad(codigo);

                        } else {
                            Toast.makeText(ctx, "Error anulando la cita",
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, "Error anulando la cita", Toast.LENGTH_LONG).show();
                }
            }
        });

        // A failure while starting the task shows a short toast, while a failure inside the chain
        // shows a long one.
        try {
            task.execute();
        } catch (Exception e) {
            Toast.makeText(ctx, "Error anulando la cita", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the row with the given code and notifies the adapter. It runs through runOnUiThread
     * so the list change and the notification happen on the UI thread whichever thread calls it.
     */
    public void unLoad(final String codigo) {

        ctx.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The row is found by its code here, since another cancellation may have removed
                // a row above it during the network round trip.
                for (int indice = 0; indice < mDataset.size(); indice++) {
                    // getCodigo() is called on each row in turn, so every row needs a non-null
                    // code.
                    if (mDataset.get(indice).getCodigo().equals(codigo)) {
                        mDataset.remove(indice);
                        // Notifying just this index removes one row without rebinding the list.
                        // The return stops after the first match, so any other row with the same
                        // code stays, and if no row matches nothing changes.
                        notifyItemRemoved(indice);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Shows a one-time tutorial overlay on the given view on API 11 and later. The SHOWCASE_SHARE
     * preference is true when unset and is set to false right after the first showing, so later
     * calls do nothing.
     */
    private void showViewCase(View v) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

            boolean viewcase = sharedPref.getBoolean("SHOWCASE_SHARE", true);

            if (viewcase) {

                ViewTarget vTarget = new ViewTarget(v);
                ShowcaseView.Builder s = new ShowcaseView.Builder(ctx)
                        .setTarget(vTarget)
                        .setContentTitle(ctx.getResources().getString(R.string.share_showcase_title))
                        .setContentText(ctx.getResources().getString(R.string.share_showcase_desc))
                        .hideOnTouchOutside()
                        .setStyle(R.style.CustomShowcaseTheme2);

                s.build();

                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putBoolean("SHOWCASE_SHARE", false);
                // commit() writes the flag synchronously before returning.
                editor.commit();
            }

        }
    }
}
