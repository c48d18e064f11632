/*
 * Stand-in for the library com.commit451:modalbottomsheetdialogfragment, which no registry serves.
 * Only the members this app calls: a bottom sheet that lists the items of one or more menu
 * resources and hands the chosen one, with the sheet's tag, to the Listener of the parent fragment
 * or of the host activity.
 */
package com.commit451.modalbottomsheetdialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class ModalBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface Listener {
        void onModalOptionSelected(@Nullable String tag, @NonNull Option option);
    }

    private static final String ARG_MENU_RES = "menu_res";

    public static class Builder {
        private final ArrayList<Integer> menuRes = new ArrayList<>();

        public Builder add(@MenuRes int menuRes) {
            this.menuRes.add(menuRes);
            return this;
        }

        public ModalBottomSheetDialogFragment build() {
            Bundle args = new Bundle();
            args.putIntegerArrayList(ARG_MENU_RES, menuRes);
            ModalBottomSheetDialogFragment fragment = new ModalBottomSheetDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public void show(FragmentManager fragmentManager, String tag) {
            build().show(fragmentManager, tag);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(8), 0, dp(8));

        // The menu resources are inflated into a Menu; each visible item becomes one row.
        PopupMenu popupMenu = new PopupMenu(context, list);
        ArrayList<Integer> menuRes = requireArguments().getIntegerArrayList(ARG_MENU_RES);
        if (menuRes != null) {
            for (int res : menuRes) popupMenu.inflate(res);
        }
        Menu menu = popupMenu.getMenu();
        TypedValue selectable = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectable, true);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            final Option option = new Option(item.getItemId(), item.getTitle());
            // Each row shows only the item's title; this stub does not show menu item icons,
            // unlike the library, whose rows also show each item's icon.
            TextView row = new TextView(context);
            row.setText(option.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setBackgroundResource(selectable.resourceId);
            row.setOnClickListener(v -> select(option));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return list;
    }

    private void select(Option option) {
        Listener listener = null;
        if (getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        } else if (getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        if (listener != null) listener.onModalOptionSelected(getTag(), option);
        dismiss();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
