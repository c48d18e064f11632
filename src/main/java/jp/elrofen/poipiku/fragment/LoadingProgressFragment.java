package jp.elrofen.poipiku.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.elrofen.poipiku.R;

/**
 * A spinner over the screen while a request runs.
 */
public class LoadingProgressFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_loading_progress, container, false);
	}
}
