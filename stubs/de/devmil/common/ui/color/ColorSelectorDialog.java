// Stand-in for de.devmil.common.ui.color.ColorSelectorDialog (a colour picker shipped as source, not on
// Maven Central). A dialog with hue, saturation, value and alpha sliders, the old and the new colour side
// by side; OK hands the new colour to the listener.
package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorSelectorDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final float[] hsv = new float[3];
    private int alpha;
    private final View newColorView;

    public ColorSelectorDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        Color.colorToHSV(initialColor, hsv);
        alpha = Color.alpha(initialColor);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout preview = new LinearLayout(context);
        View oldColorView = new View(context);
        oldColorView.setBackgroundColor(initialColor);
        newColorView = new View(context);
        preview.addView(oldColorView, new LinearLayout.LayoutParams(0, 3 * pad, 1f));
        preview.addView(newColorView, new LinearLayout.LayoutParams(0, 3 * pad, 1f));
        root.addView(preview);

        addSlider(root, "H", 360, Math.round(hsv[0]), v -> hsv[0] = v);
        addSlider(root, "S", 100, Math.round(hsv[1] * 100), v -> hsv[1] = v / 100f);
        addSlider(root, "V", 100, Math.round(hsv[2] * 100), v -> hsv[2] = v / 100f);
        addSlider(root, "A", 255, alpha, v -> alpha = v);
        updatePreview();

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            listener.colorChanged(getColor());
            dismiss();
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);

        setContentView(root);
    }

    private interface SliderChange {
        void set(int value);
    }

    private void addSlider(LinearLayout root, String label, int max, int value, final SliderChange change) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(getContext());
        name.setText(label);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                change.set(progress);
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(name);
        row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(row);
    }

    private int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    private void updatePreview() {
        newColorView.setBackgroundColor(getColor());
    }
}
