/*
 * Imitates the MaterialSpinner widget as a plain Spinner whose adapter is wrapped, so a hint row
 * sits at position 0 ahead of the given items.
 */
package fr.ganfra.materialspinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Stand-in for the MaterialSpinner widget, which no registry here serves: a Spinner whose
 * position 0 is always a hint row (the text given to setHint, else android:prompt), so position
 * n shows item n - 1 of the adapter it is given. The floating label is kept, not drawn.
 */
public class MaterialSpinner extends Spinner {

    private CharSequence hint;
    private CharSequence floatingLabelText;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
    }

    /**
     * The floating label text is only stored and never drawn in this stub, unlike the library
     * widget, which shows it above the spinner.
     */
    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(new HintAdapter(adapter));
    }

    private CharSequence hintText() {
        return hint != null ? hint : getPrompt();
    }

    private class HintAdapter extends BaseAdapter {

        private final SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? hintText() : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : adapter.getItemId(position - 1);
        }

        // A Spinner takes one view type, so the hint row's view is never handed to the adapter.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent, android.R.layout.simple_spinner_item)
                    : adapter.getView(position - 1, convertView == null || convertView.getTag() == this ? null : convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? hintView(parent, android.R.layout.simple_spinner_dropdown_item)
                    : adapter.getDropDownView(position - 1, convertView == null || convertView.getTag() == this ? null : convertView, parent);
        }

        private View hintView(ViewGroup parent, int layout) {
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
            view.setText(hintText());
            view.setTextColor(0xFF9E9E9E);
            view.setTag(this);
            return view;
        }
    }
}
