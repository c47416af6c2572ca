/*
 * Full-window popup built from the pop_folder layout: a ListView on the caller's adapter plus a
 * mask view whose tap dismisses it. Being focusable, outside-touchable and given a transparent
 * background lets the back key and outside taps close it while the mask shows through. The caller
 * sets the item listener and the bottom margin and shows it, then setSelection scrolls to the
 * current folder. An item tap does not dismiss the popup by itself; that is left to the listener.
 */
package com.talletor.ipole.widget.picker.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talletor.ipole.R;

/**
 * Full-screen folder list over a dimmed background; a tap outside the list closes it.
 */
public class FolderPopUpWindow extends PopupWindow {

    public interface OnFolderItemClickListener {
        void onItemClick(AdapterView<?> adapterView, View view, int position, long l);
    }

    private final ListView listView;

    public FolderPopUpWindow(Context context, BaseAdapter adapter) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.pop_folder, null);
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        view.findViewById(R.id.masker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnItemClickListener(final OnFolderItemClickListener listener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the ListView's click unchanged, so parent.getAdapter() is the adapter
                // passed to the constructor.
                listener.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * Space in pixels kept free below the list (e.g. for a bottom bar).
     */
    public void setMargin(int marginPx) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        params.bottomMargin = marginPx;
        // Set back with setLayoutParams so the changed margin takes effect on the next layout.
        listView.setLayoutParams(params);
    }

    public void setSelection(int position) {
        // Only scrolls the list to the position.
        listView.setSelection(position);
    }
}
