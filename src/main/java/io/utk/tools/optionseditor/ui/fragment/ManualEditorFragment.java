/*
 * Lists every option held by the owning OptionsEditorTabs and lets the user edit one in a dialog.
 * The first call to load builds the adapter and the click handling; later calls only hand the
 * parent's current list to the existing adapter. The dialog widget depends on the option's numeric
 * type: a text, integer or decimal field, or a switch for values treated as on/off. Any other type
 * opens nothing. Saving writes through OptionUtils and then asks the parent to reload, which
 * re-reads the file and calls load here again.
 */
package io.utk.tools.optionseditor.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.ui.adapter.OptionsAdapter;
import io.utk.tools.optionseditor.util.OptionUtils;
import io.utk.util.Helper;
import io.utk.util.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;

public class ManualEditorFragment extends Fragment
{
    /**
     * Set only by newInstance; it owns the shared options list. A fragment made any other way
     * leaves it null, and load then returns early.
     */
    private OptionsEditorTabs optionsEditor;

    private ListView listView;

    public static ManualEditorFragment newInstance(OptionsEditorTabs optionsEditor)
    {
        ManualEditorFragment fragment = new ManualEditorFragment();
        fragment.optionsEditor = optionsEditor;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.layout_basic_list, container, false);
        listView = ((ListView) layout.findViewById(android.R.id.list));
        listView.setBackgroundColor(getResources().getColor(R.color.layout_background));
        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        load();
    }

    public void load()
    {
        // getActivity and getResources are used below, so nothing runs unless the fragment is
        // attached and has options to show.
        if (isRemoving() || isDetached() || !isAdded())
            return;
        else if (optionsEditor == null || optionsEditor.options == null || optionsEditor.options.isEmpty())
            return;
        // The parent can reach load before onCreateView has assigned listView.
        if (listView == null)
            return;

        // First run: no adapter yet. An adapter that is not a BaseAdapter is also replaced.
        if (listView.getAdapter() == null || !(listView.getAdapter() instanceof BaseAdapter))
        {
            final OptionsAdapter adapter = new OptionsAdapter(getActivity(), optionsEditor.options);
            // The animation wrapper is always built, but it is installed only when
            // Constants.ENABLE_ANIMATIONS is set. Clicks read items from the inner adapter, whose
            // positions are the same.
            SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
            animationAdapter.setAbsListView(listView);
            listView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    final Option option = adapter.getItem(position);

                    View mainView;
                    // Type codes: 1 is free text, 3 is an integer, 4 is a decimal, and 2 is an
                    // on/off value shown as a switch.
                    switch (option.getType())
                    {
                        case 1:
                            mainView = getTextInputLayout(option.getKey(), option.getValue(), InputType.TYPE_CLASS_TEXT);
                            break;
                        case 3:
                            mainView = getTextInputLayout(option.getKey(), option.getValue(), InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 4:
                            mainView = getTextInputLayout(option.getKey(), option.getValue(),
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            break;
                        case 2:
                            SwitchCompat booleanSwitch = new SwitchCompat(getActivity());
                            booleanSwitch.setText(option.getKey());
                            // Any parsed value of 1 or more turns the switch on: "1" is on, "0" is
                            // off.
                            booleanSwitch.setChecked(NumberUtils.parseInt(option.getValue()) < 1 ? false : true);
                            mainView = booleanSwitch;
                            break;

                        // UNDEFINED
                        default:
                            // Unknown types open no dialog at all.
                            return;
                    }

                    // The save listener is an anonymous class and needs an effectively final
                    // reference; mainView is assigned in several branches.
                    final View finalMainView = mainView;
                    int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
                    // Only side padding, taken from dialog_padding; top and bottom are set to
                    // zero.
                    mainView.setPadding(padding, 0, padding, 0);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.generic_edit);
                    builder.setView(mainView);
                    builder.setPositiveButton(R.string.generic_save, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                if (finalMainView instanceof TextInputLayout)
                                {
                                    // Surrounding whitespace is trimmed off before the value is
                                    // stored.
                                    String newValue = ((TextInputLayout) finalMainView).getEditText().
                                            getText().toString().trim();
                                    OptionUtils.setOption(option, newValue);
                                }
                                else if (finalMainView instanceof SwitchCompat)
                                {
                                    boolean checked = ((SwitchCompat) finalMainView).isChecked();
                                    // Switch state is stored as "1" or "0", the same values the
                                    // switch was read from.
                                    OptionUtils.setOption(option, Integer.toString(checked ? 1 : 0));
                                }
                            }
                            catch (IOException e)
                            {
                                Helper.showErrorAlert(getActivity(), "Failed to save options", e, true);
                            }
                            // Runs even after a failed write, so the list is rebuilt from what the
                            // parent reads back.
                            optionsEditor.load();
                        }
                    });
                    // A null listener lets the button just dismiss the dialog.
                    builder.setNegativeButton(R.string.generic_cancel, null);
                    builder.show();
                }
            });
            return;
        }
        else
        {
            // Later runs: unwrap the animation adapter to reach the OptionsAdapter it decorates.
            // Any other adapter type leaves the list as it is.
            OptionsAdapter adapter;
            if (listView.getAdapter() instanceof SwingBottomInAnimationAdapter)
                adapter = (OptionsAdapter) ((SwingBottomInAnimationAdapter) listView.getAdapter()).getDecoratedBaseAdapter();
            else if (listView.getAdapter() instanceof OptionsAdapter)
                adapter = (OptionsAdapter) listView.getAdapter();
            else
                return;

            adapter.update(optionsEditor.options);
        }
    }

    /**
     * Builds a floating-hint field whose hint is the option key, prefilled with its current value
     * and typed by inputType.
     */
    private TextInputLayout getTextInputLayout(String hint, final String text, int inputType)
    {
        final TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        textInputLayout.addView(new TextInputEditText(getActivity()));
        textInputLayout.setHint(hint);

        textInputLayout.getEditText().setText(text);
        textInputLayout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        textInputLayout.getEditText().setInputType(inputType);
        // Deferred through the UI thread's queue so the field is attached before the cursor moves
        // to the end, focus is requested and the keyboard opens.
        textInputLayout.getEditText().post(new Runnable()
        {
            @Override
            public void run()
            {
                textInputLayout.getEditText().setSelection(text.length());
                textInputLayout.getEditText().setFocusableInTouchMode(true);
                textInputLayout.getEditText().requestFocus();
                Helper.showKeyboard(textInputLayout);
            }
        });

        return textInputLayout;
    }
}
