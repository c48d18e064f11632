package jp.elrofen.poipiku.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.elrofen.poipiku.R;

/**
 * Shown in place of a screen whose data could not be loaded.
 */
public class NetErrorFragment extends Fragment {
	public static NetErrorFragment newInstance() {
		return new NetErrorFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_net_error, container, false);
	}
}
