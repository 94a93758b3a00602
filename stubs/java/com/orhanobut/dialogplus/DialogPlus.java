// Stand-in for the DialogPlus library's dialog API (a list dialog with a header): the app's own small working dialog, written from its callers.

package com.orhanobut.dialogplus;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A dialog showing an optional header above a list of the adapter's rows. Clicking a row calls the
 * OnItemClickListener; the dialog stays open until dismissed.
 */
public class DialogPlus {
    public enum Gravity {
        BOTTOM, CENTER
    }

    private final Dialog mDialog;

    private DialogPlus(Builder builder) {
        Context context = builder.mContext;
        final OnItemClickListener listener = builder.mListener;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (builder.mHeaderLayout != 0) {
            content.addView(LayoutInflater.from(context).inflate(builder.mHeaderLayout, content, false));
        }
        ListView list = new ListView(context);
        list.setAdapter(builder.mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(DialogPlus.this, parent.getItemAtPosition(position), view, position);
                }
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDialog.setContentView(content);

        Window window = mDialog.getWindow();
        if (window != null) {
            if (builder.mGravity == Gravity.BOTTOM) {
                window.setGravity(android.view.Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                window.setGravity(android.view.Gravity.CENTER);
            }
        }
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder {
        private final Context mContext;
        private int mHeaderLayout;
        private BaseAdapter mAdapter;
        private Gravity mGravity = Gravity.CENTER;
        private OnItemClickListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setHeader(int layout) {
            mHeaderLayout = layout;
            return this;
        }

        public Builder setAdapter(BaseAdapter adapter) {
            mAdapter = adapter;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
            return this;
        }

        public DialogPlus create() {
            return new DialogPlus(this);
        }
    }
}
