/*
 * Builds Android alert dialogs through a fluent Builder. The Builder only records settings, and
 * each of its build or show calls makes a new CustomDialog whose constructor copies those settings
 * into an AlertDialog.Builder. Title and message are applied only when non-empty, a custom view
 * gets default padding when it has none on either side, and the confirm and cancel buttons both
 * route to one ClickListener.
 */
package uk.me.lewisdeane.ldialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import io.utk.android.R;

public class CustomDialog {

    /**
     * Filled once in the constructor and shared by build and show, so each call yields a new
     * dialog with the same settings.
     */
    private AlertDialog.Builder builder;

    private ClickListener mCallbacks;

    public interface ClickListener {

        void onCancelClick(DialogInterface builder);

        void onConfirmClick(DialogInterface builder);

    }

    private CustomDialog(Builder builder) {
        this.mCallbacks = builder.mClickListener;
        this.builder = new AlertDialog.Builder(builder.mContext);

        this.builder.setCancelable(builder.mCancelable);

        if (!TextUtils.isEmpty(builder.mTitle)) {
            this.builder.setTitle(builder.mTitle);
        }

        if (!TextUtils.isEmpty(builder.mContent)) {
            this.builder.setMessage(builder.mContent);
        }

        // Only left and right padding are checked: a view with 0 on the left and right but 8 on
        // top still gets dialog_padding on all four sides, replacing its top and bottom values.
        if (builder.mCustomView != null) {
            if (builder.mCustomView.getPaddingLeft() == 0
                    && builder.mCustomView.getPaddingRight() == 0) {
                int padding = builder.mCustomView.getResources().getDimensionPixelSize(R.dimen.dialog_padding);
                builder.mCustomView.setPadding(padding, padding, padding, padding);
            }
            this.builder.setView(builder.mCustomView);
        }

        // A button is added only when it has text and a listener is set, so without
        // setClickListener the dialog shows neither button, whatever texts were given.
        if (!TextUtils.isEmpty(builder.mPositiveText) && mCallbacks != null) {
            this.builder.setPositiveButton(builder.mPositiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCallbacks.onConfirmClick(dialog);
                }
            });
        }

        if (!TextUtils.isEmpty(builder.mNegativeText) && mCallbacks != null) {
            this.builder.setNegativeButton(builder.mNegativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCallbacks.onCancelClick(dialog);
                }
            });
        }
    }

    public AlertDialog build() {
        return builder.create();
    }

    public void show() {
        builder.show();
    }

    /**
     * Nothing is applied until build or show, so setters may be called in any order, and a later
     * call to the same setter replaces the earlier value.
     */
    public static class Builder {
        private ClickListener mClickListener;

        private final Context mContext;

        /**
         * Defaults to true, so the dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean mCancelable = true;

        private CharSequence mTitle, mContent, mPositiveText, mNegativeText;

        private View mCustomView;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.mContent = content;
            return this;
        }

        /**
         * Resource overloads resolve the string through the context at call time, so the builder
         * keeps only the resulting text.
         */
        public Builder setContent(int contentRes) {
            this.mContent = mContext.getString(contentRes);
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            this.mTitle = mContext.getString(titleRes);
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.mPositiveText = positiveText;
            return this;
        }

        public Builder setPositiveText(int positiveTextRes) {
            this.mPositiveText = mContext.getString(positiveTextRes);
            return this;
        }

        public Builder setPositiveColor(int positiveColor) {
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.mNegativeText = negativeText;
            return this;
        }

        public Builder setNegativeText(int negativeTextRes) {
            this.mNegativeText = mContext.getString(negativeTextRes);
            return this;
        }

        public Builder setCustomView(View view) {
            this.mCustomView = view;
            return this;
        }

        public Builder setClickListener(ClickListener clickListener) {
            this.mClickListener = clickListener;
            return this;
        }

        public AlertDialog build() {
            return new CustomDialog(this).build();
        }

        public void show() {
            new CustomDialog(this).show();
        }
    }
}
