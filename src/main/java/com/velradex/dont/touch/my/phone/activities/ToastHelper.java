package com.velradex.dont.touch.my.phone.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velradex.dont.touch.my.phone.R;

/**
 * Short toast with the app's own look: a background drawable, an optional icon and the message.
 */
public class ToastHelper {

    /**
     * iconRes -1 shows no icon. The last argument is unused (always false at the callers).
     */
    public static void show(Context ctx, int bgDrawableRes, String msg, int iconRes, boolean unused) {
        try {
            View layout = LayoutInflater.from(ctx).inflate(R.layout.custom_toast, null);
            LinearLayout root = layout.findViewById(R.id.toast_root);
            root.setBackgroundResource(bgDrawableRes);
            ImageView icon = layout.findViewById(R.id.toast_icon);
            if (iconRes != -1) {
                icon.setImageResource(iconRes);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            TextView text = layout.findViewById(R.id.toast_text);
            text.setText(msg);
            Toast toast = new Toast(ctx.getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
