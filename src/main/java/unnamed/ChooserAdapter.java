/*
 * Adapts an ActivityChooserView's list for display. getItemId reuses the position as the id, and
 * three view types are declared even though every position reports type 0. getView recycles
 * convertView only when its id is R.id.list_item. Otherwise it inflates the chooser list-item
 * layout against the parent without attaching it, so the ListView can add the row itself.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.ActivityChooserView;

import com.draravik.signage.R;

public final class ChooserAdapter extends BaseAdapter {
    /**
     * The chooser view whose context supplies the inflater and package manager used when building
     * rows.
     */
    public final ActivityChooserView chooserView;

    public ChooserAdapter(ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }

    @Override
    public final int getCount() {
        throw null;
    }

    @Override
    public final Object getItem(int position) {
        throw null;
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ActivityChooserView chooserView = this.chooserView;
        // A recycled view with another id came from a different layout, so it is replaced rather
        // than reused.
        if (convertView == null || convertView.getId() != R.id.list_item) {
            convertView = LayoutInflater.from(chooserView.getContext()).inflate(R.layout.abc_activity_chooser_view_list_item, parent, false);
        }
        chooserView.getContext().getPackageManager();
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        throw null;
    }
}
