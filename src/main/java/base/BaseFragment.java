package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: inflates getLayoutResId() into rootView, then finds the views,
 * binds the listeners and fills the data, in that order.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;

    public abstract int getLayoutResId();

    public abstract void initView();

    public abstract void initListeners();

    public abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        initView();
        initListeners();
        initData();
        return rootView;
    }
}
